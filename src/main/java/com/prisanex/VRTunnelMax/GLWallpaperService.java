/*
 * Runs each wallpaper engine's OpenGL ES drawing on a thread of its own. GLEngine turns the
 * system's surface callbacks into calls on its GLThread, and GLThread owns the EGL display,
 * context and window surface and calls the Renderer. Both sides share GLThread's flags under its
 * monitor: each setter changes state and wakes the GL thread with notifyAll, and the GL thread
 * sleeps in wait() whenever it has no event to run and nothing to draw. setRenderer must be called
 * before any other GLEngine method, since each of them goes to glThread.
 */
package com.prisanex.VRTunnelMax;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw a Renderer with OpenGL ES, each on a GL thread of its own.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		private GLThread glThread;

		/**
		 * Hands the renderer over and starts the GL thread.
		 */
		public void setRenderer(Renderer renderer) {
			glThread = new GLThread(renderer);
			glThread.start();
		}

		/**
		 * Runs the event on the GL thread before the next frame.
		 */
		public void queueEvent(Runnable r) {
			glThread.queueEvent(r);
		}

		/**
		 * GLSurfaceView.RENDERMODE_CONTINUOUSLY draws continuously, RENDERMODE_WHEN_DIRTY only when a
		 * render is requested.
		 */
		public void setRenderMode(int renderMode) {
			glThread.setRenderMode(renderMode);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Only records the holder and wakes the GL thread; the EGL window surface is made
			// later on the GL thread, once a non-zero width has arrived through onSurfaceChanged.
			glThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			glThread.onWindowResize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Called before super so that the GL thread has destroyed its EGL surface, and this
			// call has returned, while the system's surface still exists.
			glThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Blocks until the GL thread has torn down EGL or is no longer alive.
			glThread.requestExitAndWait();
		}
	}

	/**
	 * Owns the EGL display, context and window surface, and calls the renderer on them.
	 */
	static class GLThread extends Thread {
		private final Renderer renderer;
		private final ArrayList<Runnable> events = new ArrayList<Runnable>();
		private SurfaceHolder holder;
		private boolean hasSurface, sizeChanged, exit, exited;
		private int width, height, renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private EGL10 egl;
		private EGLDisplay display;
		private EGLConfig config;
		private EGLContext context;
		private EGLSurface surface = EGL10.EGL_NO_SURFACE;

		GLThread(Renderer renderer) {
			super("GLThread");
			this.renderer = renderer;
		}

		@Override
		public void run() {
			try {
				egl = (EGL10) EGLContext.getEGL();
				display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				egl.eglInitialize(display, new int[2]);
				EGLConfig[] configs = new EGLConfig[1];
				egl.eglChooseConfig(display, new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE },
						configs, 1, new int[1]);
				config = configs[0];
				context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
				GL10 gl = null;
				// Each pass runs at most one queued event or draws one frame, choosing which under
				// the lock and doing the work outside it, so callers of the synchronized setters
				// are not held up by rendering.
				while (true) {
					Runnable event = null;
					boolean created = false, changed = false;
					synchronized (this) {
						while (true) {
							// Exit is checked first, so events still queued when an exit is
							// requested are dropped.
							if (exit) {
								return;
							}
							// Events go before frames: a queued event runs on the next pass even
							// when nothing is to be drawn, and even before any surface has been
							// made current.
							if (!events.isEmpty()) {
								event = events.remove(0);
								break;
							}
							// The engine has lost its surface but EGL still holds one: release it
							// and wake surfaceDestroyed, which waits for surface to become
							// EGL_NO_SURFACE.
							if (!hasSurface && surface != EGL10.EGL_NO_SURFACE) {
								destroySurface();
								notifyAll();
							}
							// Nothing is drawn until a non-zero width has arrived. In continuous
							// mode every pass draws; in any other mode a frame is drawn only after
							// a resize or when the surface has to be created, so a resize in
							// RENDERMODE_WHEN_DIRTY gives exactly one frame.
							if (hasSurface && width > 0 && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY
									|| sizeChanged || surface == EGL10.EGL_NO_SURFACE)) {
								created = surface == EGL10.EGL_NO_SURFACE;
								// A new surface also counts as a size change, so the renderer
								// always gets onSurfaceChanged right after onSurfaceCreated.
								changed = sizeChanged || created;
								sizeChanged = false;
								break;
							}
							wait();
						}
						if (created) {
							// Done inside the lock, so surfaceDestroyed, which needs the same
							// monitor, sees either no surface or one already bound to the context.
							surface = egl.eglCreateWindowSurface(display, config, holder, null);
							egl.eglMakeCurrent(display, surface, surface, context);
							gl = (GL10) context.getGL();
						}
					}
					if (event != null) {
						event.run();
						continue;
					}
					if (created) {
						renderer.onSurfaceCreated(gl, config);
					}
					if (changed) {
						renderer.onSurfaceChanged(gl, width, height);
					}
					renderer.onDrawFrame(gl);
					egl.eglSwapBuffers(display, surface);
				}
			} catch (InterruptedException e) {
			} finally {
				// Reached on exit, on an interrupt in wait() (the exception is swallowed) or when
				// the renderer throws; setting exited and notifying releases both
				// requestExitAndWait and surfaceDestroyed.
				synchronized (this) {
					destroySurface();
					egl.eglDestroyContext(display, context);
					egl.eglTerminate(display);
					exited = true;
					notifyAll();
				}
			}
		}

		private void destroySurface() {
			if (surface != EGL10.EGL_NO_SURFACE) {
				// Unbinds the surface from the context before destroying it.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = EGL10.EGL_NO_SURFACE;
			}
		}

		synchronized void queueEvent(Runnable r) {
			events.add(r);
			notifyAll();
		}

		synchronized void setRenderMode(int mode) {
			renderMode = mode;
			notifyAll();
		}

		synchronized void surfaceCreated(SurfaceHolder holder) {
			this.holder = holder;
			hasSurface = true;
			notifyAll();
		}

		synchronized void onWindowResize(int w, int h) {
			width = w;
			height = h;
			sizeChanged = true;
			notifyAll();
		}

		/**
		 * Returns once the GL thread has let go of the surface.
		 */
		synchronized void surfaceDestroyed() {
			hasSurface = false;
			notifyAll();
			// Also stops waiting once the GL thread has exited or is not alive, so a thread that
			// never started or has died cannot hold the caller here.
			while (surface != EGL10.EGL_NO_SURFACE && !exited && isAlive()) {
				try {
					wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns without waiting for the surface to
					// go.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void requestExitAndWait() {
			exit = true;
			notifyAll();
			while (!exited && isAlive()) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
