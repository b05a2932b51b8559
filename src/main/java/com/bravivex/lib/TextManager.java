/*
 * Loads a glyph table into CharFonts and keeps named TextObjects in txtcollection. Each frame it
 * turns the visible objects of one layer into textured, coloured quads, which Draw sends to GL in
 * one indexed call. PrepareDraw must run before Draw: it sizes vecs, uvs, colors and indices to
 * the glyph count and fills them through add_quad, and Draw only reads what the last PrepareDraw
 * left. MeasureString gives the natural string size, which PrepareDraw stretches into each
 * object's screen box. A character with no table line is skipped everywhere.
 */
package com.bravivex.lib;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the TextObjects with a bitmap font: glyph cells in the atlas texture `texturenr`
 * (texture_w x texture_h px), described by CharFonts (key: the character code as a string).
 *
 * The glyph table file (res/raw/verdana80) has one line per glyph,
 * `code x y width height xoffset yoffset` in px, width being the advance; lines starting with
 * '#' are comments. GLSignageBase later moves the cells to where it paints them in its atlas.
 */
public class TextManager {
	private static final String tag = "textManager";

	/**
	 * Atlas size in px; PrepareDraw divides glyph px by it to get 0..1 texture coordinates, so it
	 * must be set before the first PrepareDraw.
	 */
	public float texture_w, texture_h;
	// adds xoffset px after each glyph
	public boolean spacing_enabled;
	/**
	 * Passed to the sampler uniform, so it is a texture unit number, not a GL texture name.
	 */
	public int texturenr;
	/**
	 * Extra advance per glyph, used only when spacing_enabled; it is separate from each FontChar's
	 * own xoffset.
	 */
	public float xoffset;
	/**
	 * Screen size in px; PrepareDraw multiplies each object's fractional box by it.
	 */
	public float mScreenWidth, mScreenHeight;
	/**
	 * Both maps are synchronized. PrepareDraw still locks txtcollection while iterating, because
	 * iteration over a synchronized map needs the map's own lock.
	 */
	public Map<String, FontChar> CharFonts = Collections.synchronizedMap(new HashMap<String, FontChar>());
	public Map<String, TextObject> txtcollection = Collections.synchronizedMap(new HashMap<String, TextObject>());
	/**
	 * Multiplies MeasureString's results; PrepareDraw divides it back out, so the drawn size does
	 * not depend on it.
	 */
	private float uniformscale = 1.0f;

	// quads made by PrepareDraw for Draw
	float[] vecs = new float[0];
	float[] uvs = new float[0];
	float[] colors = new float[0];
	short[] indices = new short[0];
	/**
	 * Number of quads filled so far, and the slot the next add_quad writes.
	 */
	int char_count = 0;

