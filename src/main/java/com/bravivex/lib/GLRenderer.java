package com.bravivex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the GL scene. Other threads queue BitmapTextures in bitmap_list under _mutex; on the GL
 * thread each frame loads them into textures, puts their sprites into sceneSprite, runs
 * child_update and draws the sprites and texts layer by layer, then the Draw hook.
 *
 * Every loaded picture is bound to a texture unit of its own; the unit number is the sprites'
 * texturenr (SceneSprite sets the sampler to it). file_list maps the ServiceIDs and filenames of
 * loaded pictures to their unit, so sprites naming the same filename share the picture.
 * Coordinates are px with y up.
 */
public abstract class GLRenderer implements GLSurfaceView.Renderer {
	private static final String tag = "glRenderer";

	public float mScreenWidth, mScreenHeight;
	public Context mContext;
	public TextManager tm;
	public boolean tm_created = false;
	public boolean texture_reinit = false;
	public SceneSprite sceneSprite;
	// pending sprites; many threads add, the GL thread takes them
	public List<BitmapTexture> bitmap_list = new Vector<BitmapTexture>();
	public Map<String, Integer> file_list = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * A fair lock serves waiters in arrival order, so producer threads cannot starve the GL
	 * thread.
	 */
	public final Lock _mutex = new ReentrantLock(true);
	public Handler mMsgHandler;
	public int mode = 0;
	public boolean need_restart = false;
	// false: init_texture runs on the next frame
	public boolean initialized = false;
	public boolean action_pointer = false;

	// unit -> {GL texture name, width, height}
	private final Map<Integer, int[]> units = new HashMap<Integer, int[]>();
	// units whose texture is to be deleted on the GL thread
	private final List<Integer> free_units = new ArrayList<Integer>();
	private final float[] mtrxProjectionAndView = new float[16];
	private long mLastTime = 0;

	/** b1, b2: flags GLSignageBase passes (true, false); the renderer does not use them. */
	public GLRenderer(Context context, boolean b1, boolean b2) {
		mContext = context;
		sceneSprite = new SceneSprite();
	}

	// hooks of the subclasses
	public void init_texture() {
	}

	public void onPause() {
	}

	/** GL context (re)made: the textures are gone. */
	protected void reset_param() {
	}

	protected void surface_changed() {
	}

	/** Per-frame logic: now = epoch ms, elapsed = ms since the previous frame. */
	protected void child_update(long now, long elapsed) {
	}

