/*
 * Drives Quran playback on a GLSignageEx renderer, sharing all state through mRenderer and its
 * quranPlugin flags. playQuranNow takes a sura and verse from an Intent. It posts message 203 with
 * that sura's JSON entry when playback first starts, when the verse is negative, or when the sura
 * changes. It then reads the verse text and its translation from the Quran SQLite database and
 * posts message 202 holding a one-element JSON array. update_play_quran runs each frame: it
 * advances or counts down play_duration, then looks up named textures in sceneSprite.texture_list
 * and sets their visibility, layout and fly-in animation. clear_texture drops the verse textures
 * while holding the renderer's _mutex.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrito.signagelib.GLSignage;
import com.obrito.signagelib.SignageApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the sura number used by the verse queries and a flag marking the first play request; the
 * rest of the state lives on the renderer.
 */
public class QuranPlayPlugin {
	/**
	 * A 1-based sura number. playQuranNow indexes sura_list with suraID - 1, and its
	 * positive-verse queries read this field directly through this.suraID.
	 */
	public int suraID = 1;
	public GLSignageEx mRenderer;
	/**
	 * Set by the first playQuranNow call and stays true for the life of this object. After that,
	 * message 203 goes out only when the sura changes or the verse is negative.
	 */
	private boolean quran_play_started = false;

	public QuranPlayPlugin(GLSignage renderer) {
		// The renderer must really be a GLSignageEx; any other GLSignage makes this cast throw
		// ClassCastException.
		mRenderer = (GLSignageEx) renderer;
	}

	/**
	 * Four textures are removed from both texture_list and file_list directly while _mutex is
	 * held. quran_capture_1_1 and quran_translate go through remove_texture instead, with the lock
	 * released around each call and taken again afterwards. A missing key is skipped.
	 */
	void clear_texture() {
		mRenderer._mutex.lock();
		TextureObject t;
		if (mRenderer.sceneSprite.texture_list.get("quran_capture_1_2") != null) {
			mRenderer.sceneSprite.texture_list.remove("quran_capture_1_2");
			mRenderer.file_list.remove("quran_capture_1_2");
		}
		if (mRenderer.sceneSprite.texture_list.get("quran_capture_2_1") != null) {
			mRenderer.sceneSprite.texture_list.remove("quran_capture_2_1");
			mRenderer.file_list.remove("quran_capture_2_1");
		}
		if (mRenderer.sceneSprite.texture_list.get("quran_capture_2_2") != null) {
			mRenderer.sceneSprite.texture_list.remove("quran_capture_2_2");
			mRenderer.file_list.remove("quran_capture_2_2");
		}
		if (mRenderer.sceneSprite.texture_list.get("numeric") != null) {
			mRenderer.sceneSprite.texture_list.remove("numeric");
			mRenderer.file_list.remove("numeric");
		}

		// The lock is dropped only around remove_texture, so that call runs without this method
		// holding _mutex. It is retaken before the next lookup, which keeps the final unlock at
		// the end balanced.
		t = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("quran_capture_1_1");
		if (t != null) {
			mRenderer._mutex.unlock();
			mRenderer.remove_texture(t.texturenr, "quran_capture_1_1");
			mRenderer._mutex.lock();
		}
		TextureObject translate = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("quran_translate");
		if (translate != null) {
			mRenderer._mutex.unlock();
			mRenderer.remove_texture(translate.texturenr, "quran_translate");
			mRenderer._mutex.lock();
		}
		mRenderer._mutex.unlock();
	}

