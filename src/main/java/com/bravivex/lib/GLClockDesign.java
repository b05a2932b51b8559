package com.bravivex.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for the clock faces, photos and panels. Each returns a new ARGB bitmap and leaves
 * the source alone, since callers recycle the source afterwards.
 */
public class GLClockDesign {

	/**
	 * The source at its own size, cut to the circle inscribed in its centre; outside is
	 * transparent.
	 */
	public static Bitmap getCircularBitmap(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The radius is half the shorter side, so a 200 x 100 source keeps only a 100 px circle at
		// its centre.
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		// SRC_IN keeps source pixels only where the circle drawn just before has alpha, so the
		// circle must be drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	/**
	 * The source scaled to diameter x diameter and cut to a circle.
	 */
	public static Bitmap getCircularBitmap(Bitmap src, int diameter) {
		Bitmap out = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is stretched into the square, so a non-square source is distorted
		// rather than cropped.
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, diameter, diameter), paint);
		return out;
	}

	/**
	 * The source at its own size with its corners rounded by radius px (0 keeps them square).
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src, int radius) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	/**
	 * The source stretched to newWidth x newHeight; always a new bitmap, even at the same size.
	 */
	public static Bitmap getResizedBitmap(Bitmap src, int newWidth, int newHeight) {
		Bitmap out = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		// The aspect ratio is not kept.
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, newWidth, newHeight), paint);
		return out;
	}
}
