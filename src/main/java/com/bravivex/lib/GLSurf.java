package com.bravivex.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.view.MotionEvent;

/**
 * The GL view of the signage: an OpenGL ES 2.0 surface drawn by mRenderer.
 */
public class GLSurf extends GLSurfaceView {

	/** renderer message: a touch on a sprite; obj is the TextureObject */
	public static final int MSG_TOUCH = 430;

	public GLRenderer mRenderer;

	public GLSurf(Context context) {
		super(context);
		// This must be called before setRenderer.
		setEGLContextClientVersion(2);
	}

	@Override
	public void onPause() {
		super.onPause();
		// mRenderer must be set before the view is paused.
		mRenderer.onPause();
	}

	/**
	 * A touch down on a visible touch_filtered sprite (the topmost when they overlap) is posted to
	 * the renderer's handler. Sprites are in px with y up, so the view's y is turned over.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed so the view keeps receiving the gesture; only a down is
		// hit-tested.
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN || mRenderer == null)
			return true;
		float x = event.getX();
		// For a height of 1080, a touch at view y 100 becomes 980.
		float y = mRenderer.mScreenHeight - event.getY();
		TextureObject hit = null;
		// Writers of texture_list must lock the same object.
		synchronized (mRenderer.sceneSprite.texture_list) {
			for (TextureObject t : mRenderer.sceneSprite.texture_list.values())
				if (t.touch_filtered && t.visible && x >= t.x && x <= t.x + t.w && y >= t.y && y <= t.y + t.h
						&& (hit == null || t.z_order > hit.z_order))
					hit = t;
		}
		if (hit != null && mRenderer.mMsgHandler != null) {
			Message msg = new Message();
			msg.what = MSG_TOUCH;
			msg.obj = hit;
			mRenderer.mMsgHandler.sendMessage(msg);
		}
		return true;
	}
}