	/**
	 * Extras "suraID" (default 1) and "VerseID" (default 0) pick the passage. A negative verse
	 * means the opening refuge formula and 0 means the basmala. The intent must carry an action: a
	 * null action throws NullPointerException at the equals call.
	 */
	void playQuranNow(Intent intent) {
		int suraID = intent.getIntExtra("suraID", 1);
		int verseID = intent.getIntExtra("VerseID", 0);

		mRenderer.quranPlugin.verseID = verseID;
		mRenderer.quranPlugin.suraID = suraID;
		// PLAY_TRANSLATION keeps the current play_duration so update_play_quran can count it down.
		// Any other action restarts the count-up from 0.
		if (intent.getAction().equals("PLAY_TRANSLATION"))
		{
			mRenderer.quranPlugin.translation_only = true;
		}
		else {
			mRenderer.quranPlugin.translation_only = false;
			mRenderer.play_duration = 0;
		}
		
        
		intent.getBooleanExtra("isPaused", false);
        mRenderer.quranPlugin.isDelayed = intent.getBooleanExtra("isDelayed", false);
		// First call, or a negative verse: the sura is stored and 203 is always posted. Example:
		// already started, sura stays 2, verse 5, so only the 202 below is sent. If the sura moves
		// to 3 instead, 203 is sent too.
		if (!quran_play_started || verseID < 0) {
			if (suraID != mRenderer.quranPlayPlugin.suraID) {
				mRenderer.quranPlayPlugin.suraID = suraID;
			}
			try {
				// sura_list is 0-based, so sura 1 reads index 0. An out-of-range index
				// (JSONException) or a null list (NullPointerException) is swallowed: no 203 is
				// posted, but quran_play_started still becomes true.
				JSONObject quranSura = ((JSONObject) mRenderer.sura_list
						.getJSONObject(mRenderer.quranPlayPlugin.suraID - 1));
				mRenderer.PostMessage(203, quranSura);
			} catch (JSONException e) {
			} catch (NullPointerException e) {
			}
			quran_play_started = true;
		} else {
			if (suraID != mRenderer.quranPlayPlugin.suraID) {
				mRenderer.quranPlayPlugin.suraID = suraID;
				try {
					JSONObject quranSura = ((JSONObject) mRenderer.sura_list
							.getJSONObject(mRenderer.quranPlayPlugin.suraID - 1));
					mRenderer.PostMessage(203, quranSura);
				} catch (JSONException e) {
				} catch (NullPointerException e) {
				}
			}
		}
		
		SQLiteDatabase db = SignageApplication
				.getQuranDB(mRenderer.mContext).getReadableDB();
		String query;
		JSONObject quranText = new JSONObject();
		Cursor cursor;
		try {
			quranText.put("quran", true);
			quranText.put("SuraID", mRenderer.quranPlayPlugin.suraID);
			quranText.put("AyahID", verseID);
			// Three cases. Negative verse: AyahText comes from the auzubillah resource and the
			// translation from sura 1, verse 0 in language lang_use, falling back to the
			// seek_refuge resource. Positive verse: both texts come from the database. Zero:
			// AyahText comes from the bismillah resource and the translation from sura 1, verse 1.
			if (verseID < 0) {
				quranText.put("AyahText", mRenderer.mContext.getResources()
						.getString(com.obrito.signagelib.R.string.auzubillah));
				query = "Select AyahText from quran where DatabaseID=?"
						+ " and SuraID='1' and VerseID='0'";
				// lang_use is bound as a string to the single ? placeholder, which selects the
				// translation's DatabaseID.
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(mRenderer.quranPlugin.lang_use) });
				if (cursor.moveToFirst()) {
					quranText.put("Translation", cursor.getString(cursor
							.getColumnIndex("AyahText")));
					JSONArray quranQuran = new JSONArray();
					quranQuran.put(quranText);
					mRenderer.PostMessage(202, quranQuran);
				} else {
					quranText.put("Translation", mRenderer.mContext
							.getResources().getString(
									com.obrito.signagelib.R.string.seek_refuge));
					JSONArray quranQuran = new JSONArray();
					quranQuran.put(quranText);
					mRenderer.PostMessage(202, quranQuran);
				}
				cursor.close();
			} else if (verseID > 0) {
				// DatabaseID 1 holds the Arabic text. Sura and verse are ints concatenated into
				// the query, and the verse is always positive in this branch.
				query = "Select AyahText from quran where DatabaseID='1' and SuraID='"
						+ this.suraID + "' and VerseID='" + verseID + "'";
				cursor = db.rawQuery(query, null);
				// When no row matches, AyahText is never put, so the posted object carries only
				// quran, SuraID, AyahID and Translation.
				if (cursor.moveToFirst()) {
					quranText.put("AyahText", cursor.getString(cursor
							.getColumnIndex("AyahText")));
				}
				cursor.close();
				
				query = "Select AyahText from quran where DatabaseID=?"
							+ " and SuraID='" + this.suraID + "' and VerseID='"
							+ verseID + "'";

				cursor = db.rawQuery(query, new String[] {
						String.valueOf(mRenderer.quranPlugin.lang_use) });
				// Every branch posts 202 once with a JSONArray wrapping the single quranText
				// object. When the translation row is missing, Translation is an empty string.
				if (cursor.moveToFirst()) {
					quranText.put("Translation", cursor.getString(cursor
							.getColumnIndex("AyahText")));
					JSONArray quranQuran = new JSONArray();
					quranQuran.put(quranText);
					mRenderer.PostMessage(202, quranQuran);
				} else {
					
					quranText.put("Translation", "");
					JSONArray quranQuran = new JSONArray();
					quranQuran.put(quranText);
					mRenderer.PostMessage(202, quranQuran);
				}
				cursor.close();
			} else {
				quranText.put("AyahText", mRenderer.mContext.getResources()
						.getString(com.obrito.signagelib.R.string.bismillah));
				query = "Select AyahText from quran where DatabaseID=?"
						+ " and SuraID='1' and VerseID='1'";
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(mRenderer.quranPlugin.lang_use) });
				if (cursor.moveToFirst()) {
					quranText.put("Translation", cursor.getString(cursor
							.getColumnIndex("AyahText")));
					JSONArray quranQuran = new JSONArray();
					quranQuran.put(quranText);
					mRenderer.PostMessage(202, quranQuran);
				} else {
					quranText.put("Translation", "");
					JSONArray quranQuran = new JSONArray();
					quranQuran.put(quranText);
					mRenderer.PostMessage(202, quranQuran);
				}
				cursor.close();
			}
		} catch (JSONException e1) {
		}
	}

	/**
	 * delta_time is divided by 1000 before it touches play_duration, so a delta of 16 changes it
	 * by 0.016. Each texture block below runs only when its key is present in texture_list.
	 */
	void update_play_quran(long delta_time) {
		float orig_h;
		float orig_x;
		float orig_y;
		float orig_w;
		TextureObject t;

		// Normal play counts play_duration up. In translation-only mode with delay enabled, it
		// counts down and clears isDelayed once it reaches zero. Example: 0.01 minus 0.016 gives
		// -0.006, which is ≤ 0, so isDelayed becomes false. The label later shows (int)-0.006 = 0.
		if (mRenderer.quranPlugin.quran_start_playing == true) {
			if (!mRenderer.quranPlugin.translation_only)
				mRenderer.play_duration += delta_time / 1000.0f;
			else if (mRenderer.quranPlugin.delay_enabled) {
				if (mRenderer.play_duration > 0) {
					mRenderer.play_duration -= delta_time / 1000.0f;
				}
				if (mRenderer.play_duration <= 0){
					if (mRenderer.quranPlugin.isDelayed){
						mRenderer.quranPlugin.isDelayed = false;
					}
				}
			}
		}

		// The other calls pass x, y, width, height in that order, so the local named height fills
		// the y slot and y fills the height slot. Example, portrait with h1 = 0.1: x ≈ 0.0167 of
		// the width, y = 1 - 0.08 = 0.92, box height 0.1. In landscape: width 0.52 at x 0.24, box
		// height 0.13, y = 1 - 0.104 = 0.896.
		t = mRenderer.sceneSprite.texture_list.get("quran_sura_1");

		if (t != null) {
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			t.visible = mRenderer.quranPlugin.quran_start_playing;
			
			float width = 0.9666666680f;
			float height = 1.0f - mRenderer.h1 * 0.8f;
			float y = mRenderer.h1;
			if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
				width = 0.52f;
				y = mRenderer.h1 + mRenderer.h1 * 0.3f;
				height = 1.0f - y * 0.8f; 
			}
			t.convertTextToTriangleInfo((1.0f - width) / 2 * mRenderer.mScreenWidth, height * mRenderer.mScreenHeight, width * mRenderer.mScreenWidth, y * mRenderer.mScreenHeight, t.s_x, t.s_y, t.s_w, t.s_h, t.color);
			
			// Laid out only when quran_sura_1 exists. Its height is h2 and its y is 1 - (h1 + h2)
			// * 0.76 in portrait, or 1 - (h1 + 1.3 * h2) * 0.85 in landscape.
			t = (TextureObject) mRenderer.sceneSprite.texture_list	.get("quran_sura_2");
			if (t != null) {
				t.visible = mRenderer.quranPlugin.quran_start_playing;
				t.mScreenWidth = mRenderer.mScreenWidth;
				t.mScreenHeight = mRenderer.mScreenHeight;
				width = 0.9666666680f;
				height = 1.0f - (mRenderer.h1 + mRenderer.h2) * 0.76f;
				y = mRenderer.h2;
				if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
					width = 0.52f;
					y = mRenderer.h2 + mRenderer.h2 * 0.3f;
					height = 1.0f - (mRenderer.h1 + y) * 0.85f; 
				}
				t.convertTextToTriangleInfo((1.0f - width) / 2 * mRenderer.mScreenWidth, height * mRenderer.mScreenHeight, width * mRenderer.mScreenWidth, y * mRenderer.mScreenHeight, t.s_x, t.s_y, t.s_w, t.s_h, t.color);
			}
		}

		// Left half of the first captured line. It is shown only outside translation-only mode and
		// only in play_quran_mode. Re-layout and a new fly-in happen only when t.x is not exactly
		// start_left * mScreenWidth, so the animation restarts when the layout target changes, not
		// every frame.
		t = mRenderer.sceneSprite.texture_list.get("quran_capture_1_1");
		if (t != null) {
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			t.visible = !mRenderer.quranPlugin.translation_only;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;

            float start_left = 0;
			// The target left edge is a fraction of the screen width. With banner and auto play it
			// is left_x, or content_x for the small banner. Landscape shifts these by 0.01 or
			// 0.02, and uses 0.05 when there is no banner.
			if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
				start_left = mRenderer.layoutPlugin.left_x;
				if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
				{
					start_left = mRenderer.layoutPlugin.content_x;
				}
			}
			
			if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
				if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
					start_left = mRenderer.layoutPlugin.left_x + 0.01f;
					if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
					{
						start_left = mRenderer.layoutPlugin.content_x + 0.02f;
					}
				}else{
					start_left = 0.05f;
				}
			}
			if (t.x != start_left *  mRenderer.mScreenWidth){
				// Recomputes the same left edge together with the width: half the chosen column,
				// 0.5 by default in portrait, or 0.45 in landscape. Example, landscape without
				// banner: this half spans 0.05 to 0.5, and the right halves span 0.5 to 0.95.
				float width = 0.5f;
				if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
					start_left = mRenderer.layoutPlugin.left_x;
					width = mRenderer.layoutPlugin.left_w / 2;
					if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
					{
						start_left = mRenderer.layoutPlugin.content_x;
						width = mRenderer.layoutPlugin.content_w / 2;
					}
				}else{
					start_left = 0.0f;
				}
				if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
					width = 0.45f;
					if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
						start_left = mRenderer.layoutPlugin.left_x + 0.01f;
						width = mRenderer.layoutPlugin.left_w / 2 - 0.01f;
						if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
						{
							start_left = mRenderer.layoutPlugin.content_x + 0.02f;
							width = mRenderer.layoutPlugin.content_w / 2 - 0.02f;
						}
					}else{
						start_left = 0.05f;
					}
				}
				// Only x and width change; the texture's current y and h, already in pixels, are
				// passed back unchanged.
				t.convertTextToTriangleInfo(start_left *  mRenderer.mScreenWidth, t.y , width * mRenderer.mScreenWidth, t.h, t.s_x, t.s_y, t.s_w, t.s_h, t.color);

				// pick a random start point and rotation for the fly-in animation
				int c_r = (new Random().nextInt(3) + 0);

				// The fly-in starts from the top, middle or bottom edge: yy is 0, half or all of
				// the screen height.
				switch (c_r) {
				case 0:
					t.yy =  mRenderer.mScreenHeight * 0.0f;
					break;
				case 1:
					t.yy = mRenderer.mScreenHeight * 0.5f;
					break;
				case 2:
					t.yy = mRenderer.mScreenHeight * 1.0f;
					break;
				}

				// Seven equally likely tilt choices. orig_y is reused here as the tilt, and case 5
				// (0) means a straight entry.
				int a_r = (new Random().nextInt(7) + 0);
				switch (a_r) {
				case 0:
					orig_y = -30.0f;
					break;
				case 1:
					orig_y = -45.0f;
					break;
				case 2:
					orig_y = -15.0f;
					break;
				case 3:
					orig_y = 30.0f;
					break;
				case 4:
					orig_y = 45.0f;
					break;
				case 5:
					orig_y = 0.0f;
					break;
				default:
					orig_y = 60.0f;
					break;
				}
				// nextInt(16) - 5 runs from -5 to 10, so xx ranges from -0.5 to 1.0 screen widths
				// in 0.1 steps. For a straight entry, xx is set to the bare -0.50, not scaled by
				// width. The other three capture blocks test for that exact value.
				t.xx = (new Random().nextInt(16) - 5) * mRenderer.mScreenWidth / 10.0f;
				t.hh = 0;
				t.ww = 0;
				t.angle = 0;
				if (orig_y == 0.0f) {
					t.xx = -0.50f;
				}

				// o_x is one of 0.0, 0.1, … 1.0.
				t.o_x = (new Random().nextInt(11) + 0) / 10.0f;
				// Equals orig_y * 6 degrees in radians: 30 gives π, 45 gives 1.5π, 60 gives 2π,
				// and -15 gives -π/2.
				t.animated_angle = 3.1415927f * orig_y  * 360.0f / 60.0f / 180.0f;
				// Resetting move_lapse to 0 with a maximum of 0.85 restarts this texture's fly-in
				// timing.
				t.move_lapse = 0;
				t.max_move_lapse = 0.85f;
			}
		}

		t = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("quran_capture_1_2");
		// Right half of the first line. Its layout and random choices match quran_capture_1_1,
		// except that it copies a straight entry from that texture.
		if (t != null) {
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			t.visible = !mRenderer.quranPlugin.translation_only;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;

            float start_left = 0;
			if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
				start_left = mRenderer.layoutPlugin.left_x;
				if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
				{
					start_left = mRenderer.layoutPlugin.content_x;
				}
			}
			
			if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
				if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
					start_left = mRenderer.layoutPlugin.left_x + 0.01f;
					if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
					{
						start_left = mRenderer.layoutPlugin.content_x + 0.02f;
					}
				}else{
					start_left = 0.05f;
				}
			}
			if (t.x != start_left *  mRenderer.mScreenWidth){
				float width = 0.5f;
				if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
					start_left = mRenderer.layoutPlugin.left_x;
					width = mRenderer.layoutPlugin.left_w / 2;
					if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
					{
						start_left = mRenderer.layoutPlugin.content_x;
						width = mRenderer.layoutPlugin.content_w / 2;
					}
				}else{
					start_left = 0.0f;
				}
				if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
					width = 0.45f;
					if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
						width = mRenderer.layoutPlugin.left_w / 2 - 0.01f;
						start_left = mRenderer.layoutPlugin.left_x + 0.01f;
						if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
						{
							
							width = mRenderer.layoutPlugin.content_w / 2 - 0.02f;
							start_left = mRenderer.layoutPlugin.content_x + 0.02f;
						}
					}else{
						start_left = 0.05f;
					}
				}
				t.convertTextToTriangleInfo(start_left *  mRenderer.mScreenWidth, t.y , width * mRenderer.mScreenWidth, t.h, t.s_x, t.s_y, t.s_w, t.s_h, t.color);

				// pick a random start point and rotation for the fly-in animation
				int c_r = (new Random().nextInt(3) + 0);
				switch (c_r) {
				case 0:
					t.yy = mRenderer.mScreenHeight * 0.0f;
					break;
				case 1:
					t.yy = mRenderer.mScreenHeight * 0.5f;
					break;
				case 2:
					t.yy = mRenderer.mScreenHeight * 1.0f;
					break;
				}

				int a_r = (new Random().nextInt(7) + 0);
				switch (a_r) {
				case 0:
					orig_y = -30.0f;
					break;
				case 1:
					orig_y = -45.0f;
					break;
				case 2:
					orig_y = -15.0f;
					break;
				case 3:
					orig_y = 30.0f;
					break;
				case 4:
					orig_y = 45.0f;
					break;
				case 5:
					orig_y = 0.0f;
					break;
				default:
					orig_y = 60.0f;
					break;
				}
				t.xx = (new Random().nextInt(16) - 5) * mRenderer.mScreenWidth / 10.0f;
				t.hh = 0;
				t.ww = 0;
				t.angle = 0;
				if (orig_y == 0.0f) {
					t.xx = -0.50f;
				}
				t.o_x = (new Random().nextInt(11) + 0) / 10.0f;
				t.animated_angle = 3.1415927f * orig_y * 360.0f / 60.0f / 180.0f;
				// follow the first half when it comes in straight
				TextureObject first = (TextureObject) mRenderer.sceneSprite.texture_list
						.get("quran_capture_1_1");
				// quran_capture_1_1 is handled earlier in this same call, so on a frame where both
				// are re-laid out, this test sees its fresh values. A straight first half makes
				// this one straight too, entering from the same -0.50.
				if (first != null && first.animated_angle == 0 && first.xx == -0.50f) {
					t.animated_angle = 0;
					t.xx = -0.50f;
				}
				t.move_lapse = 0;
				t.max_move_lapse = 0.85f;
			}
		}

		// Left edge of the second line: 0.5 by default, or the midpoint of the chosen column.
		// Unlike the first line, landscape changes only the width here, not the start point.
		t = (TextureObject) mRenderer.sceneSprite.texture_list	.get("quran_capture_2_1");
		if (t != null) {
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			t.visible = !mRenderer.quranPlugin.translation_only;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
            float start_left = 0.5f;
			if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
				start_left = mRenderer.layoutPlugin.left_x + mRenderer.layoutPlugin.left_w / 2;
				if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
				{
					start_left = mRenderer.layoutPlugin.content_x + mRenderer.layoutPlugin.content_w / 2;
				}
			}
			if (t.x != start_left *  mRenderer.mScreenWidth){
				float width = 0.5f;
				if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
					width = mRenderer.layoutPlugin.left_w / 2;
					if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
					{
						width = mRenderer.layoutPlugin.content_w / 2;
					}
				}
				if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
					width = 0.45f;
					if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
						width = mRenderer.layoutPlugin.left_w / 2 - 0.01f;
						if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
						{
							width = mRenderer.layoutPlugin.content_w / 2 - 0.02f;
						}
					}
				}
				t.convertTextToTriangleInfo(start_left *  mRenderer.mScreenWidth, t.y , width * mRenderer.mScreenWidth, t.h, t.s_x, t.s_y, t.s_w, t.s_h, t.color);

				t.xx = (new Random().nextInt(16) - 5) * mRenderer.mScreenWidth / 10.0f;
				
				int c_r = (new Random().nextInt(3) + 0);
				switch (c_r) {
				case 0:
					t.yy = mRenderer.mScreenHeight * 0.0f;
					break;
				case 1:
					t.yy = mRenderer.mScreenHeight * 0.5f;
					break;
				case 2:
					t.yy = mRenderer.mScreenHeight * 1.0f;
					break;
				}
				
				// Only six tilt choices and none is 0, so this texture comes in straight only by
				// following quran_capture_1_1.
				int a_r = (new Random().nextInt(6) + 0);
				switch (a_r) {
				case 0:
					orig_y = -30.0f;
					break;
				case 1:
					orig_y = -45.0f;
					break;
				case 2:
					orig_y = -15.0f;
					break;
				case 3:
					orig_y = 30.0f;
					break;
				case 4:
					orig_y = 45.0f;
					break;
				default:
					orig_y = 60.0f;
					break;
				}

				t.xx = (new Random().nextInt(16) - 5) * mRenderer.mScreenWidth / 10.0f;
				t.angle = 0;
				t.animated_angle = 3.1415927f * orig_y  * 360.0f / 60.0f / 180.0f;
				t.hh = 0;
				t.ww = 0;
				TextureObject first = (TextureObject) mRenderer.sceneSprite.texture_list
						.get("quran_capture_1_1");
				// When quran_capture_1_1 enters straight, this texture also enters straight but
				// from 1.00, the opposite side of the -0.50 marker.
				if (first != null && first.animated_angle == 0 && first.xx == -0.50f) {
					t.animated_angle = 0;
					t.xx = 1.00f;
				}
				t.o_x = (new Random().nextInt(11) + 0) / 10.0f;
				t.move_lapse = 0;
				t.max_move_lapse = 0.85f;
			}
		}

		t = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("quran_capture_2_2");
		// Same rules as quran_capture_2_1. The left edge is computed before the visibility flags,
		// which does not change the result.
		if (t != null) {
            float start_left = 0.5f;
			if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
				start_left = mRenderer.layoutPlugin.left_x + mRenderer.layoutPlugin.left_w / 2;
				if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
				{
					start_left = mRenderer.layoutPlugin.content_x + mRenderer.layoutPlugin.content_w / 2;
				}
			}
			
			
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			t.visible = !mRenderer.quranPlugin.translation_only;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;

			if (t.x != start_left *  mRenderer.mScreenWidth){
				float width = 0.5f;
				if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
					width = mRenderer.layoutPlugin.left_w / 2;
					if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
					{
						width = mRenderer.layoutPlugin.content_w / 2;
					}
				}
				if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
					width = 0.45f;
					if (mRenderer.quranPlugin.show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode){
						width = mRenderer.layoutPlugin.left_w / 2 - 0.01f;
						if (mRenderer.quranPlugin.show_banner_small_when_play_quran)
						{
							width = mRenderer.layoutPlugin.content_w / 2 - 0.02f;
						}
					}
				}
				t.convertTextToTriangleInfo(start_left *  mRenderer.mScreenWidth, t.y , width * mRenderer.mScreenWidth, t.h, t.s_x, t.s_y, t.s_w, t.s_h, t.color);

				t.xx = (new Random().nextInt(16) - 5) * mRenderer.mScreenWidth / 10.0f;

				int c_r = (new Random().nextInt(3) + 0);
				switch (c_r) {
				case 0:
					t.yy = mRenderer.mScreenHeight * 0.0f;
					break;
				case 1:
					t.yy = mRenderer.mScreenHeight * 0.5f;
					break;
				case 2:
					t.yy = mRenderer.mScreenHeight * 1.0f;
					break;
				}

				int a_r = (new Random().nextInt(6) + 0);
				switch (a_r) {
				case 0:
					orig_y = -30.0f;
					break;
				case 1:
					orig_y = -45.0f;
					break;
				case 2:
					orig_y = -15.0f;
					break;
				case 3:
					orig_y = 30.0f;
					break;
				case 4:
					orig_y = 45.0f;
					break;
				default:
					orig_y = 60.0f;
					break;
				}
				t.xx = (new Random().nextInt(16) - 5) * mRenderer.mScreenWidth / 10.0f;
				t.angle = 0;
				t.animated_angle = 3.1415927f * orig_y  * 360.0f / 60.0f / 180.0f;
				t.hh = 0;
				t.ww = 0;
				TextureObject first = (TextureObject) mRenderer.sceneSprite.texture_list
						.get("quran_capture_1_1");
				if (first != null && first.animated_angle == 0 && first.xx == -0.50f) {
					t.animated_angle = 0;
					t.xx = 1.00f;
				}
				t.o_x = (new Random().nextInt(11) + 0) / 10.0f;
				t.move_lapse = 0;
				t.max_move_lapse = 0.85f;
			}
		}

		t = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("quran_translate");
		// Only visibility and screen size are updated; this texture's position is left as it is.
		if (t != null) {
			t.visible = mRenderer.display_translate;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
		}

		t = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("delay_info");
		// Visibility ends up following quran_start_playing, and is hidden when playing outside
		// play_quran_mode.
		if (t != null) {
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			t.visible = mRenderer.quranPlugin.delay_enabled;
			t.visible = mRenderer.quranPlugin.quran_start_playing;
			if (mRenderer.quranPlugin.quran_start_playing == true && mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
			// s_x..s_h select an atlas region in normalised texture coordinates: a 146-pixel
			// square at (432, 1628), or a 400-pixel square at (0, 401). Example: if s_width were
			// 2048, s_x would be 432 / 2048 ≈ 0.211.
			if (mRenderer.clock_square_backgnd())
			{
				// 432 * 1628 - 578 * 1774
				t.s_x = (float) 432 / t.s_width;
				t.s_y = (float) 1628 / t.s_height;
				t.s_w = t.s_x + (float) 146 / t.s_width;
				t.s_h = t.s_y + (float) 146 / t.s_height;
			}
			else{
				t.s_x = (float)0 / t.s_width;
				t.s_y = (float)401 / t.s_height;
				t.s_w = t.s_x + (float) 400 / t.s_width;
				t.s_h = t.s_y + (float) 400 / t.s_height;
			}

			// get_pixel results are divided by the screen size to give fractions. The badge is
			// slightly taller than wide, and orig_y = 1 - margin - height. In play_quran_mode it
			// moves to the fixed spot (0.11696, 0.01).
			orig_h = mRenderer.get_pixel(0.12f) * 1.025f;
			orig_h /= mRenderer.mScreenHeight;

			orig_x = mRenderer.get_pixel(0.008f);
			orig_x /= mRenderer.mScreenWidth;

			orig_y = 1.0f - (mRenderer.get_pixel(0.0025f) / mRenderer.mScreenHeight + orig_h);
			orig_w = mRenderer.get_pixel(0.12f) / mRenderer.mScreenWidth;
			if (mRenderer.quranPlugin.play_quran_mode) {
				orig_x = 0.116960004f;
				orig_y = 0.01f;
			}
			t.convertTextToTriangleInfo(orig_x * mRenderer.mScreenWidth,
					orig_y * mRenderer.mScreenHeight, orig_w
							* mRenderer.mScreenWidth, orig_h
							* mRenderer.mScreenHeight, t.s_x, t.s_y, t.s_w,
					t.s_h, t.color);

			// The label keeps 70% of the badge width with a 15% inset, and 60% of its height
			// offset by 19%. Example: orig_w 0.1 gives to.w 0.07 and to.x = orig_x + 0.015. The
			// text is play_duration truncated, so 12.9 shows "12".
			TextObject to = (TextObject) mRenderer.tm
					.getObject("delay_info_label");
			if (to != null) {
				to.visible = t.visible;

				float margin_w = 0.30f * (orig_w);
				to.x = orig_x + margin_w / 2;
				to.y = orig_y + 0.38f * orig_h / 2;
				to.w = orig_w - margin_w;
				to.h = orig_h - (0.40f * orig_h);
				to.color = new float[4];
				to.color[0] = 0.95f;
				to.color[1] = 0.95f;
				to.color[2] = 0.95f;
				to.color[3] = 0.95f;
				mRenderer.tm.putText("delay_info_label", String.format("%d",(int)mRenderer.play_duration));
			}
		}

		// In landscape the verse-number texture moves left by 0.0075 plus a tenth of num_w.
		// Example: num_x 0.8 and num_w 0.05 give 0.7875. When num_xx is below 0.05, num_x is used
		// unchanged. It is hidden for verse 0 or below.
		t = mRenderer.sceneSprite.texture_list.get("numeric");
        
		if (t != null) {
			float move_delta = mRenderer.num_x - 0.0075f - 0.1f * mRenderer.num_w;
			if (mRenderer.num_xx < 0.05f)
				move_delta = mRenderer.num_x;
			
			t.visible = !mRenderer.quranPlugin.translation_only;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
			if (mRenderer.quranPlugin.verseID <=0)
				t.visible = false;

            orig_w = mRenderer.num_x * mRenderer.mScreenWidth;
            if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
            	orig_w  = move_delta * mRenderer.mScreenWidth;
            }
            
          	// Re-layout and a new spin-in happen when the target x or the screen size changes.
          	// Landscape grows the box by 0.015 of the width and 0.015 × (width/height) of the
          	// height, raising y by half of that extra height.
          	if (t.x != orig_w || t.mScreenWidth != mRenderer.mScreenWidth
    				|| t.mScreenHeight != mRenderer.mScreenHeight) {
				t.mScreenWidth = mRenderer.mScreenWidth;
				t.mScreenHeight = mRenderer.mScreenHeight;
				
				if (mRenderer.mScreenWidth > mRenderer.mScreenHeight){
					orig_y = mRenderer.num_y - (0.015f * (mRenderer.mScreenWidth / mRenderer.mScreenHeight)) / 2;
	            	orig_w = mRenderer.num_w + 0.015f;
	            	orig_h = mRenderer.num_h + 0.015f * (mRenderer.mScreenWidth / mRenderer.mScreenHeight);
	            	t.convertTextToTriangleInfo(move_delta * mRenderer.mScreenWidth,
							orig_y * mRenderer.mScreenHeight,
							orig_w * mRenderer.mScreenWidth,
							orig_h	* mRenderer.mScreenHeight,
							t.s_x, t.s_y, t.s_w, t.s_h, t.color);
	            }else{
	            	t.convertTextToTriangleInfo(mRenderer.num_x * mRenderer.mScreenWidth,
							mRenderer.num_y	* mRenderer.mScreenHeight,
							mRenderer.num_w * mRenderer.mScreenWidth,
							mRenderer.num_h	* mRenderer.mScreenHeight,
							t.s_x, t.s_y, t.s_w, t.s_h, t.color);
	            }

				t.angle = 0;
				// three quarters of a turn (3 * pi / 2)
				t.animated_angle = 4.712389f;
				t.hh = 0;
				t.ww = 0;
				// Here o_x, xx and yy are all fractions from 0.0 to 1.0 in 0.1 steps, not pixel
				// offsets as in the capture blocks.
				t.o_x = (new Random().nextInt(11) + 0) / 10.0f;
				t.xx = (new Random().nextInt(11) + 0) / 10.0f;
				t.yy = (new Random().nextInt(11) + 0) / 10.0f;
				t.move_lapse = 0;
				t.max_move_lapse = 0.85f;
			}
		}
		// Uses the same atlas layout as delay_info, with the square atlas region at x 428 instead
		// of 432. It is tinted a fixed grey at 0.8 alpha, laid out on every frame without a change
		// check, and hidden for verse 0 or below.
		t = mRenderer.sceneSprite.texture_list.get("end");
		if (t != null) {
			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;
			if (mRenderer.clock_square_backgnd())
			{
				// 428 * 1628 - 574 * 1774
				t.s_x = (float) 428 / t.s_width;
				t.s_y = (float) 1628 / t.s_height;
				t.s_w = t.s_x + (float) 146 / t.s_width;
				t.s_h = t.s_y + (float) 146 / t.s_height;
			}else{
				t.s_x =  (float)0 / t.s_width;
				t.s_y =  (float)401 / t.s_height;
				t.s_w = t.s_x + (float) 400 / t.s_width;
				t.s_h = t.s_y + (float) 400 / t.s_height;
			}
			t.visible = !mRenderer.quranPlugin.translation_only;
			if (mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
			if (mRenderer.quranPlugin.verseID <=0)
				t.visible = false;
			if (mRenderer.mScreenWidth > mRenderer.mScreenHeight)
			{
				float tempXX;
				float tempYY;
				float tempWW;
				float tempHH;
				tempXX = mRenderer.num_xx;
				// In landscape the frame is centred on the enlarged numeric box: its left edge
				// plus half that box's width, minus half of tempWW. Example: when num_ww equals
				// num_w, tempXX is exactly the numeric box's left edge. tempYY is centred the same
				// way.
				tempXX = mRenderer.num_x - 0.0075f - 0.1f * mRenderer.num_w;
				if (mRenderer.num_xx < 0.05f)
					tempXX = mRenderer.num_x;
				tempYY = mRenderer.num_yy;
				tempWW = mRenderer.num_ww + 0.015f;
				tempHH = mRenderer.num_hh + (0.015f * (mRenderer.mScreenWidth / mRenderer.mScreenHeight));
				tempXX = tempXX + (mRenderer.num_w + 0.015f) / 2;
				tempXX -= tempWW / 2;
				tempYY = mRenderer.num_y - (0.015f * (mRenderer.mScreenWidth / mRenderer.mScreenHeight)) / 2;
				tempYY -= (tempHH - (mRenderer.num_h + 0.015f * (mRenderer.mScreenWidth / mRenderer.mScreenHeight))) / 2;
				t.convertTextToTriangleInfo(
						tempXX * mRenderer.mScreenWidth,
						tempYY * mRenderer.mScreenHeight,
						tempWW * mRenderer.mScreenWidth,
						tempHH * mRenderer.mScreenHeight,
						t.s_x, t.s_y, t.s_w, t.s_h,
						new float[] { 0.75f, 0.75f, 0.75f, 0.80f });
			}
			else{
				t.convertTextToTriangleInfo(mRenderer.num_xx * mRenderer.mScreenWidth,
						mRenderer.num_yy * mRenderer.mScreenHeight,
						mRenderer.num_ww * mRenderer.mScreenWidth,
						mRenderer.num_hh * mRenderer.mScreenHeight,
						t.s_x, t.s_y, t.s_w, t.s_h,
						new float[] { 0.75f, 0.75f, 0.75f, 0.80f });
			}
		}

		// Left border sits at get_pixel(0.2) from the left edge, or get_pixel(0.35) in landscape.
		// It is placed 0.01 of the height from the top edge, with size get_pixel(0.1) by
		// get_pixel(0.12).
		t = mRenderer.sceneSprite.texture_list.get("border_left");
		if (t != null) {

			t.visible = mRenderer.quranPlugin.quran_start_playing;
			if (mRenderer.quranPlugin.quran_start_playing == true && mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
			if (t.visible && !mRenderer.internal_quran_mode)
				t.visible = false;
			
			t.visible = false;

			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;

			orig_x = mRenderer.get_pixel(0.2f);
			orig_x /= mRenderer.mScreenWidth;
			orig_w = mRenderer.get_pixel(0.1f);
			orig_w /= mRenderer.mScreenWidth;
			orig_h = mRenderer.get_pixel(0.12f);
			orig_h /= mRenderer.mScreenHeight;
			
			if (mRenderer.mScreenWidth > mRenderer.mScreenHeight)
			{
				orig_x = mRenderer.get_pixel(0.35f);
				orig_x /= mRenderer.mScreenWidth;
			}

			t.convertTextToTriangleInfo(orig_x * mRenderer.mScreenWidth, 0.01f
					* mRenderer.mScreenHeight, orig_w * mRenderer.mScreenWidth,
					orig_h * mRenderer.mScreenHeight, t.s_x, t.s_y, t.s_w,
					t.s_h, t.color);
		}

		// Mirrors border_left. x is 1 minus get_pixel(0.3) of the width, or get_pixel(0.45) in
		// landscape, with the same size and the same 0.01 y.
		t = (TextureObject) mRenderer.sceneSprite.texture_list
				.get("border_right");
		if (t != null) {
			t.visible = mRenderer.quranPlugin.quran_start_playing;
			if (mRenderer.quranPlugin.quran_start_playing == true && mRenderer.quranPlugin.play_quran_mode == false)
				t.visible = false;
			if (t.visible && !mRenderer.internal_quran_mode)
				t.visible = false;
			
			t.visible = false;

			t.mScreenWidth = mRenderer.mScreenWidth;
			t.mScreenHeight = mRenderer.mScreenHeight;

			orig_x = 1.0f - mRenderer.get_pixel(0.3f)
					/ mRenderer.mScreenWidth;
			orig_w = mRenderer.get_pixel(0.1f) / mRenderer.mScreenWidth;
			orig_h = mRenderer.get_pixel(0.12f) / mRenderer.mScreenHeight;
			
			if (mRenderer.mScreenWidth > mRenderer.mScreenHeight)
			{
				orig_x = 1.0f - mRenderer.get_pixel(0.45f)	/ mRenderer.mScreenWidth;
			}

			t.convertTextToTriangleInfo(orig_x * mRenderer.mScreenWidth, 0.01f
					* mRenderer.mScreenHeight, orig_w * mRenderer.mScreenWidth,
					orig_h * mRenderer.mScreenHeight, t.s_x, t.s_y, t.s_w,
					t.s_h, t.color);
		}
	}
}
