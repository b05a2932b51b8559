package com.bravivex.lib;

/**
 * One quad of the scene (SceneSprite.texture_list). Geometry is in px with y up: (x, y) is the
 * bottom-left corner. s_x, s_y, s_w, s_h are the texture coordinates of the left, top, right and
 * bottom edges (0..1).
 *
 * A move runs from the start values (xx, yy, ww, hh, alpha_color_value, animated_angle) to the
 * end values (x, y, w, h, color[3], angle) while move_lapse grows to max_move_lapse (seconds).
 * Once at rest the start values follow the end values, so the next move starts where this one
 * ended.
 */
public class TextureObject {
	public String id = "";
	// texture unit the picture is bound to (the sampler value)
	public int texturenr;
	public float mScreenWidth, mScreenHeight;

	public float x, y, w, h;
	public float s_x, s_y, s_w, s_h;
	// picture size in px, and size of the source rectangle in px
	public float s_width, s_height;
	public float s_ww, s_hh;

	/**
	 * Start values of the move. update copies the end values into them at rest.
	 */
	public float xx, yy, ww, hh;
	public float move_lapse = 0.0f;
	public float max_move_lapse = 1.0f;
	// rotation in radians about (o_x, o_y), fractions of the screen
	public float angle, animated_angle;
	public float o_x, o_y;
	public boolean enabled_animate_angle = true;
	public float alpha_color_value = 0.0f;
	public boolean disable_animate = false;
	// part of the move still to go; 0 at rest
	public float aphavalue = 0.0f;

	public float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
	// colour of the bottom edge, or null for one colour
	public float[] color2;
	public float[] vecs = new float[12];
	public float[] uvs = new float[8];
	public float[] colors = new float[16];
	/**
	 * Two triangles over corners 0-1-2 and 0-2-3, in build's corner order.
	 */
	public short[] indices = {0, 1, 2, 0, 2, 3};

	public boolean visible = true;
	public boolean calc_when_invisible = false;
	public int z_order = 0;
	public boolean horz_mirror, vert_mirror;
	public int display_mode, max_mode;
	public boolean prompted_texture = false;
	public boolean touch_filtered = false;
	public boolean init = false;

	public TransitionObject transitionObj;
	public CorePlugin corePlugin;

	// kept for the plugins
	public float actual_len;
	public long last_action;
	public boolean logged, go_invisible, animated;
	public String linkObj = "";
	public float temp_x, temp_y, x_shift, y_shift;

	public TextureObject(int texturenr, float mScreenWidth, float mScreenHeight) {
		this.texturenr = texturenr;
		this.mScreenWidth = mScreenWidth;
		this.mScreenHeight = mScreenHeight;
	}

	public void setVisible() {
		visible = true;
	}

	public void setInvisible() {
		visible = false;
	}

	/** Sets the end place (px), the texture rectangle and the colour, and rebuilds the quad. */
	public void convertTextToTriangleInfo(float x, float y, float w, float h, float u1, float v1, float u2, float v2, float[] color) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		s_x = u1;
		s_y = v1;
		s_w = u2;
		s_h = v2;
		this.color = color;
		build();
	}

	/** Advances the move by elapsed seconds and rebuilds the quad. */
	public void update(long now, float elapsed) {
		// done is set only on the frame the move reaches its end, so the plugin callbacks run once
		// per move. disable_animate jumps to the end without them.
		boolean done = false;
		if (disable_animate) {
			move_lapse = max_move_lapse;
		} else if (move_lapse < max_move_lapse) {
			move_lapse += elapsed;
			if (move_lapse >= max_move_lapse) {
				move_lapse = max_move_lapse;
				done = true;
			}
		}
		if (move_lapse >= max_move_lapse) {
			// at rest: the next move starts here
			xx = x;
			yy = y;
			ww = w;
			hh = h;
			// Alpha fades from alpha_color_value to color[3], so color must hold four values.
			alpha_color_value = color[3];
			animated_angle = angle;
			aphavalue = 0.0f;
		} else
			aphavalue = 1.0f - move_lapse / max_move_lapse;
		build();
		if (done && corePlugin != null) {
			corePlugin.onAnimationDone(this);
			corePlugin.onSettingParameterWhenDone();
		}
	}

	private void build() {
		float t = 1.0f;
		// A max_move_lapse of 0 or less counts as no move, so t stays 1.
		if (max_move_lapse > 0 && move_lapse < max_move_lapse)
			t = move_lapse / max_move_lapse;

		float cx = xx + (x - xx) * t;
		float cy = yy + (y - yy) * t;
		float cw = ww + (w - ww) * t;
		float ch = hh + (h - hh) * t;
		float rot = angle;
		if (enabled_animate_angle)
			rot = animated_angle + (angle - animated_angle) * t;

		// top-left, bottom-left, bottom-right, top-right
		float[] px = {cx, cx, cx + cw, cx + cw};
		float[] py = {cy + ch, cy, cy, cy + ch};
		float cos = (float) Math.cos(rot);
		float sin = (float) Math.sin(rot);
		// The pivot is given in screen fractions and turned into px: o_x 0.5 on 1920 px is 960.
		float ox = o_x * mScreenWidth;
		float oy = o_y * mScreenHeight;
		for (int i = 0; i < 4; i++) {
			float dx = px[i], dy = py[i];
			// Counter-clockwise rotation by rot radians about the pivot in the y-up frame. It is
			// skipped when rot is 0.
			if (rot != 0) {
				dx = ox + (px[i] - ox) * cos - (py[i] - oy) * sin;
				dy = oy + (px[i] - ox) * sin + (py[i] - oy) * cos;
			}
			vecs[i * 3] = dx;
			vecs[i * 3 + 1] = dy;
			vecs[i * 3 + 2] = 0.0f;
		}

		float u1 = s_x, u2 = s_w, v1 = s_y, v2 = s_h;
		// Mirroring swaps the edges in texture space; the geometry stays as it is.
		if (horz_mirror) {
			u1 = s_w;
			u2 = s_x;
		}
		if (vert_mirror) {
			v1 = s_h;
			v2 = s_y;
		}
		uvs[0] = u1; uvs[1] = v1;
		uvs[2] = u1; uvs[3] = v2;
		uvs[4] = u2; uvs[5] = v2;
		uvs[6] = u2; uvs[7] = v1;

		// Corners 1 and 2 are the bottom ones, so color2 gives a vertical gradient. The alpha of
		// both colours moves from the same start value.
		float[] bottom = color2 != null ? color2 : color;
		for (int i = 0; i < 4; i++) {
			float[] c = (i == 1 || i == 2) ? bottom : color;
			colors[i * 4] = c[0];
			colors[i * 4 + 1] = c[1];
			colors[i * 4 + 2] = c[2];
			colors[i * 4 + 3] = alpha_color_value + (c[3] - alpha_color_value) * t;
		}
	}
}
