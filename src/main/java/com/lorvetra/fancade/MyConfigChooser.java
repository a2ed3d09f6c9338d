/*
 * Picks the EGL config for a GLSurfaceView. It asks EGL for every config that can render OpenGL ES
 * 2.0, first counting them and then fetching them into an array of that size. It returns the first
 * config with 8-bit red, green and blue and any depth buffer, and otherwise whichever config came
 * first. The Context argument is not kept.
 */
package com.lorvetra.fancade;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MyConfigChooser implements GLSurfaceView.EGLConfigChooser {
  public MyConfigChooser(Context context) {
  }

  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    int[] spec = {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
    int[] num = new int[1];
    // The first call passes no array and only fills num with the match count. A failed call or
    // zero matches throws here, so the array built below is never empty.
    if (!egl.eglChooseConfig(display, spec, null, 0, num) || num[0] <= 0)
      throw new IllegalArgumentException("No configs match configSpec");
    EGLConfig[] configs = new EGLConfig[num[0]];
    egl.eglChooseConfig(display, spec, configs, num[0], num);

    // Prefer 8-bit RGB with a depth buffer; else the first GL ES 2.0 config offered.
    for (EGLConfig config : configs) {
      if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == 8
          && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == 8
          && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == 8
          && attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) > 0)
        return config;
    }
    return configs[0];
  }

  private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
    int[] value = new int[1];
    // A failed query reads as 0, which fails both the == 8 and the > 0 checks, so such a config is
    // never the preferred one.
    return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
  }
}
