package com.obrito.signagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.CorePlugin;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;

import org.json.JSONObject;

/**
 * Loads one banner picture (file, under the app's files folder), draws its overlay and queues the
 * banner textures: the sheet "aseed_banner" and the sprite "banner", which carries bannerCore so
 * that onSettingParameterWhenDone starts the banner cycle. While a banner is on screen, the
 * previous picture is queued again as "aseed_fade_banner"/"fade_banner" at the place it was
 * shown; BannerPlugin.update_banner fades it out while the new banner comes in.
 */
public class SetBannerTask extends AsyncTask<Void, Void, Bitmap> {
	// the banner queued last; it becomes the fader of the next one
	private static String last_file = null;
	/**
	 * These three are static, so every SetBannerTask shares them; they are written together, and
	 * only in onPostExecute.
	 */
	private static String last_overlay = "";
	private static JSONObject last_details = null;

	protected GLSignageBase mRenderer;
	String tag = "setBannerTask";
	String subtag;
	String file;
	String overlay;
	JSONObject details;
	int duration;
	JSONObject design;
	int mode;
	boolean rect;
	float aspect_ratio;
	// the fader is only made when a banner is on screen, at its place (fractions, y from the bottom)
	boolean fade = false;
	float fade_x, fade_y, fade_w, fade_h;
	Bitmap fade_bmp = null;