	/** Drawn after the scene. */
	public void Draw(float[] mvpMatrix, long now, long elapsed) {
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		riGraphicTools.create_program();
		// A new context invalidates every texture name, so the unit bookkeeping is reset under the
		// lock. bitmap_list is kept, so sprites already queued still load.
		_mutex.lock();
		units.clear();
		free_units.clear();
		file_list.clear();
		_mutex.unlock();
		reset_param();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
		sceneSprite.mScreenWidth = width;
		sceneSprite.mScreenHeight = height;
		if (tm != null) {
			tm.mScreenWidth = width;
			tm.mScreenHeight = height;
		}
		GLES20.glViewport(0, 0, width, height);
		// px, origin at the bottom left
		float[] mtrxProjection = new float[16];
		float[] mtrxView = new float[16];
		// The view spans 0..width and 0..height, so one unit is one px. Drawn z values must fall
		// within near 0 and far 50.
		Matrix.orthoM(mtrxProjection, 0, 0f, width, 0.0f, height, 0, 50);
		Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
		surface_changed();
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// the wall clock for the scene's times, the monotonic clock for the frame delta
		long now = System.currentTimeMillis();
		long tick = SystemClock.uptimeMillis();
		// The first frame gets 0 ms. Uptime is not moved by wall-clock changes.
		long elapsed = mLastTime == 0 ? 0 : tick - mLastTime;
		mLastTime = tick;
		if (!initialized) {
			// Setting initialized back to false from elsewhere makes init_texture run again on the
			// next frame.
			initialized = true;
			init_texture();
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		_mutex.lock();
		try {
			// Frees happen before loads, so a unit freed and requested in the same frame gets a
			// fresh texture.
			for (Integer unit : free_units) {
				int[] tex = units.remove(unit);
				if (tex != null)
					GLES20.glDeleteTextures(1, tex, 0);
			}
			free_units.clear();
			while (!bitmap_list.isEmpty())
				load_texture(bitmap_list.remove(0));
		} finally {
			_mutex.unlock();
		}

		child_update(now, elapsed);
		if (tm != null)
			sceneSprite.Draw(mtrxProjectionAndView, now, elapsed, false, tm);
		Draw(mtrxProjectionAndView, now, elapsed);
	}

	/** Gets the picture of bt into a texture unit and puts its sprite into the scene. */
	private void load_texture(BitmapTexture bt) {
		Integer unit = file_list.get(bt.filename);
		Bitmap bmp = bt.bmp;
		// The file is decoded only when no bitmap was given and the filename has no unit yet, or a
		// reload is asked for. Otherwise the existing texture is reused and only the sprite's cut
		// is new.
		if (bmp == null && (unit == null || bt.forced_texture || bt.reinit)) {
			bmp = BitmapFactory.decodeFile(new File(BravivexApplication.get_external_path(), bt.filename).getAbsolutePath());
			if (bmp == null) {
				Log.d(tag, "no picture for " + bt.ServiceID + ": " + bt.filename);
				// A missing picture drops the sprite, and corePlugin is not called.
				return;
			}
		}
		if (bmp != null) {
			if (unit == null)
				unit = new_unit();
			upload(unit, bmp);
			// Only a bitmap decoded here is recycled; a bitmap handed in by the caller is left
			// alone.
			if (bmp != bt.bmp)
				bmp.recycle();
		}
		int[] tex = units.get(unit);
		file_list.put(bt.filename, unit);
		// Both names map to the unit, so later requests by either reuse the picture.
		file_list.put(bt.ServiceID, unit);

		// These hold the full picture size, not the cut.
		bt.s_width = tex[1];
		bt.s_height = tex[2];
		// The cut in px is turned into fractions of the picture size.
		sceneSprite.PrepareDraw(unit, bt, bt.s_x / tex[1], bt.s_y / tex[2],
				(bt.s_x + bt.s_w) / tex[1], (bt.s_y + bt.s_h) / tex[2]);
		if (bt.corePlugin != null)
			bt.corePlugin.onSettingParameterWhenDone();
	}

	private int new_unit() {
		// This picks the lowest unit number not in use. GL only accepts units below
		// GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, which caps how many pictures can be loaded at once.
		int unit = 0;
		while (units.containsKey(unit))
			unit++;
		return unit;
	}

	/** Loads bmp into the texture bound to unit (making the texture if the unit has none). */
	private void upload(int unit, Bitmap bmp) {
		// A unit that already has a texture keeps its GL name; uploading again replaces the image
		// and the stored size.
		int[] tex = units.get(unit);
		if (tex == null) {
			tex = new int[3];
			GLES20.glGenTextures(1, tex, 0);
			units.put(unit, tex);
		}
		tex[1] = bmp.getWidth();
		tex[2] = bmp.getHeight();
		// The texture stays bound on its own unit, so sprites sample it by unit number alone.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// OpenGL ES 2.0 needs CLAMP_TO_EDGE and a non-mipmap filter for non-power-of-two textures;
		// other settings leave them incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
	}

	/**
	 * Drops the sprite id and frees the texture of unit texturenr (on the GL thread). Every name
	 * pointing at that unit is dropped, so the next request for it loads the picture again.
	 */
	public void remove_texture(int texturenr, String id) {
		_mutex.lock();
		sceneSprite.texture_list.remove(id);
		file_list.remove(id);
		// Iterating a synchronizedMap must be done while holding the map's monitor.
		synchronized (file_list) {
			Iterator<Map.Entry<String, Integer>> it = file_list.entrySet().iterator();
			while (it.hasNext())
				if (it.next().getValue() == texturenr)
					it.remove();
		}
		// The GL delete is deferred to onDrawFrame, since GL calls are valid only on the GL
		// thread.
		free_units.add(texturenr);
		_mutex.unlock();
	}

	/** Queues a sprite cut (px) from an already loaded picture. */
	public void create_texture_unit(String id, String filename, boolean visible, boolean touch_filtered, int mode,
			int s_x, int s_y, int s_w, int s_h, int z_order, float[] color, float[] color2) {
		// With no bitmap, load_texture reuses the picture already loaded under filename, or
		// decodes it from the file.
		BitmapTexture bt = new BitmapTexture(null, id);
		bt.filename = filename;
		bt.visible = visible;
		bt.touch_filtered = touch_filtered;
		bt.mode = mode;
		bt.s_x = s_x;
		bt.s_y = s_y;
		bt.s_w = s_w;
		bt.s_h = s_h;
		bt.z_order = z_order;
		bt.color = color;
		bt.color2 = color2;
		_mutex.lock();
		bitmap_list.add(bt);
		_mutex.unlock();
	}

	public void PostMessage(int what) {
		PostMessage(what, (JSONObject) null, 0);
	}

	public void PostMessage(int what, JSONObject obj) {
		PostMessage(what, obj, 0);
	}

	public void PostMessage(int what, JSONArray obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		// Without a handler the message is dropped.
		if (mMsgHandler != null)
			mMsgHandler.sendMessage(msg);
	}

	public void PostMessage(int what, JSONObject obj, int arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg1;
		if (mMsgHandler != null)
			mMsgHandler.sendMessage(msg);
	}

	/** A toast, shown from the UI thread. */
	public void showMsg(final String text) {
		// A Toast needs a Looper thread, and the renderer's calls come from the GL thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** A new bitmap cut from src; src is left as it is. */
	public Bitmap getBitmapAt(Bitmap src, int x, int y, int w, int h) {
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The negative offset puts (x, y) of src at dst's origin. y here runs top-down, and parts
		// outside src stay transparent.
		new Canvas(dst).drawBitmap(src, -x, -y, null);
		return dst;
	}

	/** A new bitmap of the given size; src is left as it is. */
	public Bitmap getResizedBitmap2(Bitmap src, int w, int h) {
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		new Canvas(dst).drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), paint);
		return dst;
	}

	public static Bitmap scaleBitmap(Bitmap src, int w, int h) {
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/** The largest power of two that keeps the decoded size at or above the request. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// For a 1000 x 800 picture and a 200 x 200 request, the halves are 500 x 400. The loop
		// goes 1 → 2 → 4 and stops at 400/4 = 100 < 200, giving 4 and a decoded size of 250 x 200.
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** Shading laid over the small clock face (150 x 150). */
	public Bitmap get_circle_3d() {
		return circle_3d(150);
	}

	/** Shading laid over the large clock face (400 x 400). */
	public Bitmap get_large_circle_3d() {
		return circle_3d(400);
	}

	// a disc lit from the top left, darker toward the rim
	private Bitmap circle_3d(int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The centre is at 35% of size and the radius is 75% of size; at 400 px that is (140, 140)
		// with radius 300. Stops: white at alpha 90, clear at half the radius, black at alpha 110
		// at the rim.
		paint.setShader(new RadialGradient(size * 0.35f, size * 0.35f, size * 0.75f,
				new int[]{Color.argb(90, 255, 255, 255), Color.argb(0, 255, 255, 255), Color.argb(110, 0, 0, 0)},
				new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
		new Canvas(b).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return b;
	}
}
