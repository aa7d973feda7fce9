/*
 * Stand-in for the device's EGL driver (the native com.google.android.gles_jni.EGLImpl), compiled ahead
 * of android-all on the test class path. Every call succeeds with plain handles. The GL of a context and
 * eglSwapBuffers are handed to the InvocationHandler that the host puts into the system properties under
 * "VRTunnelMax.gl" (see host.ScreenGL), as the display's driver would draw and present them.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private long handles = 0;

    static InvocationHandler driver() {
        return (InvocationHandler) System.getProperties().get("VRTunnelMax.gl");
    }

    /**
     * The attribute list is ignored and one config is always returned, so a 16-bit depth request
     * has no effect here, whereas a real EGL driver returns only configs that match it.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        if (configs != null && config_size > 0) configs[0] = new EGLConfig() { };
        if (num_config != null) num_config[0] = 1;
        return true;
    }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { return true; }
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) { return new EGLContextImpl(++handles); }
    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) { return new EGLSurfaceImpl(++handles); }
    public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) { return new EGLSurfaceImpl(++handles); }
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) { return new EGLSurfaceImpl(++handles); }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { value[0] = 0; return true; }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) { return eglChooseConfig(display, null, configs, config_size, num_config); }
    /**
     * Always gives EGL_NO_CONTEXT, even after eglMakeCurrent, whereas real EGL returns the context
     * current on the calling thread.
     */
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    public EGLDisplay eglGetDisplay(Object native_display) { return new EGLDisplayImpl(1); }
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay display, int[] major_minor) { major_minor[0] = 1; major_minor[1] = 0; return true; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return true; }
    public String eglQueryString(EGLDisplay display, int name) { return ""; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglTerminate(EGLDisplay display) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }

    /** Presents the frame: the driver waits here for the display, as a device waits for vsync. */
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            driver().invoke(this, EGL10.class.getMethod("eglSwapBuffers", EGLDisplay.class, EGLSurface.class),
                    new Object[] { display, surface });
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