	/**
	 * Fields 1..6 are parsed as floats, and a repeated code replaces the earlier entry. Only
	 * IOException is caught, so a line with fewer than seven fields or a non-number field throws
	 * out of the constructor.
	 */
	public TextManager(boolean spacing_enabled, InputStream fontMetrics) {
		this.spacing_enabled = spacing_enabled;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fontMetrics, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// Example: "65 10 20 40 60 2 5" stores key "65" with x 10, y 20, width 40, height
				// 60, xoffset 2, yoffset 5.
				String[] f = line.split("\\s+");
				FontChar fc = new FontChar();
				fc.x = Float.parseFloat(f[1]);
				fc.y = Float.parseFloat(f[2]);
				fc.width = Float.parseFloat(f[3]);
				fc.height = Float.parseFloat(f[4]);
				fc.xoffset = Float.parseFloat(f[5]);
				fc.yoffset = Float.parseFloat(f[6]);
				CharFonts.put(f[0], fc);
			}
			reader.close();
		} catch (IOException e) {
			Log.e(tag, "font metrics: " + e.getMessage());
		}
	}

	public void setUniformscale(float uniformscale) {
		this.uniformscale = uniformscale;
	}

	public void addText(String id, TextObject obj) {
		// Setting tm lets TextObject.MeasureString reach this font; an existing id is replaced.
		obj.tm = this;
		txtcollection.put(id, obj);
	}

	/** Changes the text of the object under id; unknown ids are ignored. */
	public void putText(String id, String text) {
		TextObject obj = txtcollection.get(id);
		if (obj != null)
			obj.text = text;
	}

	public TextObject getObject(String id) {
		return txtcollection.get(id);
	}

	public PointF MeasureString(TextObject obj) {
		return MeasureString(obj.text);
	}

	/** Width (sum of advances) and height (tallest cell) of s, in atlas px. */
	PointF MeasureString(String s) {
		float w = 0, h = 0;
		for (int i = 0; i < s.length(); i++) {
			// Key is the decimal char code: 'A' looks up "65".
			FontChar fc = CharFonts.get(String.valueOf((int) s.charAt(i)));
			if (fc == null)
				continue;
			w += advance(fc);
			// Height counts yoffset, so h is the deepest glyph bottom measured from the top line.
			if (fc.height + fc.yoffset > h)
				h = fc.height + fc.yoffset;
		}
		// Example: advances 40 and 30, no spacing, uniformscale 0.5 gives x 35.
		return new PointF(w * uniformscale, h * uniformscale);
	}

	private float advance(FontChar fc) {
		return spacing_enabled ? fc.width + xoffset : fc.width;
	}

	/**
	 * Advances the moves of the visible objects of this layer by elapsed seconds and makes their
	 * glyph quads, in px with y up, for Draw.
	 */
	public void PrepareDraw(float elapsed, int layer) {
		// Copied under the lock, so the rest of the pass runs without holding it.
		List<TextObject> list = new ArrayList<TextObject>();
		synchronized (txtcollection) {
			for (TextObject obj : txtcollection.values())
				if (obj.visible && obj.z_order == layer)
					list.add(obj);
		}
		// Only glyphs present in the table are counted, which sizes the arrays exactly for the
		// add_quad calls below.
		int n = 0;
		for (TextObject obj : list)
			for (int i = 0; i < obj.text.length(); i++)
				if (CharFonts.get(String.valueOf((int) obj.text.charAt(i))) != null)
					n++;
		// Per glyph: 4 vertices of xyz, 4 uv pairs, 4 rgba colours and 6 indices. Indices are
		// shorts, so a layer holds at most 8192 glyphs before c * 4 + 3 passes 32767.
		vecs = new float[n * 12];
		uvs = new float[n * 8];
		colors = new float[n * 16];
		indices = new short[n * 6];
		char_count = 0;

		for (TextObject obj : list) {
			if (obj.disable_animate)
				obj.move_lapse = obj.max_move_lapse;
			else if (obj.move_lapse < obj.max_move_lapse) {
				obj.move_lapse += elapsed;
				if (obj.move_lapse > obj.max_move_lapse)
					obj.move_lapse = obj.max_move_lapse;
			}
			// Example: max_move_lapse 1.0 and move_lapse 0.25 give t 0.25, a quarter of the way
			// from (ww, hh) to (w, h).
			float t = 1.0f;
			if (obj.move_lapse < obj.max_move_lapse)
				t = obj.move_lapse / obj.max_move_lapse;
			else {
				// At rest, the start size follows the end size, so the next move starts from here.
				obj.ww = obj.w;
				obj.hh = obj.h;
			}

			PointF size = MeasureString(obj.text);
			// Empty text, or text with no known glyph, is skipped; this also keeps the divisions
			// below off zero.
			if (size.x <= 0 || size.y <= 0)
				continue;
			// the box grows about its centre
			float bw = (obj.ww + (obj.w - obj.ww) * t) * mScreenWidth;
			float bh = (obj.hh + (obj.h - obj.hh) * t) * mScreenHeight;
			float bx = (obj.x + obj.w / 2) * mScreenWidth - bw / 2;
			float by = (obj.y + obj.h / 2) * mScreenHeight - bh / 2;
			// Screen px per atlas px. Example: 200 atlas px of text in a box 0.5 wide on an 800 px
			// screen gives sx 400 / 200 = 2.
			float sx = bw / (size.x / uniformscale);
			float sy = bh / (size.y / uniformscale);

			float pen = 0;
			for (int i = 0; i < obj.text.length(); i++) {
				FontChar fc = CharFonts.get(String.valueOf((int) obj.text.charAt(i)));
				if (fc == null)
					continue;
				// pen and the glyph offsets are atlas px; y runs up, so a glyph's top is the box
				// top minus its scaled yoffset.
				float left = bx + (pen + fc.xoffset) * sx;
				float top = by + bh - fc.yoffset * sy;
				float right = left + fc.width * sx;
				float bottom = top - fc.height * sy;
				add_quad(left, top, right, bottom,
						fc.x / texture_w, fc.y / texture_h,
						(fc.x + fc.width) / texture_w, (fc.y + fc.height) / texture_h, obj.color);
				pen += advance(fc);
			}
		}
	}

	/**
	 * Writes quad slot char_count in the order top-left, bottom-left, bottom-right, top-right, as
	 * triangles (0,1,2) and (0,2,3). Every vertex gets the object's colour, which needs at least
	 * four floats.
	 */
	private void add_quad(float left, float top, float right, float bottom,
			float u1, float v1, float u2, float v2, float[] color) {
		int c = char_count;
		float[] v = {left, top, 0, left, bottom, 0, right, bottom, 0, right, top, 0};
		System.arraycopy(v, 0, vecs, c * 12, 12);
		float[] uv = {u1, v1, u1, v2, u2, v2, u2, v1};
		System.arraycopy(uv, 0, uvs, c * 8, 8);
		for (int i = 0; i < 4; i++)
			System.arraycopy(color, 0, colors, c * 16 + i * 4, 4);
		short base = (short) (c * 4);
		short[] ix = {base, (short) (base + 1), (short) (base + 2), base, (short) (base + 2), (short) (base + 3)};
		System.arraycopy(ix, 0, indices, c * 6, 6);
		char_count++;
	}

	/** Draws the quads made by the last PrepareDraw. */
	public void Draw(float[] mvpMatrix) {
		if (char_count == 0)
			return;
		// New direct buffers in native byte order are built each call from the arrays PrepareDraw
		// left.
		FloatBuffer vertexBuffer = floatBuffer(vecs);
		FloatBuffer textureBuffer = floatBuffer(uvs);
		FloatBuffer colorBuffer = floatBuffer(colors);
		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		ShortBuffer drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(indices);
		drawListBuffer.position(0);

		// sp_Text must already be linked; the attribute and uniform names match the shader in
		// riGraphicTools.
		GLES20.glUseProgram(riGraphicTools.sp_Text);
		int mPositionHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "vPosition");
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		int mCoordHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_texCoord");
		GLES20.glEnableVertexAttribArray(mCoordHandle);
		GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		int mColorHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_Color");
		GLES20.glEnableVertexAttribArray(mColorHandle);
		GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "s_texture"), texturenr);
		// Count is six indices per glyph.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
		// Disabled again after the draw, so later draws do not pick up these attribute pointers.
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mCoordHandle);
		GLES20.glDisableVertexAttribArray(mColorHandle);
	}

	/**
	 * Four bytes per float; the position is reset to 0 so GL reads from the first element.
	 */
	private static FloatBuffer floatBuffer(float[] a) {
		ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(a);
		fb.position(0);
		return fb;
	}
}
