/*
 * Picks, decodes and decorates a full-screen background bitmap for the signage renderer, then
 * queues it as a texture. Construction does the selection work at once. It resets the renderer's
 * layout flags, decides from the mode and renderer state whether a new background is needed, finds
 * the image file through meta data (per prayer period, theme list or last shown file), and decodes
 * and downsizes it into bmp. doInBackground then paints the overlays described by solat_params
 * and, in Quran play mode, the surah name onto bmp. onPostExecute works out the crop rectangle
 * that matches the screen aspect, adds the bitmap to the renderer's bitmap list under its mutex,
 * and runs mode-specific follow-up such as content queries or a banner task, so execute must
 * follow construction.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task takes no inputs and reports no progress; its Bitmap result is the bmp field itself, and
 * onPostExecute reads the field rather than its argument.
 */
public class SetBackground extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * Result of get_theme_file: afile is empty when no enabled theme entry matches or the matched
	 * file is missing, and images and video stay null unless the matched entry carries them.
	 */
	private class BackimgParams {
		public String afile = "";
		public String idd = "";
		public boolean theme_enabled = false;
		public float alpha = 0.75f;
		MixedArray images = null;
		JSONObject video = null;
	}
	protected GLSignageBase mRenderer;
	/**
	 * Set during construction, possibly replaced by a resized or mutable copy later; null when no
	 * reload happened or decoding failed, in which case doInBackground draws nothing and
	 * onPostExecute queues no texture.
	 */
	protected Bitmap bmp = null;
	protected Bitmap overlay_bmp = null;
	/**
	 * Only read in onPostExecute for mode 407, where it supplies the banner file, overlay note,
	 * duration and optional design.
	 */
	protected JSONObject jso_bannner = null;
	/**
	 * Passed to __set_background in onPostExecute; init and the mode 407 branch may override the
	 * constructor value.
	 */
	protected boolean content_hide = true;
	/**
	 * May be replaced in init by the renderer's get_img value, and every later phase switches on
	 * the replaced value.
	 */
	protected int mode = 0;
	protected Context context = null;
	/**
	 * PHP-serialized overlay description read per prayer phase; when it stays empty doInBackground
	 * skips drawBackground.
	 */
	protected String solat_params = "";
	/**
	 * Set true only in get_theme_file for modes 402 and 403; while false, doInBackground clears
	 * the forced clock and countdown positions before drawing.
	 */
	protected boolean theme_enabled = false;
	/**
	 * Holds the video description last set by either the phase lookups in init or get_theme_file.
	 */
	protected JSONObject jso_video = null;
	String tag ="setBackground";
	String subtag ="";
	/**
	 * Null unless get_theme_file ran, which happens in mode 5 under the right conditions and in
	 * the default branch of init.
	 */
	BackimgParams backimg = null;
	/**
	 * Uses the subtag "init"; both constructors delegate to init, so all file selection and
	 * decoding run during construction on the constructing thread.
	 */
	public SetBackground(GLSignageBase renderer, Context context, int mode, boolean content_hide, JSONObject jso_bannner) {
		init(renderer, context, mode, content_hide,  jso_bannner, "init");
		
	}
	public SetBackground(GLSignageBase renderer, Context context, int mode, boolean content_hide, JSONObject jso_bannner, String subtag) {
		init(renderer, context, mode, content_hide,  jso_bannner, subtag);
		
	}
	/**
	 * Builds a log line in t while it decides whether a reload is needed, chooses the file,
	 * decodes it into bmp and fits it to the screen; when no reload is needed bmp stays null and
	 * only the mode switch in onPostExecute has an effect.
	 */
	void	init(GLSignageBase renderer, Context context, int mode, boolean content_hide, JSONObject jso_bannner, String subtag) {
		this.subtag = subtag;
		String t = this.subtag+": ";
		this.mRenderer = renderer;
		this.content_hide = content_hide;
		this.context = context;
		this.mode = mode;
		this.jso_bannner = jso_bannner;
	    // set_back_step records the stage reached at each point of the update; these resets run on
	    // every construction, so the clock and solat listing forcing must be re-enabled by
	    // get_info from the newly chosen theme images.
	    mRenderer.set_back_step = 0;
		mRenderer.back_init = true;
		mRenderer.analogClock.digital_clock_forced = false;
		mRenderer.solat_listing_forced = false;
		mRenderer.showSolatTimeFrame();
		mRenderer.unsetSolatTimeBottomAlign();
		// The texture list is read under the mutex, but the lock is released around remove_texture
		// and taken again afterwards, so remove_texture runs without it held.
		mRenderer._mutex.lock();
		TextureObject to = mRenderer.sceneSprite.texture_list.get("backgnd_overlay_seed");
		if (to != null ) {
			mRenderer._mutex.unlock();
			mRenderer.remove_texture(to.texturenr, "backgnd_overlay_seed");
			mRenderer._mutex.lock();
		}
		mRenderer._mutex.unlock();
		// One Options object serves both the bounds-only pass and the real decode of the file.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// these modes take the forced background instead of their own one
		if ( (mode == 403 || mode == 402 || mode == 407 || mode == 410 || mode == 418) && 
			(	mRenderer.forced_solat || mRenderer.forced_mode) && !mRenderer.square_mode)
			mRenderer.back_init = false;
		
		// back_init starts true; each of the following tests can clear it, and only a cleared flag
		// makes the block below reload. A position change clears it once and resets the change
		// flag, so the next construction does not reload for the same change.
		if (mRenderer.back_init) {
			if (mRenderer.position_changed()) {
				mRenderer.position_changed(false);
				mRenderer.back_init = false;
			}
		}
		mRenderer.set_back_step = 1;
		// A reload is also forced when no backgnd_seed texture exists while full content is
		// displayed outside reduced and queue display modes.
		if (mRenderer.sceneSprite.texture_list.get("backgnd_seed") == null && !mRenderer.reduced_mode && mRenderer.display_content && !mRenderer.queue_display_mode)
			mRenderer.back_init = false;
		if (!mRenderer.backgnd_is_set())
			mRenderer.back_init = false;

		// The flag is set true again at once; cases 1 to 5 below clear it, so those modes reload
		// on every construction, while the default branch leaves it true.
		if (!mRenderer.back_init) {
			mRenderer.back_init = true;
			mRenderer.set_back_step = 2;
			
		    // Repeats the earlier test: in square mode back_init is kept, but the mode is not
		    // replaced and content_hide is left as given.
		    if ( (mode == 403 || mode == 402 || mode == 407 || mode == 410 || mode == 418) && 
		    	(	mRenderer.forced_solat || mRenderer.forced_mode)) {
		    	if (!mRenderer.square_mode  ) {
		    		mode = mRenderer.get_img;
		    		this.mode = mode;
		    		this.content_hide = false;
		    	} 
		    }
		    mRenderer.set_back_step = 3;
		    // On Friday, under simulation, or when the auto-play flag is set for day index 5, the
		    // Zohor period is looked up as Jumaat, so keys become for example "Jumaat_backgnd"
		    // instead of "Zohor_backgnd".
		    Calendar c = Calendar.getInstance(); 
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			String ActiveAzanStr = mRenderer.ActiveAzanStr;
			if (( (Calendar.FRIDAY  == dayOfWeek || mRenderer.solatcalc.simulate_jummaat || (mRenderer.auto_play_quran_day[mRenderer.solatcalc.day_index][1] && mRenderer.solatcalc.day_index == 5) ) )  && ActiveAzanStr.equals("Zohor"))
				ActiveAzanStr = "Jumaat";
			t += " ActiveAzanStr:"+ActiveAzanStr;
			mRenderer.set_back_step = 4;
			
			File fileloc = null;
			String afile = "";
			
			// Mode 10 has no case of its own: after stopping video, clearing overlays and hiding
			// content here it falls into the default branch, which resets the banner again.
			if (mode == 10 ) {
        		mRenderer.setSolatTimeBottomAlign(3);
        		mRenderer.bannerPluginresetBanner(tag+":0");
        		this.content_hide = true;
				Log.d(subtag, "theaterMode:");
				 if ( mRenderer.videoView.isPlaying() ){
					 Log.d(subtag, "stopPlayback:5");
					 mRenderer.videoView.stopPlayback();
				 }
					mRenderer.clear_overlay_texture();
					mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
        	}
			// Cases 1 to 4 share one pattern: stop any playing video, read right_mode from
			// "<period>_backgnd", post the phase video found in the period's solat_param JSON,
			// then read the phase overlay params and file, falling back to the period background
			// file. When a phase file exists, its own right_mode replaces the one read first.
			switch (mode) {
			case 1:
				t+=" GLSignage.PRIOR_TO_AZAN:";

				if (mRenderer.videoView.isPlaying()) {
					Log.d(subtag, "stopPlayback:1");
					mRenderer.videoView.stopPlayback();
					mRenderer.clear_overlay_texture();
				}
				mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
				mRenderer.bannerPluginclear_texture();
				mRenderer.set_back_step = 5;
				String right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_backgnd");
				
				// Only the exact value "1" turns right_mode on; an empty or any other value turns
				// it off.
				if(right_mode.length() == 0)
		    		mRenderer.right_mode = false;
				else if (right_mode.equals("1")) 
					mRenderer.right_mode = true;
				else 
					mRenderer.right_mode = false;

				String solat_param = mRenderer.mOpenHelper.get_meta_data("solat_param", ActiveAzanStr);
				Log.d(tag, "prior: solat_param:"+solat_param);
				// A malformed solat_param throws JSONException, which is swallowed, so the phase
				// just plays no video.
				if (solat_param.length() > 0 ) {
					try {
						JSONObject jdata = new JSONObject(solat_param);
						Log.d(tag, "prior: video:"+jdata.toString());
						if (jdata.has(ActiveAzanStr+"_prior_solat_video") ) {
							jso_video = jdata.getJSONObject(ActiveAzanStr+"_prior_solat_video");
							String video_subtag = tag+": prior:";
							// The subtag goes into the same object that is posted and kept in
							// jso_video.
							jso_video.put("subtag", video_subtag);
							mRenderer.PostMessage(423, jso_video);
							Log.d(tag, "prior: video:"+jso_video.toString());
						}
					} catch (JSONException e) {
					}
				}
				solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params", ActiveAzanStr+"_prior_solat_params");
				afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_prior_solat");
				// The phase has no own file, so the period background is used and the right_mode
				// read from "_backgnd" stays in force.
				if (afile.length() == 0) 
					afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_backgnd");
				else {
		    		right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_prior_solat");
		    		
					if(right_mode.length() == 0)
			    		mRenderer.right_mode = false;
					else if (right_mode.equals("1")) 
						mRenderer.right_mode = true;
					else 
						mRenderer.right_mode = false;
				}	    					
				mRenderer.back_init = false;
				break;
			case 2:
				t+=" GLSignage.DURING_AZAN:";
				mRenderer.set_back_step = 7;
				if (mRenderer.videoView.isPlaying() ){
					Log.d(subtag, "stopPlayback:2");
					 mRenderer.videoView.stopPlayback();
							mRenderer.clear_overlay_texture();
				}
				mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
				mRenderer.bannerPluginclear_texture();
				right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_backgnd");
				
				if(right_mode.length() == 0)
		    		mRenderer.right_mode = false;
				else if (right_mode.equals("1")) 
					mRenderer.right_mode = true;
				else 
					mRenderer.right_mode = false;
		    	solat_param = mRenderer.mOpenHelper.get_meta_data("solat_param", ActiveAzanStr);
				Log.d(tag, "during_azan: solat_param:"+solat_param);
				if (solat_param.length() > 0 ) {
					try {
						JSONObject jdata = new JSONObject(solat_param);
						if (jdata.has(ActiveAzanStr+"_during_azan_video") ) {
							jso_video = jdata.getJSONObject(ActiveAzanStr+"_during_azan_video");
							String video_subtag = tag+": during_azan:";
							jso_video.put("subtag", video_subtag);
							mRenderer.PostMessage(423, jso_video);
							Log.d(tag, "during_azan: video:"+jso_video.toString());
						}
					} catch (JSONException e) {
					}
				}
				solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params", ActiveAzanStr+"_during_azan_params");
				afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_during_azan");
				if (afile.length() == 0) 
					afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_backgnd");
				else {
		    		right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_during_azan");
		    		
					if(right_mode.length() == 0)
			    		mRenderer.right_mode = false;
					else if (right_mode.equals("1")) 
						mRenderer.right_mode = true;
					else 
						mRenderer.right_mode = false;
				}
				mRenderer.back_init = false;
				break;
			case 3:
				t+=" GLSignage.TIME_TO_IQAMAH:";
				mRenderer.set_back_step = 9;
				if (mRenderer.videoView.isPlaying() ){
					Log.d(subtag, "stopPlayback:3");
					 mRenderer.videoView.stopPlayback();
							mRenderer.clear_overlay_texture();
				}
				mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
				mRenderer.bannerPluginclear_texture();
				right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_backgnd");
				
				if(right_mode.length() == 0)
		    		mRenderer.right_mode = false;
				else if (right_mode.equals("1")) 
					mRenderer.right_mode = true;
				else 
					mRenderer.right_mode = false;
				solat_param = mRenderer.mOpenHelper.get_meta_data("solat_param", ActiveAzanStr);
				
				Log.d(tag, "iqamah: solat_param:"+solat_param);
				if (solat_param.length() > 0 ) {
					try {
						JSONObject jdata = new JSONObject(solat_param);
						
						if (jdata.has(ActiveAzanStr+"_iqamah_video") ) {
							jso_video = jdata.getJSONObject(ActiveAzanStr+"_iqamah_video");
							String video_subtag = tag+": iqamah:";
							jso_video.put("subtag", video_subtag);
							mRenderer.PostMessage(423, jso_video);
							Log.d(tag, "iqamah: video:"+jso_video.toString());
						}
					} catch (JSONException e) {
					}
				}
				
				solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params", ActiveAzanStr+"_iqamah_params");

				afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_iqamah");
				if (afile.length() == 0) 
					afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_backgnd");
				else {
		    		right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_iqamah");
		    		
					if(right_mode.length() == 0)
			    		mRenderer.right_mode = false;
					else if (right_mode.equals("1")) 
						mRenderer.right_mode = true;
					else 
						mRenderer.right_mode = false;
				}
				mRenderer.back_init = false;
				break;	
			case 4:
				t+=" GLSignage.DURING_SOLAT:";
				mRenderer.set_back_step = 11;
				if (mRenderer.videoView.isPlaying() ){
					Log.d(subtag, "stopPlayback:4");
					 mRenderer.videoView.stopPlayback();
							mRenderer.clear_overlay_texture();
				}
				mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
				mRenderer.bannerPluginclear_texture();
				right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_backgnd");
				
				if(right_mode.length() == 0)
		    		mRenderer.right_mode = false;
				else if (right_mode.equals("1")) 
					mRenderer.right_mode = true;
				else 
					mRenderer.right_mode = false;
		    	solat_param = mRenderer.mOpenHelper.get_meta_data("solat_param", ActiveAzanStr);
				Log.d(tag, "isolat: solat_param:"+solat_param);
				if (solat_param.length() > 0 ) {
					try {
						JSONObject jdata = new JSONObject(solat_param);
						if (jdata.has(ActiveAzanStr+"_isolat_video") ) {
							jso_video = jdata.getJSONObject(ActiveAzanStr+"_isolat_video");
							String video_subtag = tag+": isolat:";
							jso_video.put("subtag", video_subtag);
							mRenderer.PostMessage(423, jso_video);
							Log.d(tag, "isolat: video:"+jso_video.toString());
						}
					} catch (JSONException e) {
					}
				}
				// Overlay params and file fall back in two steps, "_isolat" then "_solat", and the
				// file also falls back to "_backgnd"; right_mode follows the same "_isolat" then
				// "_solat" order when a file was found.
				solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params", ActiveAzanStr+"_isolat_params");
				if (solat_params.length() == 0) 
					solat_params = mRenderer.mOpenHelper.get_meta_data("solat_params", ActiveAzanStr+"_solat_params");
				afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_isolat");
				if (afile.length() == 0) 
					afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_solat");
				if (afile.length() == 0) 
					afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_backgnd");
				else {
		    		right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_isolat");
		    		if(right_mode.length() == 0) 
		    			right_mode = mRenderer.mOpenHelper.get_meta_data("right_mode", ActiveAzanStr+"_solat");
		    		
					if(right_mode.length() == 0)
			    		mRenderer.right_mode = false;
					else if (right_mode.equals("1")) 
						mRenderer.right_mode = true;
					else 
						mRenderer.right_mode = false;
				}
				mRenderer.back_init = false;
				break;
			// Mode 5 maps Imsak to Subuh and Syuruk or Dhuha to Zohor before the "_backgnd"
			// lookup. With content hidden, a playing video or an off video toggle gives the period
			// background, replaced by the theme file while solat time is paused. An on toggle only
			// gives the period background in reduced mode; otherwise afile stays empty and the
			// last shown file is used. With content displayed, only the paused theme file is
			// tried.
			case 5:
				mRenderer.set_back_step = 14;
				mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
				if (!mRenderer.display_content) {
					if (mRenderer.videoView.isPlaying() ){
						if (ActiveAzanStr.equals("Imsak"))
							ActiveAzanStr = "Subuh";
						if (ActiveAzanStr.equals("Syuruk"))
							ActiveAzanStr = "Zohor";
						if (ActiveAzanStr.equals("Dhuha"))
							ActiveAzanStr = "Zohor";
						ActiveAzanStr = ActiveAzanStr+"_backgnd";
						t+=" solat_file:"+ActiveAzanStr;
						afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr);
						if (mRenderer.solat_time_pause ) {
							backimg = get_theme_file(mode);
							if (backimg.afile.length() > 0)
								afile = backimg.afile;
						}
						if (mRenderer.reduced_mode)
							this.content_hide = false;
					} else {
						fileloc = BravivexApplication.get_external_path();
						if (!mRenderer.backgnd_video_toggle) {
			                if (ActiveAzanStr.equals("Imsak"))
			                	ActiveAzanStr = "Subuh";
			                if (ActiveAzanStr.equals("Syuruk"))
			                	ActiveAzanStr = "Zohor";
			                if (ActiveAzanStr.equals("Dhuha"))
			                	ActiveAzanStr = "Zohor";
							ActiveAzanStr = ActiveAzanStr+"_backgnd";
				    		afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr);
							
							if (mRenderer.solat_time_pause ) {
								backimg = get_theme_file(mode);
								if (backimg.afile.length() > 0) {
									afile = backimg.afile;
								}
							}
			                if (mRenderer.reduced_mode)
			                	this.content_hide = false;
						} else {
							if (mRenderer.reduced_mode) {
			                	this.content_hide = true;
				                if (ActiveAzanStr.equals("Imsak"))
				                	ActiveAzanStr = "Subuh";
				                if (ActiveAzanStr.equals("Syuruk"))
				                	ActiveAzanStr = "Zohor";
				                if (ActiveAzanStr.equals("Dhuha"))
				                	ActiveAzanStr = "Zohor";
								ActiveAzanStr = ActiveAzanStr+"_backgnd";
								afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr);
							}
						}
					}
		    		
				} else {
					if (mRenderer.solat_time_pause ) {
						backimg = get_theme_file(mode);
						if (backimg.afile.length() > 0)
							afile = backimg.afile;
					}
				}
				mRenderer.back_init = false;
				break;
			// The theme file always overrides the period background when get_theme_file finds an
			// existing one, and back_init is left true here, so this branch does not reload on the
			// next construction unless another check clears the flag.
			default:
				mRenderer.set_back_step = 18;
				mRenderer.stopPlaysolatbackgndVideo(tag+" mode:"+mode);
				    if (ActiveAzanStr.equals("Imsak"))
			        	ActiveAzanStr = "Subuh";
			        if (ActiveAzanStr.equals("Syuruk"))
			        	ActiveAzanStr = "Zohor";
			        if (ActiveAzanStr.equals("Dhuha"))
			        	ActiveAzanStr = "Zohor";
			        afile = mRenderer.mOpenHelper.get_meta_data("solat_file", ActiveAzanStr+"_backgnd");
			        
					backimg = get_theme_file(mode);
					if (backimg.afile.length() > 0)
						afile = backimg.afile;
						
				    if (!mRenderer.backgnd_is_set())
				    	mRenderer.backgnd_is_set(true);
					if (mode == 10) {
	        			mRenderer.bannerPluginresetBanner(tag+":1");
						this.content_hide = true;
					}
				break;
			}
			mRenderer.set_back_step = 20;
			mRenderer.set_back_step = 22;
			// afile is appended straight after "uploads" with no separator added, so stored paths
			// carry their own leading separator.
			File external_path = BravivexApplication.get_external_path();
    		fileloc = new File(external_path,"uploads"+afile);
    		if (afile == null ) {
    			afile = "";
    		}
    		// falls back to the last shown background when the file is missing
    		boolean is_current = true;
    		// Only a file chosen in this run counts as current; a fallback to last_file never
    		// saves itself back, so last_file keeps the last file that was found.
    		if (!fileloc.exists() || afile.length() == 0) {
    			is_current = false;
    			afile = mRenderer.mOpenHelper.get_meta_data("backgnd", "last_file");
        		fileloc = new File(external_path,"uploads"+afile);
    		}
    		
    		int scale_width;
    		int scale_height;
    		if (fileloc.exists() && afile.length() > 0 ) {
    			if (is_current )
    				mRenderer.mOpenHelper.save_meta_data("backgnd", "last_file", afile);
    			
    			mRenderer.set_back_step = 23;
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // returns no pixels.
                options.inJustDecodeBounds = true ;
                BitmapFactory.decodeFile(fileloc.getAbsolutePath(), options);
                options.inDither = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                int width = options.outWidth;
                int height = options.outHeight;
                t += " rw:"+options.outWidth+" rh:"+options.outHeight;
    			
    			// hd_pixel is 1080 in Quran play mode and the screen width otherwise; forced solat
    			// or full content display (not reduced) overrides it to 1920.
    			if (mRenderer.play_quran_mode() ) 
    				mRenderer.hd_pixel =  1080.0f;
    			else
            		mRenderer.hd_pixel =  mRenderer.mScreenWidth;
    			
    			if (mRenderer.forced_solat)
    				mRenderer.hd_pixel =  1920.0f;
    			
    			if (!mRenderer.reduced_mode && mRenderer.display_content )
    				mRenderer.hd_pixel = 1920.0f;
    			if (!mRenderer.hd_size_small) {
                	mRenderer.set_back_step = 24;
                	if (mRenderer.mScreenWidth > mRenderer.mScreenHeight && (options.outWidth > mRenderer.hd_pixel || mRenderer.forced_solat || (!mRenderer.reduced_mode && mRenderer.display_content ))) {
                		 height = (int)((float)options.outHeight *  mRenderer.hd_pixel / (float)options.outWidth);
                    	width = (int) mRenderer.hd_pixel;
                	}
                }
        		mRenderer.set_back_step = 25;
                // A mutable decode lets doInBackground draw onto bmp without copying it first.
                options.inMutable = true;
                float scaleWidth = mRenderer.mScreenWidth;
                float scaleHeight = mRenderer.mScreenHeight;
                
                scale_width  = (int)mRenderer.mScreenWidth;
                scale_height = (int)mRenderer.mScreenHeight;
                // The sample size is taken against the screen, not hd_pixel: a 3840x2160 file on a
                // 1920x1080 screen gives halves of 1920 and 1080, the loop doubles once to 2 and
                // stops at 960 < 1080, so it decodes at 1920x1080.
                options.inSampleSize = calculateInSampleSize(options, (int)scaleWidth, (int)scaleHeight);
                options.inJustDecodeBounds = false;
    			bmp = BitmapFactory.decodeFile(fileloc.getAbsolutePath(), options);
             			
    		} else {
    			// The bundled drawable is looked up by name; decodeResource without options
    			// returns an immutable bitmap, which the drawing methods copy before using a
    			// Canvas.
    			int backgnd = context.getResources().getIdentifier("drawable/new_actif_icon_2160", null, context.getPackageName());
    			
    			bmp = BitmapFactory.decodeResource(context.getResources(), backgnd);
    			int width = bmp.getWidth(), height = bmp.getHeight();
    			// The same hd_pixel rule as in the file branch, so the renderer sees the same
    			// value whichever source was decoded.
    			if (mRenderer.play_quran_mode() ) 
    				mRenderer.hd_pixel =  1080.0f;
    			else
            		mRenderer.hd_pixel =  mRenderer.mScreenWidth;
    			
    			if (mRenderer.forced_solat)
    				mRenderer.hd_pixel =  1920.0f;
    			
    			if (!mRenderer.reduced_mode && mRenderer.display_content )
    				mRenderer.hd_pixel =  1920.0f;
    			
    			if (!mRenderer.hd_size_small) {
                	mRenderer.set_back_step = 24;
                	if (mRenderer.mScreenWidth > mRenderer.mScreenHeight && (bmp.getWidth() > mRenderer.hd_pixel || mRenderer.forced_solat || (!mRenderer.reduced_mode && mRenderer.display_content )  )) {
                		height = (int)((float)bmp.getHeight() *  mRenderer.hd_pixel / (float)bmp.getWidth());
                    	width = (int) mRenderer.hd_pixel;
                	}
                }
    			
        		mRenderer.set_back_step = 25;
                float scaleWidth = mRenderer.mScreenWidth;
                float scaleHeight = mRenderer.mScreenHeight;
                
                scale_width  = (int)scaleWidth;
                scale_height = (int)scaleHeight;
    		}
    		// A file that exists but cannot be decoded is deleted from storage; bmp stays null, so
    		// the later phases skip all bitmap work.
    		if (bmp == null) {
    			if (fileloc.exists()) {
    				fileloc.delete();
    				Log.d(subtag,"delete :"+fileloc.getAbsolutePath());
    			}
    		} else if (scale_width < bmp.getWidth() ) {
	    		float ratio = (float)bmp.getWidth() / (float)bmp.getHeight();
	    		float vscale_width = (float)scale_width;
	    		scale_height = (int)(float)(vscale_width / ratio);
	    		t+=(" img>reso w:"+scale_width+" h:"+scale_height+" ratio:"+(vscale_width/(float) scale_height));
	    		if (mRenderer.layoutCore.resize_backgnd) {
	    			Bitmap bit = bmp;
	    			bmp = getResizedBitmap2(bmp, scale_width, scale_height);
	    			bit.recycle();
	    		}
			} else if (scale_height < bmp.getHeight()) {
	    		float ratio = (float)bmp.getWidth() / (float)bmp.getHeight();
	    		scale_width = (int)(float)((float) scale_height * ratio);
	    		if (mRenderer.layoutCore.resize_backgnd) {
	    			Bitmap bit = bmp;
	    			bmp = getResizedBitmap2(bmp, scale_width, scale_height);
	    			bit.recycle();
	    		}
			}
    		// Theme images reposition the solat listing and the clock, date and hijri texts
    		// through get_info, after the resets done at the top of init.
    		if (backimg != null) {
    			Log.d(tag, "backimg: exist: idd:"+backimg.idd+" theme_enabled:"+backimg.theme_enabled);
    			if (backimg.images != null ) {
    				Log.d(tag, "backimg: images: exist");
    				get_info(backimg.images);
    			} else 
    				Log.d(tag, "backimg: images:null");
    			
    		} else {
    			Log.d(tag, "backimg:null");
    		}
    		mRenderer.set_back_step = 26;
    		Log.d(tag,t);
		}
		// Set whether or not a reload happened.
		mRenderer.set_back_step = 126;
	}
	/**
	 * Walks the theme image entries and applies each recognized type (solat_listing, digital_clock
	 * or timeType, dateType, hijriType) to the renderer. Values arrive as strings; a non-numeric
	 * one throws NumberFormatException out of this method. In portrait mode the forcing flags are
	 * not set, but coordinates are still written.
	 */
	void get_info(MixedArray array) {
		String value = "";
		for (int i = 0; i < array.size(); i++) {
			if (array.getArray(i).containsKey("type")) {
				String type  = array.getArray(i).getString("type");
				if (type.equals("solat_listing")) {
					if (!mRenderer.potrait_mode)
						mRenderer.solat_listing_forced = true;
					if (array.getArray(i).containsKey("hide_frame")) {
						value = array.getArray(i).getString("hide_frame");
						if (value.equals("1") && !mRenderer.potrait_mode)
							mRenderer.hideSolatTimeFrame();
					}
					float v;
					if (array.getArray(i).containsKey("y")) {
						value = array.getArray(i).getString("y");
						// The stored y is flipped as 1 - y before it becomes the listing's top.
						v = 1.0f - Float.parseFloat(value);
						if (!mRenderer.potrait_mode)
							mRenderer.setSolatTimeTop(v);
					}
					if (array.getArray(i).containsKey("bottom_align")) {
						value = array.getArray(i).getString("bottom_align");
						if (!mRenderer.potrait_mode)
							mRenderer.setSolatTimeBottomAlign(Integer.parseInt(value));
					}
				} else if (type.equals("digital_clock") || type.equals("timeType" ) ) {
					if (!mRenderer.potrait_mode)
						mRenderer.analogClock.digital_clock_forced = true;
					if (array.getArray(i).containsKey("x")) {
						value = array.getArray(i).getString("x");
						mRenderer.analogClock.forced_x = Float.parseFloat(value);
					}
					if (array.getArray(i).containsKey("text_align") ) {
						value = array.getArray(i).getString("text_align");
						mRenderer.analogClock.forced_align_type = 0;
						if (value.equals("center"))
							mRenderer.analogClock.forced_align_type = 1;
						else if (value.equals("right"))
							mRenderer.analogClock.forced_align_type = 2;
					}
					float v;
					// h must be read before y because the y offset uses it; when "h" is absent the
					// previous forced_h is used. With h 0.1 and y 0.2, forced_y is 0.8 + 0.00075 =
					// 0.80075 and forced_h shrinks to 0.0985, centring the 98.5% box inside the
					// original one. The shrink happens only when y is present.
					if (array.getArray(i).containsKey("h") ) {
						value = array.getArray(i).getString("h");
						mRenderer.analogClock.forced_h = Float.parseFloat(value);
					}
					if (array.getArray(i).containsKey("y")) {
						value = array.getArray(i).getString("y");
						v = 1.0f - Float.parseFloat(value) + ((mRenderer.analogClock.forced_h * 0.015f) / 2);
						mRenderer.analogClock.forced_y = v;
						mRenderer.analogClock.forced_h = mRenderer.analogClock.forced_h * 0.985f;
					}
					if (array.getArray(i).containsKey("x")) {
						value = array.getArray(i).getString("x");
						mRenderer.analogClock.forced_x = Float.parseFloat(value);
					}
					if (array.getArray(i).containsKey("w")) {
						value = array.getArray(i).getString("w");
						mRenderer.analogClock.forced_w = Float.parseFloat(value);
					}
					Log.d(tag, "backimg: images: date_w:"+mRenderer.analogClock.forced_date_w);
				} else if (type.equals("dateType")) {
					if (array.getArray(i).containsKey("x")) {
						value = array.getArray(i).getString("x");
						mRenderer.analogClock.forced_date_x = Float.parseFloat(value);
					}
					if (array.getArray(i).containsKey("h") ) {
						value = array.getArray(i).getString("h");
						mRenderer.analogClock.forced_date_h = Float.parseFloat(value);
					}
					float v;
					if (array.getArray(i).containsKey("y")) {
						value = array.getArray(i).getString("y");
						v = 1.0f - Float.parseFloat(value)+ ((mRenderer.analogClock.forced_date_h* 0.015f) / 2);
						mRenderer.analogClock.forced_date_y = v ;
						mRenderer.analogClock.forced_date_h = mRenderer.analogClock.forced_date_h * 0.985f;
					}
					if (array.getArray(i).containsKey("w")) {
						value = array.getArray(i).getString("w");
						mRenderer.analogClock.forced_date_w = Float.parseFloat(value);
					}
					// "center" gives 1, "right" gives 2, and any other value gives 0.
					if (array.getArray(i).containsKey("text_align") ) {
						value = array.getArray(i).getString("text_align");
						mRenderer.analogClock.forced_date_align_type = 0;
						if (value.equals("center"))
							mRenderer.analogClock.forced_date_align_type = 1;
						else if (value.equals("right"))
							mRenderer.analogClock.forced_date_align_type = 2;
					}
				} else if (type.equals("hijriType")) {
					if (array.getArray(i).containsKey("x")) {
						value = array.getArray(i).getString("x");
						mRenderer.analogClock.forced_hijri_x = Float.parseFloat(value);
					}
					if (array.getArray(i).containsKey("h") ) {
						value = array.getArray(i).getString("h");
						mRenderer.analogClock.forced_hijri_h = Float.parseFloat(value);
					}
					float v;
					if (array.getArray(i).containsKey("y")) {
						value = array.getArray(i).getString("y");
						v = 1.0f - Float.parseFloat(value)+ ((mRenderer.analogClock.forced_hijri_h * 0.015f) / 2);
						mRenderer.analogClock.forced_hijri_y = v;
						mRenderer.analogClock.forced_hijri_h = mRenderer.analogClock.forced_hijri_h * 0.985f;
					}
					if (array.getArray(i).containsKey("w")) {
						value = array.getArray(i).getString("w");
						mRenderer.analogClock.forced_hijri_w = Float.parseFloat(value);
					}
					// Here the reset to 0 happens only outside portrait mode, so in portrait mode
					// an unknown value keeps the previous hijri alignment.
					if (array.getArray(i).containsKey("text_align") ) {
						value = array.getArray(i).getString("text_align");
						if (!mRenderer.potrait_mode)
							mRenderer.analogClock.forced_hijri_align_type = 0;
						if (value.equals("center"))
							mRenderer.analogClock.forced_hijri_align_type = 1;
						else if (value.equals("right"))
							mRenderer.analogClock.forced_hijri_align_type = 2;
					}
				}
			}
		}
	}
	/**
	 * Chooses the backgnd_type of the theme slot given by index, advancing the renderer's per-slot
	 * cursor. Slot 0 first prefers enabled entries marked specific 1, rotating through them;
	 * otherwise the cursor is formatted as a two-digit id, and slots at or beyond max_theme get
	 * "01".
	 */
	private String get_theme_id(int index, MixedArray result) {
		String idd = "";
		if (index == 0) {
			JSONArray entry = new JSONArray();
			for (int i = 0; i < result.size(); i++) {
				if (result.getArray(i).containsKey("enable")) {
					if (result.getArray(i).getString("enable").equals("1")) {
						if (result.getArray(i).containsKey("specific")) {
							if (result.getArray(i).getInt("specific") == 1) {
								if (result.getArray(i).containsKey("backgnd_type")) {
									 try {
										JSONObject jso = new JSONObject();
										jso.put("backgnd_type",result.getArray(i).getString("backgnd_type"));
										entry.put(jso);
									 } catch (JSONException e) {
									 }
								}
								
							}
						}
					} 
				}
			}
			// With 3 specific entries and a stored cursor of 3, m wraps to 0, the first entry's
			// type is returned and the cursor is stored as 1. A JSONException falls through to the
			// numeric path below.
			if (entry.length() > 0) {
				try {
					int m = mRenderer.theme_list(index);
					if (m >= entry.length())
						m = 0;
					idd = entry.getJSONObject(m).optString("backgnd_type");
					mRenderer.theme_list(index,m+1);
					Log.d(tag, "get_theme_id: index:"+index+" total:"+entry.length()+" specific:1 "+" idd:"+idd);
					return idd;
				} catch (JSONException e) {
					
				}
			}
		}
		// A cursor of 4 yields "04"; with rotation on it advances to 5, and past max_theme it
		// wraps to 1 rather than 0.
		if (index < mRenderer.max_theme()) {
			int m = mRenderer.theme_list(index);
			idd = String.format("%02d",m);
			
			if (mRenderer.rotating_theme() ) {
				m += 1;
				if (m > mRenderer.max_theme() )
					m = 1;
				mRenderer.theme_list(index,m);
			}
		} else 
			idd = "01";
		Log.d(tag, "get_theme_id:"+idd+" index:"+index);
		return idd;
	}
	/**
	 * Unserializes the PHP-serialized "backgnd_params" list, maps the mode to a theme slot (modes
	 * 5, 402 and 403 share slot 0; unmapped modes use "01"), and returns the first enabled entry
	 * whose backgnd_type equals the chosen id. An empty backgnd_params returns empty params
	 * without touching the theme cursors.
	 */
	private BackimgParams get_theme_file(int mode) {
		BackimgParams b = new BackimgParams();
		String backgnd_params = mRenderer.mOpenHelper.get_meta_data("solat_params", "backgnd_params");
    	String idd = "";
		if (backgnd_params.length() > 0) {
			MixedArray result = Pherialize.unserialize(backgnd_params).toArray();
			switch (mode) {
			case 5:
			case 402:
			case 403:
				idd = get_theme_id(0, result);
				break;
			case 397:
				idd = get_theme_id(1, result);
				break;
			case 398:
				idd = get_theme_id(2, result);
				break;
			case 404:
				idd = get_theme_id(3, result);
				break;
			case 418:
				idd = get_theme_id(4, result);
				break;
			case 407:
				idd = get_theme_id(5, result);
				break;
			default:
				idd="01";
				break;
			}
			String value;
			for (int i = 0; i < result.size(); i++) {
				if (result.getArray(i).containsKey("enable")) {
					value = result.getArray(i).getString("enable");
					if (value.equals("1")) {
						if (result.getArray(i).containsKey("backgnd_type")) {
							value = result.getArray(i).getString("backgnd_type");
							if (value.equals(idd)) {
								if (result.getArray(i).containsKey("fileloc")) {
									value = result.getArray(i).getString("fileloc");
									b.afile = value;
									b.idd = idd;
									File file = BravivexApplication.get_external_path();
									File ff = new File(file,"uploads"+b.afile);
						    		// The file must exist under uploads; otherwise afile is
						    		// cleared and the entry's video, images and positions are
						    		// ignored.
						    		if (!ff.exists()) {
						    			b.afile = "";
						    		} else {
						    			if (result.getArray(i).containsKey("video")) {
						    				MixedArray video = result.getArray(i).getArray("video");
			    							try {
				    							jso_video = new JSONObject();
												String t = tag+": theme-video: idd:"+idd;
												jso_video.put("subtag", t);
												jso_video.put("width", video.getString("width"));
												jso_video.put("height", video.getString("height"));
												jso_video.put("xx", video.getString("xx"));
												jso_video.put("yy", video.getString("yy"));
												jso_video.put("ww", video.getString("ww"));
												jso_video.put("hh", video.getString("hh"));
												jso_video.put("fixed_width", video.getString("fixed_width"));
												jso_video.put("fixed_height", video.getString("fixed_height"));
												jso_video.put("vidwidth", video.getString("vidwidth"));
												jso_video.put("vidheight", video.getString("vidheight"));
												jso_video.put("fileloc", video.getString("fileloc"));
												b.video = jso_video;
												Log.d(tag, "theme-video:"+b.video.toString());
											} catch (JSONException e) {
											}
						    			}
						    			
						    			if (result.getArray(i).containsKey("images")) {
						    				b.images = result.getArray(i).getArray("images");
						    			}
						    			if (mode == 403 || mode == 402) {
							        		theme_enabled = true;
							        		b.theme_enabled = theme_enabled;
							        		
							        		// The clock box width is derived from its height by
							        		// the screen aspect so it is square in pixels: h 0.2
							        		// on 1920x1080 gives w = 1080*0.2/1920 = 0.1125, and x
							        		// = ax - w/2 centres it on ax.
							        		if (result.getArray(i).containsKey("ax") ) {
							    				float h = result.getArray(i).getFloat("ah");
							    				float w = (mRenderer.mScreenHeight *  h)/ mRenderer.mScreenWidth;
							    				float vx = result.getArray(i).getFloat("ax");
							    				float vy = result.getArray(i).getFloat("ay");
							    				
							    				mRenderer.analogClock.cd_w = w;
							    				mRenderer.analogClock.cd_h = h;
							    				mRenderer.analogClock.cd_x = vx - (w / 2);
							    				mRenderer.analogClock.cd_y = vy;
							    				if (!mRenderer.potrait_mode)
							    					mRenderer.analogClock.forced_position = true;
							    				
							        		}
							        		if (result.getArray(i).containsKey("cx")) {
							    				float h = result.getArray(i).getFloat("ch");
							    				float w = (mRenderer.mScreenHeight *  h)/ mRenderer.mScreenWidth;
							        			
							    				float vx = result.getArray(i).getFloat("cx");
							    				float vy = result.getArray(i).getFloat("cy");
							    				mRenderer.countDownEvent.cd_w = w;
							    				mRenderer.countDownEvent.cd_h = h;
							    				mRenderer.countDownEvent.cd_x = vx - (w / 2);
							    				mRenderer.countDownEvent.cd_y = vy;
							    				if (!mRenderer.potrait_mode)
							    					mRenderer.countDownEvent.forced_position = true;
							        		}
						    			}
						    		}
								}
								// The scan stops at the first enabled entry whose type matches,
								// whether or not it had a usable fileloc.
								break;
							}
						}
					}
				} 
           }
		}
		return b;
	}
	
	/**
	 * Returns the input unchanged when the size already matches; otherwise it returns a new
	 * filtered, matrix-scaled bitmap and recycles the input, so callers must not use bm afterwards
	 * in that case.
	 */
	private Bitmap getResizedBitmap2(Bitmap bm,int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    if (newWidth == width && newHeight == height)
	    	return bm;
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(
	    		bm, 0, 0, width, height, matrix, true);
	    if (resizedBitmap != bm)
	    	bm.recycle();
	    return resizedBitmap;
	}
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Stays 1 when the image fits the requested size in both dimensions; otherwise the result
		// is a power of two.
		if (height > reqHeight || width > reqWidth) {
		 final int halfHeight = height / 2;
		 final int halfWidth = width / 2;
		// Calculate the largest inSampleSize value that is a power of 2 and keeps
		 // both height and width larger than the requested height and width.
		 while ((halfHeight / inSampleSize) >= reqHeight &&
		 (halfWidth / inSampleSize) >= reqWidth) {
			 inSampleSize *= 2;
		 }
		}
		return inSampleSize;
	}
	/**
	 * Unserializes the overlay description and, for image entries marked as count (or attach_id
	 * 9345) or clock (or attach_id 9346), stores their rectangle normalized to the design canvas
	 * width and height with y flipped. A design of 1920x1080 with x 960, y 108, w 480, h 270 gives
	 * x 0.5, w 0.25, h 0.25 and y = 1 - (0.1 + 0.25) = 0.65.
	 */
	protected void drawBackground(String str) {
		MixedArray entry = Pherialize.unserialize(str).toArray();
		float width, height;
	    Bitmap bOverlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bOverlay);
        // The overlay starts fully transparent.
        canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		for (int i = 0; i < entry.size(); i++) {
			width = entry.getArray(i).getFloat("width");
			height = entry.getArray(i).getFloat("height");
			entry.getArray(i).getFloat("x");
			entry.getArray(i).getFloat("y");
			entry.getArray(i).getFloat("w");
			entry.getArray(i).getFloat("h");
			
			if (entry.getArray(i).containsKey("type") && entry.getArray(i).getString("type").equals("image") ) {
				boolean is_count = false;
				if (entry.getArray(i).containsKey("overlay_type") )
					is_count = entry.getArray(i).getString("overlay_type").equals("count");
				
				entry.getArray(i).getString("fileloc");
				String attach_id = entry.getArray(i).getString("attach_id");
				
				// image positions mark the count down and clock areas
				if (attach_id.equals("9345") || is_count) {
					mRenderer.countDownEvent.cd_w = entry.getArray(i).getFloat("w") / width;
					mRenderer.countDownEvent.cd_h = entry.getArray(i).getFloat("h") / height;
					mRenderer.countDownEvent.cd_x = entry.getArray(i).getFloat("x") / width;
					mRenderer.countDownEvent.cd_y = 1.0f - (entry.getArray(i).getFloat("y") / height + mRenderer.countDownEvent.cd_h);
					Log.d(tag, "drawBackground: cw_x:"+mRenderer.countDownEvent.cd_x+" cw_y:"+mRenderer.countDownEvent.cd_y+" cw_w:"+mRenderer.countDownEvent.cd_w+" cw_h:"+mRenderer.countDownEvent.cd_h);
					if (!mRenderer.potrait_mode)
						mRenderer.countDownEvent.forced_position = true;
					
				} else {
					boolean is_clock = false;
					if (entry.getArray(i).containsKey("overlay_type") ) 
						is_clock = entry.getArray(i).getString("overlay_type").equals("clock");
					
					if (attach_id.equals("9346") || is_clock) {
						mRenderer.analogClock.cd_w = entry.getArray(i).getFloat("w") / width;
						mRenderer.analogClock.cd_h = entry.getArray(i).getFloat("h") / height;
						mRenderer.analogClock.cd_x = entry.getArray(i).getFloat("x") / width;
						mRenderer.analogClock.cd_y = 1.0f - (entry.getArray(i).getFloat("y") / height + mRenderer.analogClock.cd_h);
						Log.d(tag, "drawBackground: ac_x:"+mRenderer.analogClock.cd_x+" ac_y:"+mRenderer.analogClock.cd_y+" ac_w:"+mRenderer.analogClock.cd_w+" ac_h:"+mRenderer.analogClock.cd_h);
						if (!mRenderer.potrait_mode)
							mRenderer.analogClock.forced_position = true;
						// Clock entries may carry their own images list, which repositions texts
						// the same way as theme images.
						if (entry.getArray(i).containsKey("images")) {
				    		MixedArray jimages = entry.getArray(i).getArray("images");
				    		get_info(jimages);
				    		Log.d(tag, "drawBackground: contain images:"+jimages.toString());
				    	}
					}
				}
        	}
		}
		// A Canvas needs a mutable bitmap, so an immutable bmp is replaced by a mutable ARGB_8888
		// copy and the original recycled.
		if (!bmp.isMutable()) {
			Bitmap b = bmp.copy(Bitmap.Config.ARGB_8888, true);
			bmp.recycle();
			bmp = b;
		}
		
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(bOverlay, 0, 0, null);
		bOverlay.recycle();
	}
	/**
	 * Looks up the current surah in the Quran database's sura_list (suraID is 1-based), lays its
	 * Arabic name out centred in a box half the bitmap wide, and draws it bottom-centred on bmp.
	 * Bad JSON or an out-of-range surah id throws JSONException, which ends drawing silently.
	 */
	protected void drawQuranSurah() {
		String str = BravivexApplication.getQuranDB(mRenderer.mContext).get_meta_data("quranic", "sura_list");
        if (str.length() > 0) {
            try {
                mRenderer.sura_list = new JSONArray(str);
                JSONObject sura = mRenderer.sura_list.getJSONObject(mRenderer.quranPluginsuraID()-1);
                // For a 1920-wide bitmap the text box is 960 wide (952 after the margin) and at
                // most 480 tall.
                int h = bmp.getWidth()/2;
                int TOTAL_HEIGHT_AVAIL = h/2;
                Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/UthmanicHafs1.otf");
				TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
				textPaint.setTypeface(typeface);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(72);
				textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				TextPaint textPaint2 = new TextPaint( Paint.ANTI_ALIAS_FLAG );
				textPaint2.setColor(Color.WHITE);
				textPaint2.setTextSize(32);
				textPaint2.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
				int TEXT_SIZE = 32;
				String arabic_text = sura.optString("arabic_text");
				StaticLayout textLayout = new StaticLayout(arabic_text, textPaint,
						h - 8, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
				int height = textLayout.getHeight();
				// shrink the text until it fits the available height
				while (height > TOTAL_HEIGHT_AVAIL) {

					TEXT_SIZE--;

					textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
					textPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
					textPaint.setColor(Color.WHITE);
					textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
					textPaint.setTextSize(TEXT_SIZE);
					textLayout = new StaticLayout(arabic_text, textPaint,
							h - 8, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
					height = textLayout.getHeight();
				}
				height +=4;
				
	    	    // The text bitmap is 4 pixels taller than the layout to fit the 2-pixel padding on
	    	    // each side.
	    	    Bitmap overlay = Bitmap.createBitmap(h, height, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(overlay);
				canvas.save();
				int padding = 2;
				canvas.translate(padding,padding);
				textLayout.draw(canvas);
				canvas.restore();
				
				
				// the bundled default background decodes immutable, as in drawBackground
				if (!bmp.isMutable()) {
					Bitmap b = bmp.copy(Bitmap.Config.ARGB_8888, true);
					bmp.recycle();
					bmp = b;
				}
				canvas = new Canvas(bmp);
                // On a 1920x1080 bitmap with a 104-pixel text band, the band is drawn at x 480 and
                // y 976, flush with the bottom edge.
                float x = (bmp.getWidth()) / 2.0f;
                float y_text = bmp.getHeight() - height;
                canvas.drawBitmap(overlay,
                		x - (overlay.getWidth() / 2.0f),
                		y_text,
                		null);
				overlay.recycle();
            } catch (JSONException e) {
            }
        }
	}
	/**
	 * Runs on the AsyncTask worker thread and only draws onto bmp; a null bmp passes through
	 * untouched.
	 */
	@Override
	protected Bitmap doInBackground(Void... arg0) {
		mRenderer.set_back_step = 127;
		if (bmp != null) {
			// The forced positions are cleared before drawBackground so that only positions
			// defined by this background's overlays survive; a theme from get_theme_file keeps its
			// own.
			if (!theme_enabled) {
				mRenderer.countDownEvent.forced_position = false;
				mRenderer.analogClock.forced_position = false;
			}
			mRenderer.set_back_step = 128;
			if (solat_params.length() > 0) {
				drawBackground(solat_params);
			}
			mRenderer.set_back_step = 129;
			if (mRenderer.play_quran_mode())
				drawQuranSurah();
		}
		mRenderer.set_back_step = 30;
		return bmp;
	}
	
	/**
	 * Stretches src to exactly des_w by des_h into a new ARGB_8888 bitmap with filtering; both
	 * axes scale independently, so the aspect ratio is not kept.
	 */
	Bitmap scaleBitmap(Bitmap src, int des_w, int des_h ) {
		float width, height;
		width=(float)(src.getWidth());
		height=(float)(src.getHeight());

		float scaleWidth = 0, scaleHeight = 0;
		Bitmap dest = null;
		scaleWidth = ((float) des_w) / width;
		scaleHeight = ((float) des_h) / height;
		//topy indicate translation in y-axis.
			float topy = (float)((des_h-(height*scaleHeight))/2);
		dest = Bitmap.createBitmap(des_w, des_h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, topy);
		matrix.preScale(scaleWidth,scaleHeight);
		Paint zPaint = new Paint();
		zPaint.setFilterBitmap(true);
		zPaint.setAntiAlias(true);
		canvas.drawBitmap(src,matrix,zPaint);
		
		return dest;
	}

	/**
	 * Runs on the main thread after doInBackground. It derives the part of bmp (x, y, width,
	 * height in bitmap pixels) to show for the screen aspect, passes it to the layout plugin, and
	 * queues the texture. The mode switch at the end runs even when bmp is null.
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		mRenderer.set_back_step = 131;
		
		if (bmp != null) {
			float vx = 0, vy = 0, HW = 0, vw = bmp.getWidth(), vh = bmp.getHeight();
			float ww = vw, hh = vh;
			mRenderer.layoutCore.backgnd_w = vw;
			mRenderer.layoutCore.backgnd_h = vh;
			mRenderer.layoutCore.backgnd_x = 0;
			mRenderer.layoutCore.backgnd_y = 0;
			// In landscape, the default branch crops to the screen ratio: 2560x1080 on 16:9 gives
			// a width of 1920 and x 320, while 1440x1080 gives a height of 810 and y 135.
			// top_left_zero_offset keeps the offset at 0, and stretchBackgnd uses the whole image.
			if (mRenderer.mScreenWidth >= mRenderer.mScreenHeight) {
				
				HW = (mRenderer.mScreenWidth / mRenderer.mScreenHeight);
				float img_ratio = vw/vh;
				// With zoomInToAspectRatio the two ratio cases swap formulas compared with the
				// default branch, keeping the image's height when it is narrower and its width
				// when it is wider.
				if (mRenderer.layoutCore.zoomInToAspectRatio) {
					if (img_ratio < HW) {
						ww = bmp.getHeight() * HW;
						hh = (bmp.getHeight());
						
						if (!mRenderer.layoutCore.top_left_zero_offset ){
							vx = (bmp.getWidth() - (ww))/2;
						}
					} else {

						ww = (bmp.getWidth());
						hh = (bmp.getWidth()) / HW;
						if (mRenderer.layoutCore.top_left_zero_offset ){
						} else {

							vy = (bmp.getHeight() - (hh))/2;
						}
					}
				} else if (mRenderer.layoutCore.stretchBackgnd) {
					// the whole image is used
				}	else if (!(img_ratio < HW)) {
					ww = bmp.getHeight() * HW;
					hh = (bmp.getHeight());
					
					if (!mRenderer.layoutCore.top_left_zero_offset ){
						vx = (bmp.getWidth() - (ww))/2;
					}
					
				} else {

					ww = (bmp.getWidth());
					hh = (bmp.getWidth()) / HW;
					if (mRenderer.layoutCore.top_left_zero_offset ){
					} else {

						vy = (bmp.getHeight() - (hh))/2;
					}

				}

				Log.d(tag, "aspect-ratio:"+img_ratio+" ratio:"+HW+" x:"+vx+" y:"+vy+" w:"+ww+" h:"+hh+" ratio:"+(ww/hh));
				// The crop width, height, x and y go to the layout plugin under keys 22, 23, 20
				// and 21.
				mRenderer.layoutPlugin(22, ww);
				mRenderer.layoutPlugin(23, hh);
				mRenderer.layoutPlugin(20, vx);
				mRenderer.layoutPlugin(21, vy);
			} else if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) {
				// In portrait, the full height is kept and a screen-ratio strip is centred
				// horizontally.
				HW = mRenderer.mScreenWidth / mRenderer.mScreenHeight;
				ww = HW*vh;
				hh = (vh);
				vx = (bmp.getWidth() - (ww))/2;
				mRenderer.layoutPlugin(22, ww);
				mRenderer.layoutPlugin(23, hh);
				mRenderer.layoutPlugin(20, vx);
				mRenderer.layoutPlugin(21, 0);
			}
		
			// The bitmap is queued under the mutex as "backgnd_seed", the same name init checks in
			// texture_list, so the next construction sees a background as present. It is drawn
			// behind other content at z order -4 and starts invisible.
			BitmapTexture bmapTex = new BitmapTexture(null, "");
			bmapTex.bmp = bmp;
			bmapTex.reinit = false;
			bmapTex.s_x = vx;
			bmapTex.s_y = vy;
			bmapTex.s_w = ww;
			bmapTex.s_h = hh;
			bmapTex.x = 0;
			bmapTex.y = 0;
			bmapTex.w = 1;
			bmapTex.h = 1;
			bmapTex.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
			bmapTex.mode = 5;
			bmapTex.texture_index = 0;
			bmapTex.resource_file = false;
			bmapTex.filename = "backgnd";
			mRenderer._mutex.lock();
			bmapTex.ServiceID = "backgnd_seed";
			bmapTex.z_order = -4;
			bmapTex.visible = false;
			bmapTex.texture_index = 1;
			
			mRenderer.bitmap_list.add(bmapTex);
			mRenderer._mutex.unlock();
			mRenderer.set_back_step = 32;
			// Mode 407 is skipped here because its banner branch below calls __set_background
			// itself with the design flags.
			if (mode != 407)
				mRenderer.layoutCore.__set_background(tag+": "+subtag, mode, false, content_hide, true);
			
			mRenderer.set_back_step = 33;
			
			if (overlay_bmp == null) {
				Log.d(tag, "overlay_bmp:null mode:"+mode);
			}
			if (backimg!=null) {
				// The theme video for modes 402 and 403 is posted only after the background
				// texture has been queued.
				if ( (mode == 403 || mode == 402) && backimg.video!=null) {
					mRenderer.PostMessage(423, backimg.video);
				}
			}
		}
		String t = "pExe:";
		mRenderer.set_back_step = 34;
		switch (mode) {
    	case 0:
    	case 401:
    		mRenderer.scrollCore.get_random_scroll_text(true);
    		break;
    	// A banner's duration gets 3 extra seconds and 1 more with a design, so 10 becomes 13 or
    	// 14, while banner_duration_max keeps the raw 10. A design also shows content. A bad
    	// "design" or "details" JSON skips the banner silently.
    	case 407: {
    		if (jso_bannner != null ) {
        		mRenderer.set_back_step = 40;
            	boolean overlay_enabled = jso_bannner.optBoolean("overlay_enabled");
            	boolean vertical = jso_bannner.optBoolean("rect",false);
            	double ratio = jso_bannner.optDouble("aspect_ratio", 1.77778);
            	try {
            		JSONObject p = null;
            		if(jso_bannner.has("design")) {
            			p = jso_bannner.getJSONObject("design");
            		}
            		JSONObject jso_file = null;
            		String note = "";
            		
					if (overlay_enabled ) {
	            		note = jso_bannner.optString("overlay");
                		jso_file = new JSONObject(jso_bannner.optString("details"));
					}
                		
        			int duration = jso_bannner.optInt("duration");
        			duration+=3;
            		mRenderer.bannerCore.banner_duration_max = (float)jso_bannner.optDouble("duration");
                			                		
        			boolean has_design;
        			boolean return_immediately;
        			boolean no_design;
        			if (p != null ) {
        				Log.d(tag, subtag+": design !=: null mode:"+mode);
        				content_hide = false;
        				duration += 1;
        				has_design = true;
        				return_immediately = false;
        				no_design = false;
        			} else {
        				has_design = false;
        				return_immediately = true;
        				no_design = true;
        			}
        			// The background is only set when the background video view is not playing.
        			if (!mRenderer.backgndvideoView.isPlaying()) {
        				mRenderer.layoutCore.__set_background(tag+": "+subtag, mode, has_design, content_hide, return_immediately, no_design);
        			}
	        		SetBannerTask task = new SetBannerTask(tag+": "+subtag, mRenderer,jso_bannner.optString("file"),note,jso_file, duration, p, 407,vertical,(float)ratio);
        			task.execute();
        		} catch (JSONException e) {
        			
        		} 
            }
    		
    		mRenderer.set_back_step = 60;
    		}
    		break;
    	// Every path refreshes the scroll text exactly once. Live input without video_as_live
    	// queries with 136, and only while sp_array is null; the other paths query with 125.
    	case 402:
    		boolean sleep;
    		if (!mRenderer.live_input ) {
				mRenderer.contentCore.queryContent(t, 125);
				sleep = true;
			} else if (!mRenderer.video_as_live) {
				if (mRenderer.specialistCore.sp_array == null)
					mRenderer.contentCore.queryContent(t, 136);
				mRenderer.scrollCore.get_random_scroll_text(true);
				sleep = false;
			} else {
				mRenderer.contentCore.queryContent(t, 125);
				sleep = true;
			}
    		mRenderer.set_back_step = 100;
    		if (sleep)
    			mRenderer.scrollCore.get_random_scroll_text(true);
    		
    		break;
    	// Content is queried unless disabled, using 125 only for live input shown as video and 126
    	// otherwise; the scroll text is refreshed either way.
    	case 403:
    		if (!mRenderer.disable_content) {
    			if (!mRenderer.live_input ) {
    				t+=" disable_content:false !live_input: mode:"+mode;
    				mRenderer.contentCore.queryContent(t, 126);
    			} else  {
    				if (mRenderer.video_as_live) {
    				    t+=" disable_content:false video_as_live: mode+"+mode;
                		mRenderer.contentCore.queryContent(t, 125);
                	}
    				else {
    					t+=" disable_content:false mode:"+mode;
    					mRenderer.contentCore.queryContent(t, 126);
    				}
    			} 
    			
    		} 
			
			mRenderer.scrollCore.get_random_scroll_text(true);
    		break;
    	case 398:
    	case 399:
    		if (!mRenderer.global_time) {
    			mRenderer.clear_texture();
    			mRenderer.scrollCore.get_random_scroll_text(true);
    		}
    		break;
		}
		mRenderer.set_back_step = 200;
		// The in-progress flag is cleared here at the very end of the task, whichever mode ran and
		// whether or not a bitmap was produced.
		mRenderer.layoutCore.setting_back_in_progress = false;
		Log.d(tag, t+" screenmode:"+mRenderer.video_full_screen_mode+" mode:"+mode +" setting_back_in_progress:"+mRenderer.layoutCore.setting_back_in_progress);
	}

}
