/*
 * Forwards GLSurfaceView's renderer callbacks, which arrive on the GL thread, to static native
 * functions: surface creation, each size change with its width and height, and every frame. Only
 * creation and size changes are logged, so drawing frames adds no log output. The constructor
 * keeps nothing.
 */
package com.lorvetra.fancade;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererWrapper implements GLSurfaceView.Renderer {
  // Defined in native code:
  public static native void on_surface_created();
  public static native void on_surface_changed(int width, int height);
  public static native void on_draw_frame();

  public RendererWrapper(Fancade activity) {
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    Log.v("fancade", "JAVA onSurfaceCreated");
    on_surface_created();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Log.v("fancade", "JAVA onSurfaceChanged("+width+", "+height+")");
    on_surface_changed(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    on_draw_frame();
  }
}
