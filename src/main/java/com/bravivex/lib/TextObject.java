package com.bravivex.lib;

import android.graphics.PointF;

/**
 * One string drawn by TextManager. x, y, w, h are fractions of the screen (y up, (x, y) the
 * bottom-left corner); the string is stretched to fill that box. A move grows the box about its
 * centre from (ww, hh) to (w, h) while move_lapse grows to max_move_lapse (seconds).
 */
public class TextObject {
	public String text;
	public float x, y, w, h;
	/**
	 * Start size of the move. PrepareDraw copies w and h into it once the move ends.
	 */
	public float ww, hh;
	/**
	 * While this is below max_move_lapse a move is running. PrepareDraw caps it at max_move_lapse.
	 */
	public float move_lapse = 0.0f;
	public float max_move_lapse = 1.0f;
	public float[] color;
	public boolean visible = true;
	public boolean disable_animate = false;
	// text layer, drawn by TextManager.PrepareDraw(e, z_order)
	public int z_order = 0;

	// the manager the object was added to; gives the glyph metrics
	TextManager tm;

	public TextObject(String text, float[] color) {
		this.text = text;
		this.color = color;
	}

	/** Size of s in atlas px when drawn with this object's font. */
	public PointF MeasureString(String s) {
		return tm.MeasureString(s);
	}

	public void setVisible() {
		visible = true;
	}

	public void setInvisible() {
		visible = false;
	}
}
