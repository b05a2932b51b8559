package com.bravivex.lib;

import android.graphics.Bitmap;

/**
 * A request to show a sprite, queued in GLRenderer.bitmap_list. The renderer loads the picture
 * (bmp, or the texture already loaded under filename, or the file filename in the app's files
 * folder) and puts a TextureObject under ServiceID into the scene.
 */
public class BitmapTexture {
	/**
	 * The renderer files the sprite's TextureObject under this ID.
	 */
	public String ServiceID = "";
	public String filename = "";
	public Bitmap bmp;

	public boolean resource_file = false;
	// load the picture again even when a texture for filename exists
	public boolean forced_texture = false;
	public boolean reinit = false;
	public int texture_index = 0;
	public int mode = 5;

	// source rectangle in the picture, px: x, y, width, height
	public float s_x, s_y, s_w, s_h;
	// place on screen, fractions of the screen size; y is the bottom edge, measured upward
	public float x, y, w, h;
	// picture size in px, set by the renderer
	public float s_width, s_height;

	/**
	 * Four components, RGBA; all ones is the default.
	 */
	public float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
	public float[] color2;
	public int z_order = 0;
	public boolean visible = true;
	public boolean touch_filtered = false;
	public boolean prompted_texture = false;
	public boolean horz_mirror = false;
	public boolean vert_mirror = false;
	public float angle, o_x, o_y, actual_len;
	public int display_mode, max_mode;

	// told by the renderer once the sprite is set up
	public CorePlugin corePlugin;

	/**
	 * Every other field keeps its default, so set the placement and source rectangle before
	 * queueing.
	 */
	public BitmapTexture(Bitmap bmp, String ServiceID) {
		this.bmp = bmp;
		this.ServiceID = ServiceID;
	}
}
