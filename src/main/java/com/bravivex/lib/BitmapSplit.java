package com.bravivex.lib;

import android.graphics.Bitmap;

/**
 * One page of a long text bitmap, with its top and bottom in the source layout (px).
 */
public class BitmapSplit {
	public Bitmap bmp;
	public float yoffset;
	/**
	 * The constructor leaves end_offset at 0.
	 */
	public float end_offset;

	public BitmapSplit(Bitmap bmp, int yoffset) {
		this.bmp = bmp;
		this.yoffset = yoffset;
	}
}
