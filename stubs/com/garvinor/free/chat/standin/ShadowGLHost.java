package com.garvinor.free.chat.standin;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for the GL host (not a renderer): Robolectric has no GL, so this shadow of
 * GLSurfaceView plays its GL thread. Once setRenderer is called and the view is in a window with a
 * size, it calls onSurfaceCreated, onSurfaceChanged with the view's size (again when the size
 * changes) and then onDrawFrame in a loop, handing the renderer a GL10/GL11/GL11ExtensionPack that
 * draws nothing. glGenTextures and glGenFramebuffersOES hand out distinct names, and frame buffers
 * report complete. Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLHost extends ShadowGLSurfaceView {
	private static final AtomicInteger lastName = new AtomicInteger();

	@RealObject
	private GLSurfaceView view;
	private volatile boolean paused;
	private Thread glThread;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		glThread = new Thread(new Runnable() {
			public void run() {
				runGL(renderer);
			}
		}, "GLThread stand-in");
		glThread.setDaemon(true);
		glThread.start();
	}

	@Override
	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Override
	@Implementation
	protected void onResume() {
		paused = false;
	}

	private void runGL(GLSurfaceView.Renderer renderer) {
		GL10 gl = createGL();
		int w = 0, h = 0;
		boolean created = false;
		while (true) {
			if (paused || !view.isAttachedToWindow() || view.getWidth() <= 0 || view.getHeight() <= 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			if (!created) {
				renderer.onSurfaceCreated(gl, null);
				created = true;
			}
			if (w != view.getWidth() || h != view.getHeight()) {
				w = view.getWidth();
				h = view.getHeight();
				renderer.onSurfaceChanged(gl, w, h);
			}
			renderer.onDrawFrame(gl);
		}
	}

	/** A GL that draws nothing; only the calls whose results the code reads answer. */
	private static GL10 createGL() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String name = m.getName();
						if (name.equals("glGenTextures") || name.equals("glGenFramebuffersOES")
								|| name.equals("glGenRenderbuffersOES") || name.equals("glGenBuffers")) {
							int[] names = (int[]) args[1];
							for (int i = 0; i < (Integer) args[0]; i++)
								names[(Integer) args[2] + i] = lastName.incrementAndGet();
						} else if (name.equals("glGetIntegerv") && args[1] instanceof int[]) {
							((int[]) args[1])[(Integer) args[2]] = 2048;
						} else if (name.equals("glCheckFramebufferStatusOES")) {
							return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
						} else if (name.equals("hashCode")) {
							return System.identityHashCode(proxy);
						} else if (name.equals("equals")) {
							return proxy == args[0];
						} else if (name.equals("toString")) {
							return "GL stand-in";
						}
						Class<?> r = m.getReturnType();
						if (r == int.class)
							return 0;
						if (r == boolean.class)
							return false;
						if (r == float.class)
							return 0f;
						return null;
					}
				});
	}
}
