package com.bravivex.lib;

/**
 * One glyph of the font atlas: its place in the atlas and its drawing offsets, in px.
 */
public class FontChar {
	/**
	 * These are public mutable fields with no checks; all start at 0.
	 */
	public float x, y, width, height, xoffset, yoffset;
}
