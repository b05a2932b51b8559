package com.obrito.signagecore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;

import java.io.File;

import org.json.JSONObject;

/**
 * Puts the design picture of the playing video (design "fileloc", under uploads) over the video
 * window. x, y, w, h are fractions of the screen measured from the top left, as LayoutPlugin
 * keeps them. The picture is queued as "overlay_seed" with videoPlugin as its corePlugin, whose
 * onSettingParameterWhenDone then runs a transition on it.
 */
public class SetOverlayTask extends AsyncTask<Void, Void, Bitmap> {
	GLSignageEx mRenderer;
	String tag = "setOverlayTask";
	String subtag;
	JSONObject design;
	float x, y, w, h;

	public SetOverlayTask(String subtag, GLSignageEx renderer, JSONObject design, float x, float y, float w, float h) {
		this.subtag = subtag;
		this.mRenderer = renderer;
		this.design = design;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// fileloc is appended to "uploads" unchanged, so it must begin with a separator.
		String path = new File(BravivexApplication.get_external_path(), "uploads" + design.optString("fileloc")).getAbsolutePath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// halved until it fits a 2048 px texture
		o.inSampleSize = 1;
		while (o.outWidth / o.inSampleSize > 2048 || o.outHeight / o.inSampleSize > 2048)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, o);
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		super.onPostExecute(bmp);
		Log.d(tag, subtag + ": fileloc:" + design.optString("fileloc") + " loaded:" + (bmp != null) + " rect(" + x + "," + y + "," + w + "," + h + ")");
		// no picture (a missing file, or a fileloc that names a video), or the design was dropped
		// by clear_overlay_texture meanwhile
		if (bmp == null || mRenderer.videoPlugin.design != design)
			return;
		BitmapTexture texture = new BitmapTexture(null, "");
		texture.bmp = bmp;
		texture.s_x = 0;
		texture.s_y = 0;
		// The decoded picture itself is the source, so s_w and s_h are in px here, not 0..1.
		texture.s_w = bmp.getWidth();
		texture.s_h = bmp.getHeight();
		// texture y is the bottom edge, measured upward
		texture.x = x;
		// Converts the top-left y into the bottom edge: y 0.1 and h 0.3 give 0.6.
		texture.y = 1.0f - (y + h);
		texture.w = w;
		texture.h = h;
		texture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		texture.mode = 5;
		texture.texture_index = 0;
		texture.resource_file = false;
		texture.reinit = false;
		texture.filename = "overlay_seed";
		texture.ServiceID = "overlay_seed";
		texture.z_order = 0;
		texture.visible = true;
		texture.corePlugin = mRenderer.videoPlugin;
		mRenderer._mutex.lock();
		mRenderer.bitmap_list.add(texture);
		mRenderer._mutex.unlock();
	}
}