	/**
	 * duration is in seconds; overlay is a line of text or ""; details is the event's details JSON
	 * or null; design is only logged here (BannerPlugin places design banners full screen).
	 */
	public SetBannerTask(String subtag, GLSignageBase renderer, String file, String overlay, JSONObject details, int duration, JSONObject design, int mode, boolean rect, float aspect_ratio) {
		this.subtag = subtag;
		this.mRenderer = renderer;
		this.file = file;
		this.overlay = overlay;
		this.details = details;
		this.duration = duration;
		this.design = design;
		this.mode = mode;
		this.rect = rect;
		this.aspect_ratio = aspect_ratio;
		// Looked up when the task is built, not when it runs, so the fader takes the banner's
		// place at request time; null when no banner sprite exists yet, and then nothing fades.
		TextureObject banner = mRenderer.sceneSprite.texture_list.get(mRenderer.bannerCore.banner_idd);
		// shown: visible itself, or drawn through the tiles of its transition
		if (last_file != null && banner != null && (banner.visible || (banner.transitionObj != null && banner.transitionObj.texture_list.size() > 0))) {
			fade = true;
			// Pixels to screen fractions, the units queue() gives the sprite: a banner at x = 480
			// on a 1920 px screen gives 0.25.
			fade_x = banner.x / mRenderer.mScreenWidth;
			fade_y = banner.y / mRenderer.mScreenHeight;
			fade_w = banner.w / mRenderer.mScreenWidth;
			fade_h = banner.h / mRenderer.mScreenHeight;
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Both pictures are decoded here, off the UI thread; the fader is read again from its file
		// rather than taken from the screen.
		if (fade)
			fade_bmp = load(last_file, last_overlay, last_details);
		return load(file, overlay, details);
	}

	/**
	 * Decodes the picture, halved until it fits a 2048 px texture, and draws on it the event's
	 * speaker photo (event_location "overlay" = "1", first speaker's fileloc) at the lower right
	 * and the overlay line on a dark band along the bottom.
	 */
	Bitmap load(String file, String overlay, JSONObject details) {
		String path = new File(BravivexApplication.get_external_path(), file).getAbsolutePath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decode: fills outWidth/outHeight without allocating pixels, so the sample
		// size can be chosen before the real decode.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = 1;
		// Halves until both sides fit: a 5000 x 3000 picture needs 4, giving 1250 x 750.
		while (o.outWidth / o.inSampleSize > 2048 || o.outHeight / o.inSampleSize > 2048)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		// Canvas only draws on a mutable bitmap; without this the overlay steps below would throw.
		o.inMutable = true;
		Bitmap bmp = BitmapFactory.decodeFile(path, o);
		// A missing or undecodable file ends here, and onPostExecute then queues nothing.
		if (bmp == null)
			return null;
		int W = bmp.getWidth(), H = bmp.getHeight();
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		if (details != null && details.has("event_location")) {
			// event_location holds a PHP-serialized array, hence Pherialize rather than JSON.
			MixedArray det = Pherialize.unserialize(details.optString("event_location")).toArray();
			if (det != null && det.containsKey("overlay") && det.getString("overlay").equals("1") && det.containsKey("speakers")) {
				MixedArray speakers = det.getArray("speakers");
				if (speakers.size() > 0 && speakers.getArray(0).containsKey("fileloc")) {
					// fileloc is joined straight onto "uploads" with no separator, so it has to
					// begin with one.
					Bitmap photo = BitmapFactory.decodeFile(new File(BravivexApplication.get_external_path(), "uploads" + speakers.getArray(0).getString("fileloc")).getAbsolutePath());
					if (photo != null) {
						// a third of the banner's height, its own aspect kept
						int ph = H / 3;
						// With H = 900: ph = 300, margin H/30 = 30, and a 400 x 500 photo gets pw
						// = 240, drawn from (W-270, 570) to (W-30, 870).
						int pw = ph * photo.getWidth() / photo.getHeight();
						canvas.drawBitmap(photo, null, new Rect(W - pw - H / 30, H - ph - H / 30, W - H / 30, H - H / 30), paint);
						photo.recycle();
					}
				}
			}
		}
		// overlay must not be null; "" means no band and no text.
		if (overlay.length() > 0) {
			// With H = 900: band 112 px, text 67.2 px, inset 22.4 px at the left, baseline 33.6 px
			// above the bottom, line ellipsized to W - 44.8 px.
			int band = H / 8;
			paint.setColor(Color.argb(160, 0, 0, 0));
			canvas.drawRect(0, H - band, W, H, paint);
			TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			text.setColor(Color.WHITE);
			text.setTextSize(band * 0.6f);
			CharSequence line = TextUtils.ellipsize(overlay, text, W - band * 0.4f, TextUtils.TruncateAt.END);
			canvas.drawText(line.toString(), band * 0.2f, H - band * 0.3f, text);
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		super.onPostExecute(bmp);
		Log.d(tag, subtag + ": file:" + file + " loaded:" + (bmp != null) + " duration:" + duration + " mode:" + mode + " rect:" + rect + " ratio:" + aspect_ratio + " design:" + (design != null) + " fade:" + (fade_bmp != null));
		// Without a picture nothing is queued; the banner request then times out in the renderer.
		if (bmp == null)
			return;
		BannerCore bannerCore = mRenderer.bannerCore;
		// Set before the sprite carrying bannerCore is queued.
		bannerCore.aspect_ratio = aspect_ratio;
		bannerCore.subtag = subtag;
		// update_banner copies this into banner_duration (ms) when the banner starts
		mRenderer.temp_duration = duration * 1000f;
		// Both additions to bitmap_list happen under one hold of _mutex, so a reader taking the
		// same lock sees both or neither.
		mRenderer._mutex.lock();
		if (fade_bmp != null)
			queue(fade_bmp, bannerCore.fader_idd, fade_x, fade_y, fade_w, fade_h, false, null);
		// queued last, so the fader is in place when onSettingParameterWhenDone starts the cycle
		queue(bmp, bannerCore.banner_idd, 0, 0, 1, 1, true, bannerCore);
		mRenderer._mutex.unlock();
		// Updated only after a successful load, so a picture that failed never becomes the next
		// fader.
		last_file = file;
		last_overlay = overlay;
		last_details = details;
	}

	/**
	 * Queues the sheet "aseed_<id>", which carries the picture and is never drawn, and the sprite
	 * <id>, which shows the whole sheet. Both share the filename <id>.
	 */
	void queue(Bitmap bmp, String id, float x, float y, float w, float h, boolean visible, CorePlugin corePlugin) {
		// The seed is never visible and has zero size; it only carries the pixels, which the
		// sprite reaches through the shared filename, so the sprite needs no bitmap of its own.
		BitmapTexture seed = new BitmapTexture(null, "");
		seed.bmp = bmp;
		seed.s_x = 0;
		seed.s_y = 0;
		// Source rectangle in pixels: the whole picture.
		seed.s_w = bmp.getWidth();
		seed.s_h = bmp.getHeight();
		seed.x = 0;
		seed.y = 0;
		seed.w = 0;
		seed.h = 0;
		seed.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		seed.mode = 5;
		seed.texture_index = 0;
		seed.resource_file = false;
		seed.reinit = false;
		seed.filename = id;
		seed.ServiceID = "aseed_" + id;
		seed.z_order = 0;
		seed.visible = false;
		mRenderer.bitmap_list.add(seed);

		BitmapTexture sprite = new BitmapTexture(null, "");
		sprite.s_x = 0;
		sprite.s_y = 0;
		sprite.s_w = bmp.getWidth();
		sprite.s_h = bmp.getHeight();
		sprite.x = x;
		sprite.y = y;
		sprite.w = w;
		sprite.h = h;
		sprite.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		sprite.mode = 5;
		sprite.texture_index = 0;
		sprite.resource_file = false;
		sprite.reinit = false;
		sprite.filename = id;
		sprite.ServiceID = id;
		sprite.z_order = 0;
		sprite.visible = visible;
		// Only the banner carries bannerCore; the fader passes null.
		sprite.corePlugin = corePlugin;
		mRenderer.bitmap_list.add(sprite);
	}
}
