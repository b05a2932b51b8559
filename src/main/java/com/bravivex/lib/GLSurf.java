package com.bravivex.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The GL view of the signage: an OpenGL ES 2.0 surface drawn by mRenderer.
 */
public class GLSurf extends GLSurfaceView {

	public GLRenderer mRenderer;

	public GLSurf(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}

	@Override
	public void onPause() {
		super.onPause();
		mRenderer.onPause();
	}
}
