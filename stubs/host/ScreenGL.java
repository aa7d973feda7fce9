/*
 * Stand-in for the device's GPU and screen, behind the EGL stand-in of com.google.android.gles_jni.
 * It rasterizes nothing: it gives out texture names, answers glGetError with GL_NO_ERROR, records what
 * each frame binds, translates, rotates and draws, and answers glReadPixels with the colour that the
 * host says the screen shows (the clear colour when it says nothing). A texture is known by the colour
 * of the image uploaded into it (through the GLUtils shadow below), matched against the host's palette.
 * eglSwapBuffers presents the frame and then waits for the host to let the next one be drawn, as a
 * device waits for vsync.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ScreenGL implements InvocationHandler {
    static ScreenGL current;
    /** Name of each known image, by its colour. */
    final Map<String, Integer> palette = new LinkedHashMap<>();
    private final Map<Integer, String> labels = new HashMap<>();
    private final ArrayDeque<float[]> stack = new ArrayDeque<>();
    private int nextName = 1, bound, matrixMode = GL10.GL_MODELVIEW, draws;
    private boolean texturing;
    private float[] state = new float[5], color = {1, 1, 1, 1}, clear = {0, 0, 0, 1}, eye = new float[3];
    private List<String> objects = new ArrayList<>();
    private String drawn;
    int[] screen;
    /** Frames presented and pixel reads, in order; taken by the host. */
    final List<String> shown = new ArrayList<>();
    int presented, permits;
    boolean open;
    Thread glThread;

    ScreenGL() {
        current = this;
        System.getProperties().put("VRTunnelMax.gl", this);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "eglSwapBuffers": swap(); return true;
            case "glGenTextures":
                int[] names = (int[]) a[1];
                for (int i = 0; i < (int) a[0]; i++) names[(int) a[2] + i] = nextName++;
                break;
            case "glBindTexture": bound = (int) a[1]; break;
            case "glEnable": case "glDisable":
                if ((int) a[0] == GL10.GL_TEXTURE_2D) texturing = m.getName().equals("glEnable");
                break;
            case "glColor4f": color = new float[] {(float) a[0], (float) a[1], (float) a[2], (float) a[3]}; break;
            case "glClearColor": clear = new float[] {(float) a[0], (float) a[1], (float) a[2], (float) a[3]}; break;
            case "glClear": objects = new ArrayList<>(); break;
            case "glMatrixMode": matrixMode = (int) a[0]; break;
            case "glLoadIdentity": if (matrixMode == GL10.GL_MODELVIEW) { state = new float[5]; stack.clear(); } break;
            case "glMultMatrixf":
                if (matrixMode == GL10.GL_MODELVIEW && stack.isEmpty() && a[0] instanceof float[]) {
                    float[] v = (float[]) a[0];
                    int o = (int) a[1];
                    for (int i = 0; i < 3; i++)
                        eye[i] = -(v[o + i * 4] * v[o + 12] + v[o + i * 4 + 1] * v[o + 13] + v[o + i * 4 + 2] * v[o + 14]);
                }
                break;
            case "glPushMatrix": if (matrixMode == GL10.GL_MODELVIEW) { stack.push(state.clone()); draws = 0; } break;
            case "glPopMatrix":
                if (matrixMode == GL10.GL_MODELVIEW && !stack.isEmpty()) {
                    if (draws > 0) objects.add(String.format(Locale.ROOT, "%s at (%.3f, %.3f, %.3f)%s", drawn,
                            state[0], state[1], state[2], state[4] != 0 ? String.format(Locale.ROOT, " rotated %.1f", state[3]) : ""));
                    draws = 0;
                    state = stack.pop();
                }
                break;
            case "glTranslatef": state[0] += (float) a[0]; state[1] += (float) a[1]; state[2] += (float) a[2]; break;
            case "glRotatef": state[3] = (float) a[0]; state[4] = 1; break;
            case "glDrawArrays": case "glDrawElements":
                draws++;
                drawn = texturing ? labels.getOrDefault(bound, "texture " + bound) : "solid red " + Math.round(color[0] * 255);
                break;
            case "glReadPixels": readPixels((int) a[0], (int) a[1], (int) a[2], (int) a[3], (ByteBuffer) a[6]); break;
            default:
        }
        Class<?> r = m.getReturnType();
        return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : r == String.class ? "" : null;
    }

    private void readPixels(int x, int y, int w, int h, ByteBuffer pixels) {
        int[] c = screen != null ? screen : new int[] {Math.round(clear[0] * 255), Math.round(clear[1] * 255), Math.round(clear[2] * 255)};
        for (int i = 0; i < w * h; i++) {
            pixels.put(i * 4, (byte) c[0]).put(i * 4 + 1, (byte) c[1]).put(i * 4 + 2, (byte) c[2]).put(i * 4 + 3, (byte) 255);
        }
        synchronized (this) {
            shown.add(String.format("read pixels %dx%d at (%d, %d): red %d", w, h, x, y, c[0]));
        }
        screen = null;
    }

    private synchronized void swap() throws InterruptedException {
        glThread = Thread.currentThread();
        StringBuilder frame = new StringBuilder(String.format(Locale.ROOT, "eye (%.3f, %.3f, %.3f)", eye[0], eye[1], eye[2]));
        String tunnel = "none";
        int cubes = 0;
        for (String o : objects) {
            if (o.startsWith("tunnel_")) tunnel = o.substring(0, o.indexOf(' '));
            else { frame.append("\n  cube ").append(cubes++).append(": ").append(o); }
        }
        shown.add("tunnel " + tunnel + ", " + cubes + " cubes, " + frame);
        presented++;
        notifyAll();
        while (!open && permits == 0) wait();
        if (!open) permits--;
    }

    /** The name of the known image nearest in colour to the bitmap's centre. */
    String name(Bitmap b) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        String best = "unknown image";
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> e : palette.entrySet()) {
            int q = e.getValue();
            int dr = Color.red(p) - Color.red(q), dg = Color.green(p) - Color.green(q), db = Color.blue(p) - Color.blue(q);
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) { bestDistance = d; best = e.getKey(); }
        }
        return best;
    }

    /** GLUtils' upload goes to the texture bound on the GL stand-in, which learns what it shows. */
    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            if (bitmap == null) throw new NullPointerException("texImage2D can't be used with a null Bitmap");
            if (bitmap.isRecycled()) throw new IllegalArgumentException("bitmap is recycled");
            if (level == 0 && current != null) current.labels.put(current.bound, current.name(bitmap));
        }
    }
}
