package com.bravivex.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Base of the plugins. The renderer calls the hooks; each is a no-op here.
 */
public class CorePlugin {

	public CorePlugin() {
	}

	public void clear_texture() {
	}

	public void clear_texture(String from) {
	}

	/** Called by a TextureObject whose corePlugin is this plugin when its move has finished. */
	public void onAnimationDone(TextureObject t) {
	}

	/**
	 * Called by the renderer once the sprite of a BitmapTexture carrying this plugin is set up,
	 * and by a TextureObject carrying it when its move has finished.
	 */
	public void onSettingParameterWhenDone() {
	}

	/** Returns a new bitmap of the given size; src is left as it is. */
	public Bitmap getResizedBitmap2(Bitmap src, int w, int h) {
		// ARGB_8888 keeps alpha, so transparent parts of src stay transparent.
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// Filtering smooths the scaled result instead of taking nearest pixels.
		paint.setFilterBitmap(true);
		// All of src is stretched to w x h with no aspect kept; 200x100 into 100x100 halves the
		// width.
		new Canvas(dst).drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), paint);
		return dst;
	}
}
