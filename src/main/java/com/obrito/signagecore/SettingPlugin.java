/*
 * Reads the venue's display configuration and writes it into the shared GLSignageEx renderer and
 * its plugins. Input comes from a JSON venue profile, from PHP-serialized setting records
 * unserialized with Pherialize, and from JSON delivered in an Intent. pre_init applies the stored
 * profile and live options; do_init posts the scroll text and message 408 and sets init_done;
 * reconfigure applies a fresh profile, and takes a few layout fields only while init_done is still
 * false. Both profile paths call set_configure, which replays each per-venue record stored in
 * mOpenHelper through its setter, and when the venue has no record it uses the one stored under an
 * empty id and copies it to the venue. The setters write flags and 0..1 RGBA float colours into
 * renderer fields, and with update true most of them also save the raw string and then rebuild
 * locations, send a service message or query content.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.obrito.signagelib.GenerateTexture;
import com.obrito.signagelib.PlayQuran;
import com.selnolia.test.hdmi.SelnoliaHdmiDisPlay;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no configuration of its own beyond the orientation controls and the two live links. Every
 * other setting it parses is written into mRenderer or one of its plugins, so callers read the
 * results there and not from this object.
 */
public class SettingPlugin {

	/**
	 * Renderer that receives every parsed setting. It also supplies mOpenHelper for stored
	 * metadata, the message handler, the service messenger and the _mutex lock used around shared
	 * arrays.
	 */
	public GLSignageEx mRenderer;
	
	final 	String tag = "settingPlugin";
	/**
	 * When true, set_configure forces potrait_mode on whatever the profile says. It is false from
	 * construction and nothing in this class sets it.
	 */
	public boolean 	override_potrait_mode;
	/**
	 * Written by set_option_setting: false only for the string "0", true for any other value or a
	 * missing key. While true, set_configure asks mActivity for portrait or landscape to match
	 * potrait_mode.
	 */
	public boolean 	set_screen_orientation;
	/**
	 * Primary live stream address, copied from the option_setting array by pre_init and
	 * set_option_setting. It stays empty until one of them finds the key.
	 */
	public String live_link = "";
	/**
	 * Second live stream address, filled the same way and at the same points as live_link.
	 */
	public String live_link2 = "";
	/**
	 * Left null by the constructor. set_configure dereferences it when set_screen_orientation is
	 * true, and set_option_setting does so both when starting a stream and in its non-live
	 * teardown branch, so it has to be assigned before either runs.
	 */
	public SignageCoreActivity mActivity;
	
	/**
	 * Starts with both orientation controls off and no activity. No setting is read until
	 * pre_init, do_init or reconfigure is called.
	 */
	public SettingPlugin(GLSignageEx mRenderer){
		this.mRenderer = mRenderer;
		
		override_potrait_mode = false;
		set_screen_orientation = false;
		
		mActivity = null;
	}
	/**
	 * Posts any scroll_text from the stored venue profile, then marks the renderer initialised and
	 * sends message 408. A missing or malformed profile only skips the scroll text; init_done and
	 * message 408 still follow.
	 */
	public void do_init(){

		String meta_value;
    	
		// The profile is a JSON object string stored under venue/profile. An empty value skips
		// straight to the init step below.
		meta_value = mRenderer.mOpenHelper.get_meta_data("venue","profile");

    	if (meta_value.length() > 0){
    		try {
				JSONObject obj = new JSONObject(meta_value);
				
				if(obj.has("scroll_text")){
					// The scroll text is wrapped as a JSON object under the key mesg in a Message
					// with what 409; reconfigure passes the same object shape with code 409 to
					// PostMessage.
					JSONObject jobj = new JSONObject();
					jobj.put("mesg", obj.optString("scroll_text"));
					Message mess = new Message();
					mess.what = 409;
					mess.obj = jobj;
					
					mRenderer.mMsgHandler.sendMessage(mess);
		    		
		    	}
				
			} catch (JSONException e) {
			}
    	}
    	boolean reset_count_down = mRenderer.is_activate;
    	// init_done is set before message 408 is queued, so the handler already sees an
    	// initialised renderer. reconfigure checks this flag to stop overwriting disable_content,
    	// top_align and allow_backgnd_video after start-up.
    	mRenderer.init_done = true;
 		Message msg = new Message();
		msg.what = 408;
		mRenderer.mMsgHandler.sendMessage(msg);

	}

	/**
	 * Applies the stored configuration at start-up: the voice flag, the JSON venue profile and the
	 * PHP-serialized option_setting record for this venue. A JSONException ends the profile block
	 * silently and keeps the fields already written; an UnserializeException in the option block
	 * is only logged.
	 */
	public void pre_init(){
		String meta_value;
		
		meta_value = mRenderer.mOpenHelper.get_meta_data("voice_init","voice_init");
    	// Only the exact string "1" turns the initial voice on; an empty or any other value turns
    	// it off.
    	if (meta_value.equals("1")){
    		mRenderer.queueDisplayPlugin.initial_voice = true;
    	}else {
    		mRenderer.queueDisplayPlugin.initial_voice = false;
    	}
    	
		meta_value = mRenderer.mOpenHelper.get_meta_data("venue","profile");

    	if (meta_value.length() > 0){
    		try {
				JSONObject obj = new JSONObject(meta_value);
				
				// optString returns an empty string when name is missing, so a profile without a
				// name clears venue_name instead of keeping the old one.
				mRenderer.venue_name = obj.optString("name");
				
				// solat_time_pause is false unless the profile holds exactly 1; an absent key also
				// clears it.
				if(obj.has("solat_time_pause")){
		    		if (obj.optInt("solat_time_pause") == 1){
		    			mRenderer.solat_time_pause = true;
		    		}else mRenderer.solat_time_pause = false;
		    	}else  mRenderer.solat_time_pause = false;
				// A paused solat time needs the listing, so the listing is forced on whenever
				// pause is on. set_configure repeats this rule after it reads solat_time_listing
				// itself.
				if(!mRenderer.solatTimePlugin.solat_time_listing && mRenderer.solat_time_pause)
					mRenderer.solatTimePlugin.solat_time_listing = true;
				
				boolean reset_count_down = mRenderer.is_activate;
		    	// Remembers the profile's pause value so the queue display branch below can
		    	// restore it after clearing solat_time_pause.
		    	mRenderer.last_solat_time_pause = mRenderer.solat_time_pause;
				
		    	// Colours are strings accepted by Color.parseColor. Each channel is scaled to 0..1
		    	// by dividing by 255f; for example "#FF8000" gives {1.0, 0.502, 0.0, 1.0}. An
		    	// unparsable string throws IllegalArgumentException, which is swallowed, so the
		    	// previous colour array stays.
		    	if (obj.has("theme_color")){
	    			try{
		    			int color = Color.parseColor(obj.optString("theme_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
	 
		    			Log.d("settingPlugin", "theme_color: set1:"+obj.optString("theme_color"));
		    			
		    			mRenderer.top_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	// Same conversion for the queue unit colour; a bad string leaves the existing
		    	// array untouched.
		    	if (obj.has("theme_color_qunit")){
	    			try{
		    			int color = Color.parseColor(obj.optString("theme_color_qunit"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.theme_color_qunit = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	if (obj.has("theme_color_subqunit")){
	    			try{
		    			int color = Color.parseColor(obj.optString("theme_color_subqunit"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.theme_color_subqunit = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	if (obj.has("qtime_lapse_backgnd_color")){
	    			try{
		    			int color = Color.parseColor(obj.optString("qtime_lapse_backgnd_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.queueDisplayPlugin.qtime_lapse_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	// The profile's count-down colour can be replaced right after. set_configure,
		    	// called further down, replays the count_down_setting record, and a
		    	// count_down_color key in that record overwrites this array.
		    	if (obj.has("count_down_color")){
	    			try{
		    			int color = Color.parseColor(obj.optString("count_down_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.countDownEvent.count_down_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	if (obj.has("doctor_list_backgnd_color")){
	    			try{
		    			int color = Color.parseColor(obj.optString("doctor_list_backgnd_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.doctor_list_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	
		    	if (obj.has("scroll_text_color")){
	    			try{
		    			int color = Color.parseColor(obj.optString("scroll_text_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.scroll_text_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
		    	}
		    	
		    	// A missing allow_backgnd_video keeps the current value, unlike several keys below
		    	// that fall back to false when absent.
		    	if(obj.has("allow_backgnd_video")){
		    		if (obj.optInt("allow_backgnd_video") == 1){
		    			mRenderer.allow_backgnd_video = true;
		    		}else mRenderer.allow_backgnd_video = false;
		    	}
		    	
		    	// doctor_listing also keeps its current value when the key is missing.
		    	if(obj.has("doctor_listing")){
		    		if (obj.optInt("doctor_listing") == 1){
		    			mRenderer.specialistPlugin.doctor_listing = true;
		    		}else mRenderer.specialistPlugin.doctor_listing = false;
		    	}
		    	
		    	if(obj.has("round_rect_unit")){
		    		if (obj.optInt("round_rect_unit") == 1){
		    			mRenderer.round_rect_unit = true;
		    		}else mRenderer.round_rect_unit = false;
		    	}
		    	
		    	// Called midway: it replays the venue's stored setting records and sets
		    	// printer_display_mode and potrait_mode from this profile. The printer block at
		    	// the end of this try re-reads those, so their final values are decided there.
		    	set_configure(obj);
		    	if(obj.has("small_analog_clock")){
		    		if (obj.optInt("small_analog_clock") == 1){
		    			mRenderer.small_analog_clock = true;
		    		}else mRenderer.small_analog_clock = false;
		    	}else mRenderer.small_analog_clock = false;
		    	
		    	if(obj.has("display_hijri_date")){
		    		if (obj.optInt("display_hijri_date") == 1){
		    			mRenderer.display_hijri_date = true;
		    		}else mRenderer.display_hijri_date = false;
		    	}else mRenderer.display_hijri_date = false;
		    	
		    	if(obj.has("right_align")){
		    		if (obj.optInt("right_align") == 1){
		    			mRenderer.right_align = true;
		    		}else mRenderer.right_align = false;
		    		
		    		mRenderer.change_enabled = true;
		    	}else mRenderer.right_align = false;
		    	
		    	// change_enabled ends true on this path whether or not right_align was present.
		    	mRenderer.change_enabled = true;
		    	// This first read of disable_content feeds the horizontal_align and
		    	// enlarge_calling_queue checks below. The value is read again after the printer
		    	// block.
		    	if(obj.has("disable_content")){
		    		if (obj.optInt("disable_content") == 1){
		    			mRenderer.disable_content = true;
		    		}else mRenderer.disable_content = false;
		    	}
		    	else mRenderer.disable_content = false;
		    	
		    	// horizontal_align equal to 1 turns content back on and reads top_align. top_align
		    	// keeps its value when horizontal_align is not 1 or when top_align is absent.
		    	if(obj.has("horizontal_align")){
		    		if (obj.optInt("horizontal_align") == 1){
		    			mRenderer.horizontal_align = true;
		    			
		    			mRenderer.disable_content = false;

		    			if(obj.has("top_align")){
		    		    	if (obj.optInt("top_align") == 1)
		    		    		mRenderer.top_align = true;
		    		    	else mRenderer.top_align = false;
		    		    	
		    		   }
		    		}else mRenderer.horizontal_align = false;
		    		
		    		mRenderer.change_enabled = true;
		    	}else mRenderer.horizontal_align = false;
		    	
		    	// With value 1, enlarge is only set while content is enabled, and if content is
		    	// disabled the previous enlarge value stays. A value of 0 or a missing key clears
		    	// it.
		    	if(obj.has("enlarge_calling_queue")){
		    		if (obj.optInt("enlarge_calling_queue") == 1){
		    			if(mRenderer.disable_content == false)
		    				mRenderer.enlarge_calling_queue = true;
		    		}else mRenderer.enlarge_calling_queue = false;
		    	}else mRenderer.enlarge_calling_queue = false;
		    	
		    	// next_solat_display decides the count-down, but a paused solat time forces it on.
		    	// If the key is absent, count_down_enable keeps its value even when pause is on.
		    	if(obj.has("next_solat_display")){
		    		if (obj.optInt("next_solat_display") == 1){
		    			mRenderer.count_down_enable = true;
		    		}else mRenderer.count_down_enable = false;
		    		
		    		if(mRenderer.solat_time_pause) mRenderer.count_down_enable = true;
		    		
		    	}
		    	
		    	if(obj.has("display_time_lapse")){
		    		if (obj.optInt("display_time_lapse") == 1){
		    			mRenderer.queueDisplayPlugin.display_time_lapse = true;
		    		}else mRenderer.queueDisplayPlugin.display_time_lapse = false;
		    	}
		    	else mRenderer.queueDisplayPlugin.display_time_lapse = false;
		    	
		    	// Queue display needs both queue_display_mode and queue_sys_enabled equal to 1.
		    	// When active, it enters permanent reduced mode and parks pause in
		    	// last_solat_time_pause while clearing it; otherwise pause is restored from that
		    	// saved value. Example: pause 1 with both queue keys 1 ends with solat_time_pause
		    	// false and last_solat_time_pause true. If the key is absent, only
		    	// queue_display_mode is cleared.
		    	if(obj.has("queue_display_mode")){
		    		if (obj.optInt("queue_display_mode") == 1){
		    			if(obj.has("queue_sys_enabled") && obj.optInt("queue_sys_enabled") == 1)
		    				mRenderer.queue_display_mode = true;
		    			else mRenderer.queue_display_mode = false;
		    		
		    			if(mRenderer.queue_display_mode) {
				    		mRenderer.reduced_mode = true;
				    		
			    	    	mRenderer.last_solat_time_pause = mRenderer.solat_time_pause;
				    		mRenderer.solat_time_pause = false;
				    		mRenderer.always_reduced_mode = true;
		    			}else  {
				    		 mRenderer.solat_time_pause = mRenderer.last_solat_time_pause;
		    				
				    		 mRenderer.always_reduced_mode = false;
		    			}
		    			
		    		}else {
		    			
		    			 mRenderer.solat_time_pause = mRenderer.last_solat_time_pause;
		    			 mRenderer.queue_display_mode = false;
				    	 mRenderer.always_reduced_mode = false;
		    			
		    		}
		    	}
		    	
		    	else 
		    		mRenderer.queue_display_mode = false;
		    	
		    	// printer_display_mode is read again after set_configure. With printer mode off,
		    	// potrait_mode is cleared, so portrait ends false here whatever set_configure
		    	// chose.
		    	if(obj.has("printer_display_mode")){
		    		if (obj.optInt("printer_display_mode") == 1){
		    			mRenderer.printer_display_mode = true;
		    		}else mRenderer.printer_display_mode = false;
		    	}
		    	else mRenderer.printer_display_mode = false;
		    	if(mRenderer.printer_display_mode == false)
			    	 mRenderer.potrait_mode = false;
		    	
		    	// The final disable_content comes straight from the profile again, replacing the
		    	// value that horizontal_align cleared above. The enlarge check has already used
		    	// the cleared value.
		    	if(obj.has("disable_content")){
		    		if (obj.optInt("disable_content") == 1){
		    			mRenderer.disable_content = true;
		    		}else mRenderer.disable_content = false;
		    	}
		    	else mRenderer.disable_content = false;
		    	
			} catch (JSONException e) {
			}
    	}

    	// Option settings are a PHP-serialized array stored per venue id, and null skips the
    	// block. Only the live video keys are applied here; set_configure's call to
    	// set_option_setting already handled the full array.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "option_setting");
    	
    	if(meta_value != null){
    		Log.d(tag,"option_setting: length:"+meta_value.length());
    		if (meta_value.length() > 0){
    			try {
					MixedArray array = Pherialize.unserialize(meta_value).toArray();
					if(array.containsKey("stream_enable")){
						// Option values are compared as strings, so only "1" enables a flag, and
						// any other present value disables it.
						if (array.getString("stream_enable").equals("1")){
			    			mRenderer.stream_enable = true;
			    		}else mRenderer.stream_enable = false;
						
					}
    				
					if(array.containsKey("video_as_live")){
						if (array.getString("video_as_live").equals("1")){
			    			mRenderer.video_as_live = true;
			    		}else mRenderer.video_as_live = false;
						
					}
					
					if(array.containsKey("disable_video_content")){
						if (array.getString("disable_video_content").equals("1")){
			    			mRenderer.disable_video_content = true;
			    		}else mRenderer.disable_video_content = false;
						
					}
					
					// Live links are copied as given, including empty strings, and only when their
					// key is present.
					if(array.containsKey("live_link")){
						
						live_link = array.getString("live_link");
			    		
			    	}
					
					if(array.containsKey("live_link2")){
						
						live_link2 = array.getString("live_link2");
			    		
			    	}
					
					if(array.containsKey("hdmi_input")){
						if (array.getString("hdmi_input").equals("1")){
			    			mRenderer.live_input = true;
			    		}else mRenderer.live_input = false;
					}
					// Here HDMI input takes precedence over video_as_live, and video_as_live in
					// turn clears streaming and HDMI. set_option_setting applies video_as_live
					// last, so there it wins over HDMI.
					if(mRenderer.live_input) mRenderer.video_as_live = false;
					if(mRenderer.video_as_live) {
						mRenderer.stream_enable = false;
						mRenderer.live_input = false;
						
					}
				} catch (UnserializeException e) {
	    			Log.d(tag,"option_setting: "+e.getMessage());
				}
    			
    		}
    	}
		
	}
    
	/**
	 * Applies a PHP-serialized clock record to the renderer and analogClock, with 1 meaning on for
	 * each flag. Absent keys keep their current value, except digital_mode (true), tawaf_direction
	 * (false) and clock_visible (true). An empty string does nothing. Only NullPointerException is
	 * caught, so an UnserializeException from a malformed string reaches the caller.
	 */
	public void set_clock_setting(String meta_value, boolean update){

    	if (meta_value.length() > 0){
    		try {
				Log.d(tag,meta_value);
				MixedArray array = Pherialize.unserialize(meta_value).toArray();
				if(array != null){
				if(array.containsKey("digital_mode")){
					if (array.getInt("digital_mode") == 1){
						mRenderer.digital_mode = true;
					}else mRenderer.digital_mode = false;
					
					Log.d(tag,"digital_mode:"+mRenderer.digital_mode);
				 }else { 
					 // A clock record without digital_mode switches the renderer to digital mode.
					 mRenderer.digital_mode = true;
				 }
				if(array.containsKey("clear_def_theme")){
					if (array.getInt("clear_def_theme") == 1){
						mRenderer.clear_def_theme = true;
					}else mRenderer.clear_def_theme = false;
					
					Log.d(tag,"digital_mode:"+mRenderer.clear_def_theme);
				 }
				if(array.containsKey("reverse_direction")){
					if (array.getInt("reverse_direction") == 1){
						mRenderer.analogClock.reverse_direction = true;
					}else mRenderer.analogClock.reverse_direction = false;
					
					Log.d(tag,"reverse_direction:"+mRenderer.analogClock.reverse_direction);
				 }
				
				// tawaf_direction is reset to false when the key is missing, unlike
				// reverse_direction above, which keeps its value.
				if(array.containsKey("tawaf_direction")){
					if (array.getInt("tawaf_direction") == 1){
						mRenderer.analogClock.tawaf_direction = true;
					}else mRenderer.analogClock.tawaf_direction = false;
					
					Log.d(tag,"tawaf_direction:"+mRenderer.analogClock.tawaf_direction);
				 }
				else mRenderer.analogClock.tawaf_direction = false;
				
				// A record without clock_visible shows the clock.
				if(array.containsKey("clock_visible")){
					if (array.getInt("clock_visible") == 1){
						mRenderer.clock_visible = true;
					}else mRenderer.clock_visible = false;
					
					Log.d(tag,"clock_visible:"+mRenderer.clock_visible);
				 }
				else mRenderer.clock_visible = true;
				
				if(array.containsKey("clock_square_backgnd")){
					if (array.getInt("clock_square_backgnd") == 1){
						mRenderer.analogClock.clock_square_backgnd = true;
					}else mRenderer.analogClock.clock_square_backgnd = false;
					
					Log.d(tag,"clock_square_backgnd:"+mRenderer.analogClock.clock_square_backgnd);
				 }
				if(array.containsKey("hide_hijri_on_circular")){
					if (array.getInt("hide_hijri_on_circular") == 1){
						mRenderer.hide_hijri_on_circular = true;
					}else mRenderer.hide_hijri_on_circular = false;
					
					Log.d(tag,"hide_hijri_on_circular:"+mRenderer.hide_hijri_on_circular);
				 }
				
				if(array.containsKey("clock_make_circle")){
					if (array.getInt("clock_make_circle") == 1){
						mRenderer.analogClock.clock_make_circle = true;
					}else mRenderer.analogClock.clock_make_circle = false;
					
					Log.d(tag,"clock_make_circle:"+mRenderer.analogClock.clock_make_circle);
				 }
				
				// Colour failures here are caught as any Exception, so a bad string only leaves
				// the previous digital_clock_color in place.
				if(array.containsKey("digital_clock_color")){
					String fore_color = array.getString("digital_clock_color");
				
					try{
		    			int color = Color.parseColor(fore_color);
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			
		    			mRenderer.analogClock.digital_clock_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
					}catch(Exception iae){
		    		}
					
				}
				// The two background colours follow the same rule, and each is replaced only when
				// its own key is present and parses.
				if(array.containsKey("backgnd_color")){
					String fore_color = array.getString("backgnd_color");
				
					try{
		    			int color = Color.parseColor(fore_color);
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			
		    			mRenderer.analogClock.backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
					}catch(Exception iae){
		    		}
					
				}
				
				if(array.containsKey("backgnd_color2")){
					String fore_color = array.getString("backgnd_color2");
				
					try{
		    			int color = Color.parseColor(fore_color);
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			
		    			mRenderer.analogClock.backgnd_color2 = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
					}catch(Exception iae){
		    		}
					
				}
				
				// The channels are read into floats here, which gives the same 0..1 values as the
				// int version. Both catch blocks only log, so a bad string keeps the previous
				// rotate_text_color.
				if(array.containsKey("rotate_text_color")){
					String rotate_text_color = array.getString("rotate_text_color");
					
					try{
		    			int color = Color.parseColor(rotate_text_color);
		    			
		    			float redv = Color.red(color);
		    			float greenv = Color.green(color);
		    			float bluev = Color.blue(color);
		    			float alphav = Color.alpha(color);
		    			mRenderer.analogClock.rotate_text_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
		    			Log.d(tag,"rotate_text_color:"+color+" r:"+redv+" g:"+greenv+" b:"+bluev+" a:"+alphav);
		    			
					} catch (NumberFormatException ne){
		    			Log.e("rotate_text_color", ne.getMessage());
		    		}
					catch(Exception iae){
	    				Log.e(tag, "rotate_text_color:"+iae.getMessage());
	    			}
					
				}
				
				if(array.containsKey("disable_clock_rotate")){
					if (array.getInt("disable_clock_rotate") == 1){
						mRenderer.disable_clock_rotate = true;
					}else mRenderer.disable_clock_rotate = false;
					
					Log.d(tag,"disable_clock_rotate:"+mRenderer.disable_clock_rotate);
				 }
				
				// With update false only the fields change. With update true the raw meta_value is
				// also persisted under clock_setting for this venue, and gen_Location runs while
				// _mutex is held.
				if(update){
					mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"clock_setting",meta_value);
					mRenderer._mutex.lock();
					
					mRenderer.gen_Location();
					mRenderer._mutex.unlock();
				}
				}
			}catch (NullPointerException ne){

			}
			
    	}
		
	}
	
	/**
	 * Applies a venue profile delivered as a JSON string in the Intent's json extra; src is passed
	 * on to contentPlugin.queryContent. The steps run in order: merge important dates, replay
	 * stored records through set_configure, apply profile flags, set init_done, start background
	 * texture generation and request content. A JSONException anywhere stops the remaining steps
	 * silently.
	 */
	void reconfigure(Intent progIntent, String src){
	
		JSONObject dataObj;
    	String json = progIntent.getStringExtra("json");
    	JSONArray dates_sort_array;
    	boolean ok_backup = false;
    	// An empty first_time value marks the first reconfiguration for this venue. It is saved as
    	// "1" at once, so later calls skip this branch even if the parsing below fails.
    	if(mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "first_time","").equals("")){
    		ok_backup = true;
    		mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid, "first_time","1");
    		mRenderer.float_enabled = true;	
    		mRenderer.change_enabled = true;	
    	}
    	
    	// Without a json extra, nothing beyond the first_time bookkeeping happens, and
    	// need_restart is not raised.
    	if (json != null) {
    		Log.d("jso", json);
    		try {
			dataObj = new JSONObject(json);
				if(dataObj.has("imp_dates")){
  	    			
  	    			JSONArray imp_dates_array = dataObj.getJSONArray("imp_dates");
  	    			// Incoming dates are only merged when solatcalc already holds an array; with a
  	    			// null array they are logged and dropped.
  	    			if(mRenderer.solatcalc.imp_dates_array == null) Log.d("signage", "imp_dates_array == null");
  	    			else {
  	    				// keep entries without a future date; recompute days left for future dates and drop past ones
  	    				dates_sort_array = new JSONArray();
  	    				for(int i0 = 0; i0 < mRenderer.solatcalc.imp_dates_array.length(); i0++){
  	    					try {
  	    					JSONObject jupdate = mRenderer.solatcalc.imp_dates_array.getJSONObject(i0);
  	    					
  	    					if(jupdate.has("future_date")){
  	    					
	    		    				// Days left are measured from now to local midnight of
	    		    				// future_date and rounded up. At 10:00 on the 1st, a
	    		    				// future_date of the 3rd is 38 hours away, 1.58 days, so
	    		    				// to_day becomes "2"; today's date is already negative and is
	    		    				// dropped. An unparsable date drops the entry too.
	    		    				SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
	    		    				Date mSE = null;
	    		    				try {
	    		    					mSE = format.parse( jupdate.optString("future_date"));		
	    		    					Calendar enddate =Calendar.getInstance();
	    									Calendar startdate =Calendar.getInstance();
	    									startdate.setTime(mSE);
	    		    					long endTime =enddate.getTimeInMillis();			
	    		    					long startTime= startdate.getTimeInMillis();
	    		    					long ddays = (startTime-endTime);
	    		    					float days = ddays / (1000f * 60 * 60 * 24);
	    		    					if ( days > 0) {
	    		    						int diffDays = (int)Math.ceil(days);
	    		    						if (diffDays == 0) diffDays = 1;
	    		    						jupdate.put("to_day", String.valueOf(diffDays));
	    		    						dates_sort_array.put(jupdate);
	    		    					}
	    		    				}catch (ParseException e) {
	    		    					
	    		    				}
  	    					}else {
  	    						// Entries without future_date are kept as they are, with their
  	    						// stored to_day untouched.
  	    						dates_sort_array.put(jupdate);
  	    					}
  	    					} catch (JSONException e) {
  	    					}
  	    				}
  	    				
  	    				// The rebuilt list replaces solatcalc.imp_dates_array while _mutex is
  	    				// held, and the appends further down go onto this new array.
  	    				mRenderer._mutex.lock();
  	    				mRenderer.solatcalc.imp_dates_array = dates_sort_array;
  	    				mRenderer._mutex.unlock();
  	    				
  	    				// Each incoming date is matched against the stored list by its id string.
  	    				// A match only copies the incoming quadrant onto the stored entry and
  	    				// keeps its to_day and texts. An id repeated in the incoming array is
  	    				// appended once, and its later copies match that entry.
  	    				for(int i1 = 0; i1 < imp_dates_array.length(); i1++){
  							JSONObject jobj = imp_dates_array.getJSONObject(i1);
  							boolean available = false;
  							for(int i2 = 0; i2 < mRenderer.solatcalc.imp_dates_array.length(); i2++){
  								boolean same_id;
  								try{
  									same_id = jobj.optString("id").equals(mRenderer.solatcalc.imp_dates_array.getJSONObject(i2).optString("id"));
  								}catch(JSONException e){
  									same_id = false;
  								}
  								if(same_id){
  									try{
  	  	  	    						JSONObject fjobj = mRenderer.solatcalc.imp_dates_array.getJSONObject(i2);
  	  									
  	  									if(jobj.has("quadrant")){
  	      	    		    					fjobj.put("quadrant", jobj.optInt("quadrant"));
  	      	    		    				}
  	  									available = true;
  	  									break;
  	  	  	    						
  	  	  	    					}catch(JSONException e){
  	  	  	    						// A JSON failure on a matched entry still counts as found,
  	  	  	    						// so that date is not appended a second time.
  	  	  	    						available = true;
  	  	  	    					}
  									
  								}
  							}
  							if(!available){
  								
  									SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
  									JSONObject jobj1 = new JSONObject();
  									// Incoming future-dated entries get a to_day computed the same
  									// way as above and are skipped when the date has passed or
  									// does not parse. Entries without future_date keep the
  									// sender's to_day, and quadrant defaults to 0 in both cases.
  									if(jobj.has("future_date")){
	    		    					Date cSE = null;
	    		    					try {
	    		    						 cSE = format.parse( jobj.optString("future_date"));		
		    									Calendar calendarEndDate=Calendar.getInstance();
		    									Calendar cal =Calendar.getInstance();
		    									cal.setTime(cSE);
		    									long endTime =calendarEndDate.getTimeInMillis();			
		    									long startTime= cal.getTimeInMillis();
		    									long ddays = (startTime-endTime);
		    									float days = ddays / (1000f * 60 * 60 * 24);
		    									if ( days > 0) {
		    										int diffDays = (int)Math.ceil(days);
		    										if (diffDays == 0) diffDays = 1;
		    										jobj1.put("id", jobj.optString("id"));
		    			    						jobj1.put("to_day", String.valueOf(diffDays));
		    			    						jobj1.put("day_desc", jobj.optString("day_desc"));
		    			    						jobj1.put("date", jobj.optString("date"));
		    			    						if(jobj.has("quadrant")){
		    	    		    						jobj1.put("quadrant", jobj.optInt("quadrant"));
		    	    		    					}else 	jobj1.put("quadrant", 0);
		    			    		    			mRenderer.solatcalc.imp_dates_array.put(jobj1);
		    										
		    									}
		    								}catch (ParseException e) {
		
		    								}
  									}else {
  										jobj1.put("id", jobj.optString("id"));
			    						jobj1.put("to_day", jobj.optString("to_day"));
			    						jobj1.put("day_desc", jobj.optString("day_desc"));
			    						jobj1.put("date", jobj.optString("date"));
			    						if(jobj.has("quadrant")){
			    		    					jobj1.put("quadrant", jobj.optInt("quadrant"));
			    		    				}else 	jobj1.put("quadrant", 0);
			    		    			mRenderer.solatcalc.imp_dates_array.put(jobj1);
  									}
  									
  									// imp_texture_generated is cleared for every unmatched
  									// incoming id, including one whose past or unparsable
  									// future_date appended nothing.
  									mRenderer.imp_texture_generated = false;
  									
  							}
  	    					
  	    				}
  	    				
  	      			}
  	    			
  				}
				
				// doctor_listing keeps its current value when the key is absent.
				if(dataObj.has("doctor_listing")){
		    		if (dataObj.optInt("doctor_listing") == 1){
		    			mRenderer.specialistPlugin.doctor_listing = true;
		    		}else mRenderer.specialistPlugin.doctor_listing = false;
		    	}
				
				// Replays the stored setting records and set_configure's own profile keys before
				// this method applies the rest of the profile. Any later key here that writes the
				// same renderer field wins.
				set_configure(dataObj);
				// Same hex-to-float conversion as in pre_init. Each colour key is optional, and a
				// bad string leaves the previous array.
				if(dataObj.has("theme_color")){
					
					try{
		    			int color = Color.parseColor(dataObj.optString("theme_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			Log.d("settingPlugin", "theme_color: set2:"+dataObj.optString("theme_color"));
		    			mRenderer.top_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
			    	}
				if(dataObj.has("theme_color_qunit")){
					
					try{
		    			int color = Color.parseColor(dataObj.optString("theme_color_qunit"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.theme_color_qunit = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
			    	}
				if(dataObj.has("theme_color_subqunit")){
					
					try{
		    			int color = Color.parseColor(dataObj.optString("theme_color_subqunit"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.theme_color_subqunit = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
			    	}
				if(dataObj.has("doctor_list_backgnd_color")){
					
					try{
		    			int color = Color.parseColor(dataObj.optString("doctor_list_backgnd_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.doctor_list_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
			    	}
				if(dataObj.has("qtime_lapse_backgnd_color")){
					
					try{
		    			int color = Color.parseColor(dataObj.optString("qtime_lapse_backgnd_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.queueDisplayPlugin.qtime_lapse_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
			    	}
				
				if(dataObj.has("scroll_text_color")){
					
					try{
		    			int color = Color.parseColor(dataObj.optString("scroll_text_color"));
		    			
		    			int redv = Color.red(color);
		    			int greenv = Color.green(color);
		    			int bluev = Color.blue(color);
		    			int alphav = Color.alpha(color);
		    			mRenderer.scroll_text_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
	    			
	    			}catch(IllegalArgumentException iae){
	    			}
			    	}
				
				// Queue mode comes from the stored settings/queue JSON as a boolean, not from this
				// profile, and the section image is rebuilt while it is on. A missing key keeps
				// the current mode, and parse errors are caught locally so the rest of reconfigure
				// still runs.
				String meta_value = mRenderer.mOpenHelper.get_meta_data("settings","queue");
		    	try{
		    	if (meta_value.length() > 0){
		    		JSONObject jobj = new JSONObject(meta_value);
		    		if(jobj.has("queue_display_mode"))mRenderer.queue_display_mode = jobj.getBoolean("queue_display_mode");
		    		if(mRenderer.queue_display_mode) mRenderer.queueDisplayPlugin.gen_section_image(true);
		    	}
		    	}catch(JSONException e){
		    		
		    	}
				
				// disable_content, top_align and allow_backgnd_video are only taken from the
				// profile before the first init completes. Once init_done is true they keep their
				// current values.
				if(!mRenderer.init_done)	
				{
					if(dataObj.has("disable_content")){
				    	if (dataObj.optInt("disable_content") == 1)
				    		mRenderer.disable_content = true;
				    	else mRenderer.disable_content = false;
				    
				    }
				    else mRenderer.disable_content = false;
				}
				
		    	// display_hijri_date and small_analog_clock both fall back to false when their key
		    	// is absent.
		    	if(dataObj.has("display_hijri_date")){
		    		if (dataObj.optInt("display_hijri_date") == 1){
		    			mRenderer.display_hijri_date = true;
		    		}else mRenderer.display_hijri_date = false;
		    	}else mRenderer.display_hijri_date = false;
				
		    	if(dataObj.has("small_analog_clock")){
		    		if (dataObj.optInt("small_analog_clock") == 1){
		    			mRenderer.small_analog_clock = true;
		    		}else mRenderer.small_analog_clock = false;
		    	}else mRenderer.small_analog_clock = false;
		    	
		    	if(!mRenderer.init_done)	
				{	
			    	if(dataObj.has("top_align")){
			    		if (dataObj.optInt("top_align") == 1){
			    			mRenderer.top_align = true;
			    		}else mRenderer.top_align = false;
			    		
			    	}
				}
		    	if(!mRenderer.init_done)	
				{	
			    	if(dataObj.has("allow_backgnd_video")){
			    		if (dataObj.optInt("allow_backgnd_video") == 1){
			    			mRenderer.allow_backgnd_video = true;
			    		}else mRenderer.allow_backgnd_video = false;
			    	}
				}
		    	// round_rect_unit keeps its value when the key is missing.
		    	if(dataObj.has("round_rect_unit")){
		    		if (dataObj.optInt("round_rect_unit") == 1){
		    			mRenderer.round_rect_unit = true;
		    		}else mRenderer.round_rect_unit = false;
		    	}
		    	
		    	// Horizontal and right alignment follow the profile only in queue display mode;
		    	// outside it both keep their current values.
		    	if(mRenderer.queue_display_mode){
			    	if(dataObj.has("horizontal_align")){
			    		if (dataObj.optInt("horizontal_align") == 1){
			    			mRenderer.horizontal_align = true;
			    		}else mRenderer.horizontal_align = false;
			    		
			    		mRenderer.change_enabled = true;
			    	}else mRenderer.horizontal_align = false;
		    
		    	}
		    	if(mRenderer.queue_display_mode){
			       
		    		if(dataObj.has("right_align")){
		    			if (dataObj.optInt("right_align") == 1){
		    				mRenderer.right_align = true;
		    			}else mRenderer.right_align = false;
		    		
		    			mRenderer.change_enabled = true;
		    			
		    		}else mRenderer.right_align = false;
		    	}
		    	mRenderer.change_enabled = true;
		    	// Same rule as in pre_init: a value of 1 with content disabled leaves the old
		    	// enlarge value, while 0 or absence clears it.
		    	if(dataObj.has("enlarge_calling_queue")){
		    		if (dataObj.optInt("enlarge_calling_queue") == 1){
		    			if(mRenderer.disable_content == false)
		    				mRenderer.enlarge_calling_queue = true;
		    		}else mRenderer.enlarge_calling_queue = false;
		    	}else mRenderer.enlarge_calling_queue = false;
		    	
		    	// Pause falls back to false when missing and is copied to last_solat_time_pause
		    	// before the queue branch below may clear it.
		    	if(dataObj.has("solat_time_pause")){
		    		if (dataObj.optInt("solat_time_pause") == 1){
		    			mRenderer.solat_time_pause = true;
		    		}else mRenderer.solat_time_pause = false;
		  	  	}else  mRenderer.solat_time_pause = false;
		    	
		    	mRenderer.last_solat_time_pause = mRenderer.solat_time_pause;
		    	
		    	// A paused solat time forces the count-down on, but only when next_solat_display
		    	// is present.
		    	if(dataObj.has("next_solat_display")){
		    		if (dataObj.optInt("next_solat_display") == 1){
		    			mRenderer.count_down_enable = true;
		    		}else mRenderer.count_down_enable = false;
		    		
		    		if(mRenderer.solat_time_pause ) mRenderer.count_down_enable = true;
		    		
		    	}
		    	
		    	if(dataObj.has("display_time_lapse")){
		    		if (dataObj.optInt("display_time_lapse") == 1){
		    			mRenderer.queueDisplayPlugin.display_time_lapse = true;
		    		}else mRenderer.queueDisplayPlugin.display_time_lapse = false;
		    	}
		    	else mRenderer.queueDisplayPlugin.display_time_lapse = false;
		    	
		    	// In queue mode, pause is parked and cleared, reduced mode is made permanent and
		    	// the queue display unit is built with true. Otherwise always_reduced_mode is
		    	// dropped and the unit is built with false, while pause keeps the profile value
		    	// read above.
		    	if(mRenderer.queue_display_mode){
		    		mRenderer.last_solat_time_pause = mRenderer.solat_time_pause;
		    		mRenderer.solat_time_pause = false;
		    		mRenderer.always_reduced_mode = true;
		    		
		    		mRenderer.queueDisplayPlugin.create_q_display_unit(true);
		    		
		    	}else {
		    		mRenderer.always_reduced_mode = false;
		    		mRenderer.queueDisplayPlugin.create_q_display_unit(false);

		    	}
		    	
	    		// hour_format 1 sets pref24hrFormat to false, and any other value sets it to true;
	    		// a renderer that is not activated is forced to false. The result is committed
	    		// synchronously to the default shared preferences.
	    		if(dataObj.has("hour_format")){
		    		if (dataObj.optInt("hour_format") == 1){
		    			mRenderer.pref24hrFormat = false;
		    			
		    		}else {
		    			mRenderer.pref24hrFormat = true;
		    		}
		    		if(!mRenderer.is_activate) mRenderer.pref24hrFormat = false;
		    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext).edit();
	        		editor.putBoolean("pref24hrFormat", mRenderer.pref24hrFormat);
	        		
	        		editor.commit();
		    	}
		    	
		    	// azan_duration is read with optInt, so 0, a missing number or a non-numeric value
		    	// gives 0, which is replaced by 3 * 60 = 180.
		    	if(dataObj.has("azan_duration")){
		    		mRenderer.azan_duration = dataObj.optInt("azan_duration");
		    		if(mRenderer.azan_duration == 0f) mRenderer.azan_duration = 3f * 60f;
		    	
		    	}
		    	
		    	// optString yields an empty venue name when name is absent.
		    	mRenderer.venue_name = dataObj.optString("name");
            	
            	// init_done is set before the texture thread starts, so later reconfigure calls
            	// skip the init-only keys above.
            	mRenderer.init_done = true;
            	GenerateTexture btexture = new GenerateTexture(mRenderer,15);
				new Thread(btexture).start();
				
				// The scroll text goes through PostMessage with code 409, carrying the same object
				// shape that do_init builds by hand.
				if(dataObj.has("scroll_text")){
					JSONObject jobj = new JSONObject();
					jobj.put("mesg", dataObj.optString("scroll_text"));
					mRenderer.PostMessage(409, jobj);
					
		    	}

				// Without live input, code 126 is requested when no banners are loaded. With live
				// input, video_as_live also requests 126; otherwise code 136 is requested when no
				// specialist array is loaded. Nothing is requested when the relevant array already
				// exists.
				if(!mRenderer.live_input){
					if(mRenderer.bannerPlugin.jbanner_array == null) 
	        			mRenderer.contentPlugin.queryContent(src,126);
					
				}else {
					if(mRenderer.video_as_live){
		    			if(mRenderer.bannerPlugin.jbanner_array == null) 
		        			mRenderer.contentPlugin.queryContent(src,126);
							
		        		}
		        		else if(mRenderer.specialistPlugin.sp_array == null) 
		        			mRenderer.contentPlugin.queryContent(src,136);
						
				}
				
			} catch (JSONException e) {
				
			}
	    	
	    	// need_restart is raised only on a first-time call that also carried json, even if
	    	// parsing failed.
	    	if(ok_backup)
				mRenderer.need_restart = true;
	    	
    	}
		
	}
	/**
	 * Replays each stored per-venue setting record through its setter with update false, then
	 * applies profile keys from obj. A null venue value falls back to the entry stored under an
	 * empty id, which is applied and copied to this venue; a stored empty string applies nothing
	 * and does not fall back. Every boolean profile key read here falls back to false when absent.
	 */
	void set_configure(JSONObject obj){
		
		String meta_value;
		
		// The solat foreground colour comes from metadata, not from obj, and a parse failure keeps
		// the old colour.
		meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"solat_fore_color");
    	
    	if (meta_value.length() > 0){
    		try{
    			int color = Color.parseColor(meta_value);
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.fore_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			}catch(IllegalArgumentException iae){
    		}
    	}
		// Pattern for the records below: a non-empty venue value is applied. A null venue value
		// brings in the empty-id record, which is applied and then saved under this venue id.
		meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"count_down_setting");
    	if(meta_value != null)		
    	{
    		if (meta_value.length() > 0){
    			set_count_down_setting(meta_value,false);
    		}
    	}else {
    		String def_meta = mRenderer.mOpenHelper.get_meta_data("","count_down_setting");
    		if(def_meta != null){	
        		if (def_meta.length() > 0){
        			set_count_down_setting(def_meta, false);
        			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"count_down_setting",def_meta);
        		}
        	}
    	}
    	
    	// The solat time record follows the same fallback; set_solat_time_setting gets update
    	// false, so it never rebuilds locations from here.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"solat_time_setting");
    	if(meta_value != null)		
    	{
    		if (meta_value.length() > 0){
    			set_solat_time_setting(meta_value,false);
    		}
    	}else {
    		String def_meta = mRenderer.mOpenHelper.get_meta_data("","solat_time_setting");
    		if(def_meta != null){	
        		if (def_meta.length() > 0){
        			set_solat_time_setting(def_meta, false);
        			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"solat_time_setting",def_meta);
        		}
        	}
    	}
    	
    	// The committee record follows the same fallback; update false keeps set_committee_display
    	// from querying content or saving.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"committee_display");
    	
    	if(meta_value != null)		
    	{
    		if (meta_value.length() > 0){
    			set_committee_display(meta_value,false);
    		}
    	}else {
    		String def_meta = mRenderer.mOpenHelper.get_meta_data("","committee_display");
    		if(def_meta != null){	
        		if (def_meta.length() > 0){
        			set_committee_display(def_meta, false);
        			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"committee_display",def_meta);
        		}
        	}
    	}
    	
    	// The quran record is replayed before set_auto_quran_play runs below.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"quran_setting");
    	
    	if(meta_value != null)		
    	{
    		if (meta_value.length() > 0){
    			set_quran_setting(meta_value,false);
    		}
    	}else {
    		String def_meta = mRenderer.mOpenHelper.get_meta_data("","quran_setting");
    		if(def_meta != null){	
        		if (def_meta.length() > 0){
        			set_quran_setting(def_meta, false);
        			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"quran_setting",def_meta);
        		}
        	}
    	}
    	
    	// set_option_setting runs before the orientation block below, which depends on the
    	// set_screen_orientation value it writes. It also starts or stops live input during this
    	// call.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "option_setting");
    	
    	if(meta_value != null)		
    	{
    		if (meta_value.length() > 0){
    			set_option_setting(meta_value,false);
    		}
    	}
    	else {
    		String def_meta = mRenderer.mOpenHelper.get_meta_data("","option_setting");
    		if(def_meta != null){	
        		if (def_meta.length() > 0){
        			set_option_setting(def_meta, false);
        			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"option_setting",def_meta);
        		}
        	}
    	}
    	
    	// qos_mode_setting saves the record under this venue on every call, so the venue path
    	// rewrites the value it just read.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "qos_mode");
	
		if(meta_value != null)		
		{
			if (meta_value.length() > 0){
				qos_mode_setting(meta_value,false);
			}
		}else {
			String def_meta = mRenderer.mOpenHelper.get_meta_data("","qos_mode");
			if(def_meta != null){	
	    		if (def_meta.length() > 0){
	    			qos_mode_setting(def_meta, false);
	    			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"qos_mode",def_meta);
	    		}
	    	}
		}
		// pluggin_setting is only copied from the empty-id record to this venue; its contents are
		// not applied here.
		meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "pluggin_setting");
    	
		if(meta_value != null)		
		{
			if (meta_value.length() > 0){
			}
		}else {
			String def_meta = mRenderer.mOpenHelper.get_meta_data("","pluggin_setting");
			if(def_meta != null){	
	    		if (def_meta.length() > 0){
	    			mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"pluggin_setting",def_meta);
	    		}
	    	}
		}
		
		mRenderer.quranPlugin.set_auto_quran_play();
		meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"solat_type_color");
    	
    	// Solat type and time colours are read from standalone venue entries, and a bad string
    	// keeps the previous array.
    	if (meta_value.length() > 0){
    		try{
    			int color = Color.parseColor(meta_value);
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.solat_type_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			}catch(IllegalArgumentException iae){
    		}
    	}
    	
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"solat_time_color");
    	
    	if (meta_value.length() > 0){
    		try{
    			int color = Color.parseColor(meta_value);
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.solat_time_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			}catch(IllegalArgumentException iae){
    		}
    	}
    	// These standalone entries are read after set_quran_setting, so a non-empty value here
    	// wins over the serialized quran record. A non-numeric duration throws
    	// NumberFormatException out of set_configure.
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"enable_play_quran");
    	if (meta_value.length() > 0){
    		if (meta_value.equals("1"))
    			mRenderer.quranPlugin.enable_autoplay_quran = true;
    		else mRenderer.quranPlugin.enable_autoplay_quran = false;
    	}
    	meta_value = mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"duration_prior_to_azan");
    	if (meta_value.length() > 0){
    		mRenderer.quranPlugin.duration_prior_to_azan =  Float.valueOf(meta_value);
    	
    	}
    	// lang_use is restored from the quranic/lang_use entry that set_quran_setting writes when
    	// translation_language arrives.
    	meta_value = mRenderer.mOpenHelper.get_meta_data("quranic","lang_use");
    	if (meta_value.length() > 0){
    		mRenderer.quranPlugin.lang_use =  Integer.valueOf(meta_value);
    	
    	}
    	
    	if(obj.has("hide_rotating_name_calendar")){
    		if (obj.optInt("hide_rotating_name_calendar") == 1){
    			mRenderer.hide_rotating_name_calendar = true;
    		}else mRenderer.hide_rotating_name_calendar = false;
    	}else mRenderer.hide_rotating_name_calendar = false;
    	
    	// Imsak is enabled when its entry is empty; a non-empty value enables it only when it is
    	// "1".
    	meta_value = mRenderer.mOpenHelper.get_meta_data("venueid","imsak_enable");
    	if (meta_value.length() > 0){
    		if (meta_value.equals("1"))
    			mRenderer.ImsakEnabled = true;
    		else mRenderer.ImsakEnabled = false;
    	}
    	else{
    		mRenderer.ImsakEnabled = true;
    	}
    	
    	// Dhuha follows the same rule: an empty entry enables it, and only "1" keeps it on
    	// otherwise.
    	meta_value = mRenderer.mOpenHelper.get_meta_data("venueid","dhuha_enable",meta_value);
    	if (meta_value.length() > 0){
    		if (meta_value.equals("1"))
    			mRenderer.dhuha_enabled = true;
    		else mRenderer.dhuha_enabled = false;
    	}
    	else{
    		mRenderer.dhuha_enabled = true;
    	}
		
		// The queue and ticket flags below fall back to false when their key is missing from obj.
		if(obj.has("dual_lang_voice")){
    		if (obj.optInt("dual_lang_voice") == 1){
    			mRenderer.queueDisplayPlugin.dual_lang_voice = true;
    		}else mRenderer.queueDisplayPlugin.dual_lang_voice = false;
    	}else mRenderer.queueDisplayPlugin.dual_lang_voice = false;
    	
    	if(obj.has("display_docid")){
    		if (obj.optInt("display_docid") == 1){
    			mRenderer.display_docid = true;
    		}else mRenderer.display_docid = false;
    	}else mRenderer.display_docid = false;
    	
		if(obj.has("display_prompt")){
    		if (obj.optInt("display_prompt") == 1){
    			mRenderer.qTicketPlugin.display_prompt = true;
    		}else mRenderer.qTicketPlugin.display_prompt = false;
    	}else mRenderer.qTicketPlugin.display_prompt = false;
    	
		if(obj.has("queue_info")){
    		if (obj.optInt("queue_info") == 1){
    			mRenderer.qTicketPlugin.queue_info = true;
    		}else mRenderer.qTicketPlugin.queue_info = false;
    	}else mRenderer.qTicketPlugin.queue_info = false;
    	
		if(obj.has("two_column_print_display")){
    		if (obj.optInt("two_column_print_display") == 1){
    			mRenderer.qTicketPlugin.two_column_print_display = true;
    		}else mRenderer.qTicketPlugin.two_column_print_display = false;
    	}else mRenderer.qTicketPlugin.two_column_print_display = false;
		
		if(obj.has("potrait_mode")){
    		if (obj.optInt("potrait_mode") == 1){
    			mRenderer.potrait_mode = true;
    		}else mRenderer.potrait_mode = false;
    	}else mRenderer.potrait_mode = false;
		
		if(obj.has("mute_voice")){
    		if (obj.optInt("mute_voice") == 1){
    			mRenderer.queueDisplayPlugin.mute_voice = true;
    		}else mRenderer.queueDisplayPlugin.mute_voice = false;
    	}else mRenderer.queueDisplayPlugin.mute_voice = false;
		
		// The listing falls back to false and is then forced on if solat_time_pause is already
		// set. In reconfigure this runs before the profile's own pause value is read, so it sees
		// the previous pause setting.
		if(obj.has("solat_time_listing")){
		    if (obj.optInt("solat_time_listing") == 1){
		    	mRenderer.solatTimePlugin.solat_time_listing = true;
		    }else  mRenderer.solatTimePlugin.solat_time_listing = false;
		}else mRenderer.solatTimePlugin.solat_time_listing = false;
		if(!mRenderer.solatTimePlugin.solat_time_listing && mRenderer.solat_time_pause)
			mRenderer.solatTimePlugin.solat_time_listing = true;
		
		if(obj.has("section_enabled")){
		    if (obj.optInt("section_enabled") == 1){
		    	mRenderer.section_enabled = true;
		    }else  mRenderer.section_enabled = false;
		}else mRenderer.section_enabled = false;
		
		// Portrait only survives with printer display mode on, and override_potrait_mode then
		// forces it on regardless. Example: potrait_mode 1 with printer_display_mode 0 and no
		// override ends with potrait_mode false.
		if(obj.has("printer_display_mode")){
    		if (obj.optInt("printer_display_mode") == 1){
    			mRenderer.printer_display_mode = true;
    		}else mRenderer.printer_display_mode = false;
    	}else mRenderer.printer_display_mode = false;
		if(mRenderer.printer_display_mode == false) mRenderer.potrait_mode = false;
		
		if(override_potrait_mode) {
        	mRenderer.potrait_mode = true;
        }
		// Orientation is requested from mActivity only while set_screen_orientation is true;
		// set_option_setting, called above, turns it on when its key is absent.
		if(set_screen_orientation){
			if(mRenderer.potrait_mode) {
	            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
	        }else
	        {
	                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	
	        }
		}
		
		if(obj.has("section_rotate")){
		    if (obj.optInt("section_rotate") == 1){
		    	mRenderer.section_rotate = true;
		    }else  mRenderer.section_rotate = false;
		}else mRenderer.section_rotate = false;
		
		// service_cap_color uses float channels and logs them; the stored array has the same 0..1
		// scale as the int-based conversions.
		if(obj.has("service_cap_color")){
			try{
    			int color = Color.parseColor(obj.optString("service_cap_color"));
    			
    			float redv = Color.red(color);
    			float greenv = Color.green(color);
    			float bluev = Color.blue(color);
    			float alphav = Color.alpha(color);
    			Log.d("liveDisplayboard", "red:"+redv+" green:"+greenv+" blue:"+bluev+" hex:"+obj.optString("service_cap_color"));
    			
    			mRenderer.qTicketPlugin.service_cap_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		if(obj.has("calendar_color")){
			try{
    			int color = Color.parseColor(obj.optString("calendar_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.calendar_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		// The queue info colours are each optional and independent, and an absent or unparsable
		// value leaves that array as it was.
		if(obj.has("queue_info_backgnd_color")){
			try{
    			int color = Color.parseColor(obj.optString("queue_info_backgnd_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.qTicketPlugin.queue_info_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}	
		if(obj.has("queue_info_title_color")){
			try{
    			int color = Color.parseColor(obj.optString("queue_info_title_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.qTicketPlugin.queue_info_title_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}	
		if(obj.has("queue_info_val_color")){
			try{
    			int color = Color.parseColor(obj.optString("queue_info_val_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			
    			mRenderer.qTicketPlugin.queue_info_val_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}	
		
		if(obj.has("service_text_color")){
			try{
    			int color = Color.parseColor(obj.optString("service_text_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.qTicketPlugin.service_text_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		// The queue number and section colours go to queueDisplayPlugin with the same conversion
		// and failure rule.
		if(obj.has("number_blink_color")){
			try{
    			int color = Color.parseColor(obj.optString("number_blink_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.queueDisplayPlugin.number_blink_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		if(obj.has("qtime_lapse_text_color")){
			try{
    			int color = Color.parseColor(obj.optString("qtime_lapse_text_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.queueDisplayPlugin.qtime_lapse_text_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		if(obj.has("number_text_color")){
			try{
    			int color = Color.parseColor(obj.optString("number_text_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.queueDisplayPlugin.number_text_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		if(obj.has("button_back_color")){
			try{
    			int color = Color.parseColor(obj.optString("button_back_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.qTicketPlugin.button_back_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		if(obj.has("title_color")){
			try{
    			int color = Color.parseColor(obj.optString("title_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.title_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		if(obj.has("section_backgnd_color")){
			try{
    			int color = Color.parseColor(obj.optString("section_backgnd_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.queueDisplayPlugin.section_backgnd_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
		if(obj.has("counter_color")){
			try{
    			int color = Color.parseColor(obj.optString("counter_color"));
    			
    			int redv = Color.red(color);
    			int greenv = Color.green(color);
    			int bluev = Color.blue(color);
    			int alphav = Color.alpha(color);
    			mRenderer.queueDisplayPlugin.counter_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			
			}catch(IllegalArgumentException iae){
			}
    	}
		
	}
	/**
	 * Applies a PHP-serialized quran record. An array with an auto key is a single schedule toggle
	 * and returns early, without touching other keys or saving the record. Otherwise, disabling
	 * autoplay while quran is playing stops the PlayQuran service and resets the play and
	 * simulation flags. The translation and delay flags are committed to shared preferences, and
	 * only NullPointerException is caught.
	 */
	void set_quran_setting(String meta_value, boolean update){
		
		try {
			Log.d(tag,"set_quran_setting:"+meta_value);
			
			MixedArray array = Pherialize.unserialize(meta_value).toArray();
			if(array != null){
				
				if(array.containsKey("auto")){
					JSONObject fileObj;
					// Existing toggles are kept: the auto_play/quran_setting JSON is loaded, one
					// key is replaced and the whole object is saved back.
					String quran_setting = mRenderer.mOpenHelper.get_meta_data("auto_play", "quran_setting");
					try {
						if (quran_setting.length() > 0){
							fileObj = new JSONObject(quran_setting);
						}else fileObj  = new JSONObject();
						// The auto value has four underscore-separated parts: part 1 is the day
						// index, part 2 the slot and part 3 the flag. Example: "auto_2_1_1" stores
						// "1" under auto_2_1 and sets auto_play_quran_day[2][1] true. Fewer parts
						// or non-numeric indexes throw exceptions this method does not catch.
						String aval = array.getString("auto");
						String[] pt = aval.split("_");
						int day = Integer.valueOf(pt[1]);
						int count = Integer.valueOf(pt[2]);
						String key = "auto_"+String.valueOf(day)+"_"+String.valueOf(count);
						Log.d("set_quran_setting",key+":"+aval+" 0:"+pt[0]+" 1:"+pt[1]+" 2:"+pt[2]);
						fileObj.put(key,pt[3]);
						if(pt[3].equals("1")) mRenderer.auto_play_quran_day[day][count] = true;
						else mRenderer.auto_play_quran_day[day][count] = false;
						mRenderer.mOpenHelper.save_meta_data("auto_play", "quran_setting", fileObj.toString());
						
					} catch (JSONException e) {
						Log.d("set_quran_setting",e.getMessage());
					}
    			
					return;
				}
    
				if(array.containsKey("enable_play_quran")){
					
					if (array.getString("enable_play_quran").equals("1")){
						mRenderer.quranPlugin.enable_autoplay_quran = true;
					}else { 
						mRenderer.quranPlugin.enable_autoplay_quran = false;
						// The stop only happens while quran is playing. The service gets pause and
						// stop extras, and the azan simulation flags are cleared before
						// clear_texture runs.
						if(mRenderer.quranPlugin.play_quran_mode){
			
							Intent playService = new Intent(mRenderer.mContext, PlayQuran.class);
							playService.putExtra("pause",true);
							playService.putExtra("stop",true);
							mRenderer.mContext.startService(playService);
				    
							if(mRenderer.solatcalc.simulate_enabled){
					    		mRenderer.quranPlugin.auto_play_quran_stopped= false;
							}
				    
							mRenderer.quranPlugin.play_quran_mode = false;
							mRenderer.quranPlugin.quran_start_playing  = false;
							mRenderer.quranPlugin.auto_play_quran_stopped= true;
				    
							mRenderer.solatcalc.simulate_enabled  = false;
							mRenderer.solatcalc.simulate_started = false;
							mRenderer.solatcalc.azan_done = false;
							mRenderer.solatcalc.simulate_jummaat = false;
				    
							mRenderer.clear_texture();
			    		}
					}
					Log.d("debug_mesg","digital_mode:"+mRenderer.quranPlugin.enable_autoplay_quran);
				}
				// duration_prior_to_azan here can be overridden by the standalone entry that
				// set_configure reads afterwards.
				if(array.containsKey("duration_prior_to_azan")){
					mRenderer.quranPlugin.duration_prior_to_azan = array.getFloat("duration_prior_to_azan");
				}
				
				// The language is saved to quranic/lang_use before it is parsed, so a non-numeric
				// value is stored and then throws NumberFormatException.
				if(array.containsKey("translation_language")){
					String meta_value1 = array.getString("translation_language");
					mRenderer.mOpenHelper.save_meta_data("quranic","lang_use",meta_value1);
	    		
					mRenderer.quranPlugin.lang_use =  Integer.valueOf(meta_value1);
				}
				
				if(array.containsKey("display_translation")){
					Log.d("set_quran_setting","display_translation:"+mRenderer.quranPlugin.display_translation);
					if (array.getString("display_translation").equals("1")){
						mRenderer.quranPlugin.display_translation = true;
					}else mRenderer.quranPlugin.display_translation = false;
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext).edit();
	        		editor.putBoolean("display_translation", mRenderer.quranPlugin.display_translation);
	        		
	        		editor.commit();
				}
				// Both banner flags fall back to false when their keys are absent.
				if(array.containsKey("show_banner_quran_play")){
					if (array.getString("show_banner_quran_play").equals("1")){
						mRenderer.quranPlugin.show_banner_when_play_quran = true;
					}else mRenderer.quranPlugin.show_banner_when_play_quran = false;
				}else mRenderer.quranPlugin.show_banner_when_play_quran = false;
				if(array.containsKey("show_banner_small_quran_play")){
					if (array.getString("show_banner_small_quran_play").equals("1")){
						mRenderer.quranPlugin.show_banner_small_when_play_quran = true;
					}else mRenderer.quranPlugin.show_banner_small_when_play_quran = false;
				}else mRenderer.quranPlugin.show_banner_small_when_play_quran = false;
				
				if(array.containsKey("delay_enabled")){
					Log.d("set_quran_setting","delay_enabled:"+mRenderer.quranPlugin.delay_enabled);
					if (array.getString("delay_enabled").equals("1")){
						mRenderer.quranPlugin.delay_enabled = true;
					}else mRenderer.quranPlugin.delay_enabled = false;
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext).edit();
	        		editor.putBoolean("delay_enabled", mRenderer.quranPlugin.delay_enabled);
	        		
	        		editor.commit();
				}
				
			}
			
			Log.d(tag,"set_quran_setting:display_translation:"+mRenderer.quranPlugin.display_translation +" enable_play_quran:"+mRenderer.quranPlugin.enable_autoplay_quran+" translation_language:"+mRenderer.quranPlugin.lang_use+" duration_prior_to_azan:"+mRenderer.quranPlugin.duration_prior_to_azan);
			// The record is saved only when update is true and the array was not an auto toggle.
			if(update ) mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"quran_setting",meta_value);
			
		}
		catch (NullPointerException ne){
			
		}
	}
	/**
	 * Applies solat time layout flags, each keeping its value when absent. gen_Location runs once
	 * at the end, and only when update is true and a circle or alignment key was present. The
	 * record is saved whenever update is true, and a NullPointerException is logged.
	 */
	void set_solat_time_setting(String meta_value, boolean update){
		
		boolean gen_loc = false;
		
		try {
			Log.d(tag,"set_solat_time_setting:"+meta_value);
    			MixedArray array = Pherialize.unserialize(meta_value).toArray();
    			if(array != null){
				if(array.containsKey("solat_time_square_backgnd")){
					if (array.getString("solat_time_square_backgnd").equals("1")){
						mRenderer.solatTimePlugin.solat_time_square_backgnd = true;
					}else mRenderer.solatTimePlugin.solat_time_square_backgnd = false;
					
				}
				
				if(array.containsKey("solat_label_circle_cw")){
					if (array.getString("solat_label_circle_cw").equals("1")){
						mRenderer.solatTimePlugin.solat_label_circle_cw = true;
					}else mRenderer.solatTimePlugin.solat_label_circle_cw = false;
					
					if(update) gen_loc = true;
				}
				
				if(array.containsKey("solat_label_circle")){
					if (array.getString("solat_label_circle").equals("1")){
						mRenderer.solatTimePlugin.solat_label_circle = true;
					}else mRenderer.solatTimePlugin.solat_label_circle = false;
					if(update) gen_loc = true;
				}
				
				if(array.containsKey("solat_time_align_top")){
					if (array.getString("solat_time_align_top").equals("1")){
						mRenderer.solatTimePlugin.solat_time_align_top = true;
					}else mRenderer.solatTimePlugin.solat_time_align_top = false;
					if(update) gen_loc = true;
				}
				
				if(array.containsKey("use_count_down_backgnd")){
					if (array.getString("use_count_down_backgnd").equals("1")){
						mRenderer.solatTimePlugin.use_count_down_backgnd = true;
					}else mRenderer.solatTimePlugin.use_count_down_backgnd = false;
					
				}
				
				if(array.containsKey("use_clock_backgnd")){
					if (array.getString("use_clock_backgnd").equals("1")){
						mRenderer.solatTimePlugin.use_clock_backgnd = true;
					}else mRenderer.solatTimePlugin.use_clock_backgnd = false;
					
				}
				
				if(gen_loc) mRenderer.gen_Location();
				
    			}
			
			if(update ) mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"solat_time_setting",meta_value);
			
		}
		catch (NullPointerException ne){
			Log.d(tag, ne.getMessage());
		}
	}
	
	/**
	 * Applies count-down flags and colours from the PHP-serialized record. gen_Location runs
	 * immediately when count_down_square_backgnd arrives with update true. The save sits inside
	 * the null check, so a null array saves nothing.
	 */
	void set_count_down_setting(String meta_value, boolean update){
		try {
			Log.d(tag,"set_count_down_setting:"+meta_value);
    			MixedArray array = Pherialize.unserialize(meta_value).toArray();
    			if(array != null){
				if(array.containsKey("count_down_square_backgnd")){
					if (array.getString("count_down_square_backgnd").equals("1")){
						mRenderer.countDownEvent.count_down_square_backgnd = true;
					}else mRenderer.countDownEvent.count_down_square_backgnd = false;
					if(update) mRenderer.gen_Location();
				}
				
				// Each colour key is converted on its own; any failure is logged and keeps that
				// colour's previous array.
				if(array.containsKey("solat_type_gradient_color")){
					Log.d(tag,"set_count_down_setting:solat_type_gradient_color");
					try{
						String fore_color = array.getString("solat_type_gradient_color");
		    			
			    			int color = Color.parseColor(fore_color);
			    			
			    			int redv = Color.red(color);
			    			int greenv = Color.green(color);
			    			int bluev = Color.blue(color);
			    			int alphav = Color.alpha(color);
			    		
			    			mRenderer.solatTimePlugin.solat_type_gradient_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
		    			
		    			Log.d(tag,"set_up:"+fore_color);
					}catch (NumberFormatException ne){
			    			Log.d(tag, ne.getMessage());
			    		}
						
			    		catch(Exception iae){
			    				Log.d(tag, iae.getMessage());
					}
					
				}
					
				if(array.containsKey("count_global_time_enable")){
					if (array.getString("count_global_time_enable").equals("1")){
						mRenderer.countDownEvent.global_time_enable = true;
					}else mRenderer.countDownEvent.global_time_enable = false;
					
				}
					
				if(array.containsKey("count_down_unit_color")){
					Log.d(tag,"set_count_down_setting:count_down_unit_color");
					try{
						String fore_color = array.getString("count_down_unit_color");
			    			
				    			int color = Color.parseColor(fore_color);
				    			
				    			int redv = Color.red(color);
				    			int greenv = Color.green(color);
				    			int bluev = Color.blue(color);
				    			int alphav = Color.alpha(color);
				    			mRenderer.countDownEvent.count_down_unit_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			    			
			    			Log.d(tag,"set_up:"+fore_color);
						}catch (NumberFormatException ne){
							Log.d(tag, ne.getMessage());
					    }
							
						catch(Exception iae){
					   
							Log.d(tag, iae.getMessage());
				    		}
					
				}
				if(array.containsKey("count_down_date_color")){
					Log.d(tag,"set_count_down_setting:count_down_date_color");
					try{
						String fore_color = array.getString("count_down_date_color");
			    			
				    			int color = Color.parseColor(fore_color);
				    			
				    			int redv = Color.red(color);
				    			int greenv = Color.green(color);
				    			int bluev = Color.blue(color);
				    			int alphav = Color.alpha(color);
				    			mRenderer.countDownEvent.count_down_date_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			    			
			    			Log.d(tag,"set_up:"+fore_color);
						}catch (NumberFormatException ne){
							Log.d(tag, ne.getMessage());
					    }
							
						catch(Exception iae){
					   
							Log.d(tag, iae.getMessage());
				    		}
					
				}
				if(array.containsKey("count_down_numeric_color")){
					Log.d(tag,"set_count_down_setting:count_down_numeric_color");
					try{
						String fore_color = array.getString("count_down_numeric_color");
			    			
				    			int color = Color.parseColor(fore_color);
				    			
				    			int redv = Color.red(color);
				    			int greenv = Color.green(color);
				    			int bluev = Color.blue(color);
				    			int alphav = Color.alpha(color);
				    			mRenderer.countDownEvent.count_down_numeric_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			    			
			    			Log.d(tag,"set_up:"+fore_color);
						}catch (NumberFormatException ne){
							Log.d(tag, ne.getMessage());
					    }
							
						catch(Exception iae){
					   
							Log.d(tag, iae.getMessage());
				    		}
					
				}
				// count_down_label_color is stored in countDownEvent.solat_label_color.
				if(array.containsKey("count_down_label_color")){
					Log.d(tag,"set_count_down_setting:count_down_label_color");
					try{
						String fore_color = array.getString("count_down_label_color");
			    			
				    			int color = Color.parseColor(fore_color);
				    			
				    			int redv = Color.red(color);
				    			int greenv = Color.green(color);
				    			int bluev = Color.blue(color);
				    			int alphav = Color.alpha(color);
				    			mRenderer.countDownEvent.solat_label_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			    			
			    			Log.d(tag,"set_up:"+fore_color);
						}catch (NumberFormatException ne){
							Log.d(tag, ne.getMessage());
					    }
							
						catch(Exception iae){
					   
							Log.d(tag, iae.getMessage());
				    		}
					
				}
				if(array.containsKey("count_down_gradient_color")){
					Log.d(tag,"set_count_down_setting: count_down_gradient_color");
					try{
						String fore_color = array.getString("count_down_gradient_color");
			    			
				    			int color = Color.parseColor(fore_color);
				    			
				    			int redv = Color.red(color);
				    			int greenv = Color.green(color);
				    			int bluev = Color.blue(color);
				    			int alphav = Color.alpha(color);
				    			mRenderer.countDownEvent.count_down_gradient_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
			    			
			    			Log.d(tag,"set_up:"+fore_color);
						}catch (NumberFormatException ne){
							Log.d(tag, ne.getMessage());
					    }
							
						catch(Exception iae){
					   
							Log.d(tag, iae.getMessage());
				    		}
					
				}
				if(array.containsKey("count_down_color")){
					Log.d(tag,"set_count_down_setting: count_down_color");
					try{
						
				    			int color = Color.parseColor(array.getString("count_down_color"));
				    			
				    			int redv = Color.red(color);
				    			int greenv = Color.green(color);
				    			int bluev = Color.blue(color);
				    			int alphav = Color.alpha(color);
				    			mRenderer.countDownEvent.count_down_color = new float[]{(redv/255f), (greenv/255f), (bluev/255f), (alphav/255f)};
					
						Log.d(tag,"set_up");
					}catch (NumberFormatException ne){
				    			Log.d(tag, ne.getMessage());
				    		}
						
				    		catch(Exception iae){
				    				Log.d(tag, iae.getMessage());
				    		}
				}
					
				// disable_countdown_rotate keeps its value when the key is absent.
				if(array.containsKey("disable_countdown_rotate")){
					if (array.getString("disable_countdown_rotate").equals("1")){
						mRenderer.disable_countdown_rotate = true;
					}else mRenderer.disable_countdown_rotate = false;
					
				}
				
				if(update ) mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"count_down_setting",meta_value);
    			}
			
		}
		catch (NullPointerException ne){
			
		}
	}
	
	/**
	 * Applies the full PHP-serialized option array: scaling, queue and ticket options, orientation
	 * and restart flags, and the switch that starts or stops HDMI display or live streaming.
	 * Absent keys keep their value except set_screen_orientation, auto_restart and
	 * global_time_enable (true), horizontal_align_only, queue_display_style and layout_style
	 * (false or 0) and the voice delays (200). Only UnserializeException is caught; number parsing
	 * errors propagate.
	 */
	void set_option_setting(String meta_value, boolean update){
		
		Log.d(tag,"set_option_setting:"+meta_value);
		try {
			MixedArray array = Pherialize.unserialize(meta_value).toArray();
			
			if(array.containsKey("keep_aspect_ratio")){
				if (array.getString("keep_aspect_ratio").equals("1")){
					mRenderer.bannerPlugin.keep_aspect_ratio = true;
				}else mRenderer.bannerPlugin.keep_aspect_ratio = false;
			}
			
			if(array.containsKey("top_left_zero_offset")){
				if (array.getString("top_left_zero_offset").equals("1")){
					mRenderer.layoutPlugin.top_left_zero_offset = true;
				}else mRenderer.layoutPlugin.top_left_zero_offset = false;
			}
			if(array.containsKey("resize_backgnd")){
				if (array.getString("resize_backgnd").equals("1")){
					mRenderer.layoutPlugin.resize_backgnd = true;
				}else mRenderer.layoutPlugin.resize_backgnd = false;
			}
			
			if(array.containsKey("stretch_backgnd")){
				if (array.getString("stretch_backgnd").equals("1")){
					mRenderer.layoutPlugin.stretchBackgnd = true;
				}else mRenderer.layoutPlugin.stretchBackgnd = false;
			}
			
			if(array.containsKey("zoom_in_backgnd")){
				if (array.getString("zoom_in_backgnd").equals("1")){
					mRenderer.layoutPlugin.zoomInToAspectRatio = true;
				}else mRenderer.layoutPlugin.zoomInToAspectRatio = false;
			}
			
			if(array.containsKey("doctor_listing_visible")){
				if (array.getString("doctor_listing_visible").equals("1")){
					mRenderer.specialistPlugin.doctor_listing_visible = true;
				}else mRenderer.specialistPlugin.doctor_listing_visible = false;
			}
			
			// Only the string "0" turns orientation control off; a missing key turns it on.
			if(array.containsKey("set_screen_orientation")){
				if (array.getString("set_screen_orientation").equals("0")){
					set_screen_orientation = false;
				}else set_screen_orientation = true;
			}else set_screen_orientation = true;
			
			// auto_restart and global_time_enable are on unless the array holds a value other than
			// "1".
			if(array.containsKey("auto_restart")){
				if (array.getString("auto_restart").equals("1")){
					mRenderer.auto_restart = true;
				}else mRenderer.auto_restart = false;
			}else mRenderer.auto_restart = true;
			
			if(array.containsKey("global_time_enable")){
				if (array.getString("global_time_enable").equals("1")){
					mRenderer.global_time_enable = true;
				}else mRenderer.global_time_enable = false;
			}else mRenderer.global_time_enable = true;
			
			if(array.containsKey("horizontal_align_only")){
				if (array.getString("horizontal_align_only").equals("1")){
					mRenderer.horizontal_align_only = true;
				}else mRenderer.horizontal_align_only = false;
			}else mRenderer.horizontal_align_only = false;
			
			if(array.containsKey("auto_change_position")){
				if (array.getString("auto_change_position").equals("1")){
					mRenderer.auto_change_position = true;
				}else mRenderer.auto_change_position = false;
			}
			
			if(array.containsKey("float_enabled")){
				if (array.getString("float_enabled").equals("1")){
					mRenderer.float_enabled = true;
				}else mRenderer.float_enabled = false;
			}
				
			if(array.containsKey("enable_queue_scroll")){
				if (array.getString("enable_queue_scroll").equals("1")){
					mRenderer.enable_queue_scroll = true;
				}else mRenderer.enable_queue_scroll = false;
			}
			if(array.containsKey("three_column")){
				if (array.getString("three_column").equals("1")){
					mRenderer.queueDisplayPlugin.enable_three_column = true;
				}else mRenderer.queueDisplayPlugin.enable_three_column = false;
			}
			// display_style is read with getInt and is reset to 0 when the key is missing.
			if(array.containsKey("queue_display_style")){
				mRenderer.queueDisplayPlugin.display_style = array.getInt("queue_display_style");

			}else mRenderer.queueDisplayPlugin.display_style = 0;
			
			if(array.containsKey("offset_enabled")){
				if (array.getString("offset_enabled").equals("1")){
					mRenderer.activeSolatPlugin.offset_enabled = true;
				}else mRenderer.activeSolatPlugin.offset_enabled = false;
				
				// The offset state is sent to mService as message 139 with arg1 set to 1 or 0,
				// only for fresh input and only when mService is non-null. Replies go to
				// mMessenger, and a RemoteException is ignored.
				if(update && mRenderer.mService != null){
					 Message msg = Message.obtain(null, 139);
					 msg.replyTo = mRenderer.mMessenger;
				       try {
				    	   if(mRenderer.activeSolatPlugin.offset_enabled)
				    		   msg.arg1 = 1;
				    	   else msg.arg1 = 0;
				    	   mRenderer.mService.send(msg);
					 	} catch (RemoteException e) {
				       }
				}
			}
			
			if(array.containsKey("sound_play_enabled")){
				if (array.getString("sound_play_enabled").equals("1")){
					mRenderer.qTicketPlugin.sound_play_enabled = true;
				}else mRenderer.qTicketPlugin.sound_play_enabled = false;
			}
			
			if(array.containsKey("single_line")){
				if (array.getString("single_line").equals("1")){
					mRenderer.qTicketPlugin.single_line = true;
				}else mRenderer.qTicketPlugin.single_line = false;
			}
			
			if(array.containsKey("qticket_alphabet")){
				if (array.getString("qticket_alphabet").equals("1")){
					mRenderer.qTicketPlugin.qticket_alphabet = true;
				}else mRenderer.qTicketPlugin.qticket_alphabet = false;
			}
			
			// With fresh input in both queue and printer display mode, the ticket buttons are
			// rebuilt while _mutex is held, one per service_array entry. An entry that is not a
			// JSON object is skipped, and keys read after this point are not yet applied.
			if(update && mRenderer.queue_display_mode && mRenderer.printer_display_mode){
				mRenderer._mutex.lock();
				mRenderer.qTicketPlugin.create_button_image();
				for(int i = 0; i < mRenderer.queueDisplayPlugin.service_array.length(); i++){
					try {
						JSONObject sJobj = mRenderer.queueDisplayPlugin.service_array.getJSONObject(i);
						mRenderer.qTicketPlugin.gen_service_button(i, sJobj);
					} catch (JSONException e) {
						
					}
					
				}
				mRenderer._mutex.unlock();
			}
			
			if(array.containsKey("top_down")){
				if (array.getString("top_down").equals("1")){
					mRenderer.queueDisplayPlugin.top_down = true;
				}else mRenderer.queueDisplayPlugin.top_down = false;
			}
			
			if(array.containsKey("single_queue_unit")){
				if (array.getString("single_queue_unit").equals("1")){
					mRenderer.queueDisplayPlugin.single_queue_unit = true;
				}else mRenderer.queueDisplayPlugin.single_queue_unit = false;
				
				// A single queue unit forces total_queue_unit to 1; turning it off leaves
				// total_queue_unit unchanged.
				if(mRenderer.queueDisplayPlugin.single_queue_unit) mRenderer.queueDisplayPlugin.total_queue_unit = 1;
				
			}
			
			if(array.containsKey("solat_time_visible_enable")){
				if (array.getString("solat_time_visible_enable").equals("1")){
					mRenderer.solat_time_visible_enable = true;
				}else mRenderer.solat_time_visible_enable = false;
			}
			
			// CounterLabel takes the string as given, including an empty one, and keeps its value
			// when the key is missing.
			if(array.containsKey("counter_label")){
				mRenderer.queueDisplayPlugin.CounterLabel = array.getString("counter_label");
			}
			
			if(array.containsKey("count_down_enable_always")){
				if (array.getString("count_down_enable_always").equals("1")){
					mRenderer.count_down_enable_always = true;
				}else mRenderer.count_down_enable_always = false;
				
			}
			if(array.containsKey("reduced_permanent")){
				if (array.getString("reduced_permanent").equals("1")){
					mRenderer.reduced_permanent = true;
				}else mRenderer.reduced_permanent = false;
			}
			if(array.containsKey("always_full_screen")){
				if (array.getString("always_full_screen").equals("1")){
					mRenderer.always_full_screen = true;
				}else mRenderer.always_full_screen = false;
				
				// Full screen overrides both reduced-mode flags, including a reduced_permanent set
				// just above.
				if(mRenderer.always_full_screen) {
					mRenderer.reduced_permanent = false;
					mRenderer.always_reduced_mode = false;
				}
			}
			
			if(array.containsKey("hide_clock_maximized")){
				if (array.getString("hide_clock_maximized").equals("1")){
					mRenderer.hide_clock_maximized = true;
				}else mRenderer.hide_clock_maximized = false;
				
			}
			if(array.containsKey("hide_title")){
				if (array.getString("hide_title").equals("1")){
					mRenderer.hide_title = true;
				}else mRenderer.hide_title = false;
			}
			
			// An empty layout_style means 0; a non-numeric one throws NumberFormatException out of
			// this method.
			if(array.containsKey("layout_style")){
				String sval = array.getString("layout_style");
				if(sval.length() == 0) mRenderer.layout_style = 0;
				else mRenderer.layout_style = Integer.valueOf(sval);
				
			}else mRenderer.layout_style = 0;
			
			if(array.containsKey("stream_enable")){
				if (array.getString("stream_enable").equals("1")){
					mRenderer.stream_enable = true;
				}else mRenderer.stream_enable = false;
				
			}
			if(array.containsKey("video_as_live")){
				if (array.getString("video_as_live").equals("1")){
					mRenderer.video_as_live = true;
				}else mRenderer.video_as_live = false;
				
			}
			Log.d(tag,"1. live_link:"+mRenderer.settingPlugin.live_link+" stream_enable:"+mRenderer.stream_enable+" live_input:"+mRenderer.live_input+" video_as_live:"+mRenderer.video_as_live);
			
			if(array.containsKey("live_link")){
						
						mRenderer.settingPlugin.live_link = array.getString("live_link");
			    		
			    	}
			
			if(array.containsKey("live_link2")){
						
						mRenderer.settingPlugin.live_link2 = array.getString("live_link2");
			    		
			    	}
			
			// HDMI input turns streaming off, and video_as_live below turns both off. Example:
			// stream_enable 1 with hdmi_input 1 ends with live_input true and stream_enable false;
			// adding video_as_live 1 ends with both false.
			if(array.containsKey("hdmi_input")){
				if (array.getString("hdmi_input").equals("1")){
					mRenderer.live_input = true;
					mRenderer.stream_enable = false;
					
				}else mRenderer.live_input = false;
				
			}
			Log.d("option_set","2. live_link:"+mRenderer.settingPlugin.live_link+" stream_enable:"+mRenderer.stream_enable+" live_input:"+mRenderer.live_input+" video_as_live:"+mRenderer.video_as_live);
				
			if(mRenderer.video_as_live) {
				mRenderer.stream_enable = false;
				mRenderer.live_input = false;
			}
			
			Log.d("option_set","2. live_link:"+mRenderer.settingPlugin.live_link+" stream_enable:"+mRenderer.stream_enable+" live_input:"+mRenderer.live_input+" video_as_live:"+mRenderer.video_as_live);
			// The live branch hides videoView, raises the GL view above the HDMI group, and either
			// creates the HDMI display or starts the live stream. An existing or new HDMI display
			// is then started with audio.
			if(mRenderer.live_input || mRenderer.stream_enable ) {
				if(mRenderer.videoView != null){
					mRenderer.videoView.setVisibility(SurfaceView.GONE);
				}
				
				// hdmiGroup is only logged when null. The setZ call on API 23 and later
				// dereferences it.
				ViewGroup hdmiGroup = mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
				
				if(hdmiGroup == null) Log.d("SelnoliaHdmiDisPlay", "hdmiGroup = null");
				else Log.d("SelnoliaHdmiDisPlay", "hdmiGroup = ok");
				
				if(Build.VERSION.SDK_INT >= 23){
					hdmiGroup.setZ(-1);
					mRenderer.layoutPlugin.mGLView.setZ(1);
				}
				// setZOrderOnTop and bringToFront run on every API level, so the GL surface sits
				// above the video surface even where setZ is skipped.
				mRenderer.layoutPlugin.mGLView.setZOrderOnTop(true); 
				mRenderer.layoutPlugin.mGLView.bringToFront();
				
				// A new HDMI display is created only when none exists and streaming is off.
				// Streaming always takes the else-if, and an existing display with streaming off
				// is simply restarted below.
				if(mRenderer.layoutPlugin.mRealtekeHdmi == null && !mRenderer.stream_enable) {
					Log.d("SelnoliaHdmiDisPlay", "20");
					mRenderer.layoutPlugin.mRealtekeHdmi = new SelnoliaHdmiDisPlay(mRenderer.mContext, hdmiGroup, null, 0);
					
				}
				else if(mRenderer.stream_enable){
					Log.d("option_set","3.1 live_link:"+mRenderer.settingPlugin.live_link+" stream_enable:"+mRenderer.stream_enable+" live_input:"+mRenderer.live_input+" video_as_live:"+mRenderer.video_as_live);
					Log.d("init_vlc", "init: stream_enable:"+mRenderer.stream_enable);
					mActivity.init_live_stream();
					
					// live_input is also set for streams, so later checks such as reconfigure's
					// content query treat a stream as live input.
					mRenderer.live_input = true;
				}
				
				if(mRenderer.layoutPlugin.mRealtekeHdmi != null){
					mRenderer.layoutPlugin.mRealtekeHdmi.startDisPlay();
					mRenderer.layoutPlugin.mRealtekeHdmi.setAudio(true);
					
				}
			}else {
				// The non-live branch tears down any HDMI display and calls vlc_media_stop when
				// mActivity.isStarted is true.
				if(mRenderer.layoutPlugin.mRealtekeHdmi != null){
					Log.d("SelnoliaHdmiDisPlay", "stopDisplayzidoo");
					mRenderer.layoutPlugin.mRealtekeHdmi.exit();
					mRenderer.layoutPlugin.mRealtekeHdmi = null;
						
				}
				if(mActivity.isStarted) mActivity.vlc_media_stop();
			
			}
			
			// video_as_live is reported as live input only after the switch above, so the HDMI and
			// stream code never sees it but later checks of live_input do.
			if(mRenderer.video_as_live) 
				mRenderer.live_input = true;
			Log.d(tag,"3. live_link:"+mRenderer.settingPlugin.live_link+" stream_enable:"+mRenderer.stream_enable+" live_input:"+mRenderer.live_input+" video_as_live:"+mRenderer.video_as_live);
			
	    	if(array.containsKey("queue_phone_enabled")){
	    		if (array.getString("queue_phone_enabled").equals("1"))
	    			mRenderer.phoneno_entry = true;
	    		else mRenderer.phoneno_entry = false;
	    	}
	    	
	    	// The delays are parsed with Integer.parseInt and fall back to 200 when absent. Both
	    	// are skipped when soundPoolPlayer is null.
	    	if(array.containsKey("queue_voice_delay")){
	    		if (mRenderer.soundPoolPlayer != null)
	    			mRenderer.soundPoolPlayer.queue_voice_delay = Integer.parseInt(array.getString("queue_voice_delay"));
	    	}
	    	else if (mRenderer.soundPoolPlayer != null){
	    		mRenderer.soundPoolPlayer.queue_voice_delay = 200;
	    	}
	    	
	    	if (mRenderer.soundPoolPlayer != null){
	    		if(array.containsKey("queue_voice_delay2")){
	    			mRenderer.soundPoolPlayer.queue_voice_delay2 = Integer.parseInt(array.getString("queue_voice_delay2"));
	    		}
	    		else {
	    			mRenderer.soundPoolPlayer.queue_voice_delay2 = 200;
	    		}
	    	}
	    	
			// Saving and setting change_enabled happen only for fresh input; a replay from
			// set_configure passes update false.
			if(update ) mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"option_setting",meta_value);
			
			if(update ) mRenderer.change_enabled = true;
			
		} catch (UnserializeException e) {
			Log.e(tag, e.getMessage());
		}
		
	}
	/**
	 * Applies committee display timing, rotation, text and title colour. committe_display_max_time
	 * is multiplied by 1000 and copied to display_max_time, so 7.5 gives 7500, and
	 * committee_delay_counter_max falls back to 4 when absent. With update true,
	 * enable_committee_display requests content with code 137, and the record is saved.
	 */
	void set_committee_display(String meta_value, boolean update){
		try {
			Log.d("set_committee_display",meta_value);
    			MixedArray array = Pherialize.unserialize(meta_value).toArray();
    			if(array != null){
				if(array.containsKey("committe_display_max_time")){
					mRenderer.specialistPlugin.committe_display_max_time = (array.getFloat("committe_display_max_time")*1000f);
					
					mRenderer.specialistPlugin.display_max_time = mRenderer.specialistPlugin.committe_display_max_time;
				}
				
				if(array.containsKey("committee_delay_counter_max")){
					mRenderer.specialistPlugin.committee_delay_counter_max = array.getInt("committee_delay_counter_max");
				}else mRenderer.specialistPlugin.committee_delay_counter_max = 4;
				
				if(array.containsKey("committee_display_rotation")){
					mRenderer.specialistPlugin.committee_display_rotation = array.getInt("committee_display_rotation");
				}
				
				if(array.containsKey("committee_duty_text")){
					mRenderer.scrollPlugin.committee_duty_text  = array.getString("committee_duty_text");
				}
				
				// The title colour is stored as an opaque int through Color.rgb, so any alpha in
				// the string is dropped. An invalid string is logged and keeps the previous
				// colour.
				if(array.containsKey("committee_title_color")){
					try{
						int color = Color.parseColor(array.getString("committee_title_color"));
			    			
			    			int redv = Color.red(color);
			    			int greenv = Color.green(color);
			    			int bluev = Color.blue(color);
			    			int alphav = Color.alpha(color);
			    			
			    			mRenderer.scrollPlugin.committee_title_color = Color.rgb(redv, greenv, bluev);
				    		
				    		Log.d("set_count_down_setting","set_up");
					}catch (IllegalArgumentException ne){
							Log.d("set_count_down_setting", ne.getMessage());
				    		}
				    		
				}
				
				if(array.containsKey("enable_committee_display")){
					if (array.getString("enable_committee_display").equals("1")){
						mRenderer.specialistPlugin.enable_committee_display = true;
					}else mRenderer.specialistPlugin.enable_committee_display = false;
					
					if(update)
						mRenderer.contentPlugin.queryContent("settingPlugin",137,true);
				}
				
			}
			
			if(update ) mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"committee_display",meta_value);
			
		}catch (NullPointerException ne){
			
		}
	}
	
	/**
	 * Stores rate and freeze time on queueDisplayPlugin and forwards QoS and ward info mode to
	 * mService as message 141. It always saves the record and sets change_enabled, whatever update
	 * is. No exception from unserialize or parseFloat is caught here.
	 */
	void qos_mode_setting(String meta_value, boolean update){
		
		Log.d("qos_mode",meta_value);
		MixedArray array = Pherialize.unserialize(meta_value).toArray();
		
		// Both modes start at 0, so a record without these keys sends 0 in arg1 and arg2.
		int qos_mode = 0;
		
		int ward_info_mode = 0;
		if(array.containsKey("qos_mode")){
			if (array.getString("qos_mode").equals("1")){
				qos_mode = 1;
			}else qos_mode = 0;
		}
	
		if(array.containsKey("ward_info_mode")){
			
			if (array.getString("ward_info_mode").equals("1")){
				ward_info_mode = 1;
			}else ward_info_mode = 0;
		}
		if(array.containsKey("total_rate")){
			String sval = array.getString("total_rate");
			mRenderer.queueDisplayPlugin.total_rate = Float.parseFloat(sval);
			
		}
		if(array.containsKey("freeze_time")){
			String sval = array.getString("freeze_time");
			mRenderer.queueDisplayPlugin.freeze_time = Float.parseFloat(sval);
			
		}
		
		// This method never sets qosPluggin.qos_mode to true; a value of 1 is only passed on in
		// the service message.
		if(qos_mode == 0){
			
			mRenderer.qosPluggin.qos_mode = false;
			
		}
		
		if(mRenderer.mService != null){
			Message msg = Message.obtain(null, 141);
			msg.replyTo = mRenderer.mMessenger;
			try {
				if(qos_mode != 0) msg.arg1 = 1;
				else msg.arg1 = 0;
				msg.arg2 = 0;
				if(ward_info_mode != 0) msg.arg2 = 1;
				
				mRenderer.mService.send(msg );
    		} catch (RemoteException e) {
    		}
		}
		Log.d("qos_mode",meta_value+":"+mRenderer.venueid);
		mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid,"qos_mode",meta_value);
		// Reads the saved value back only for the log line.
		Log.d("qos_mode", "meta_value:"+mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "qos_mode"));
		
		mRenderer.change_enabled = true;
		
	}
	
	/**
	 * Copies the hadith string from a PHP-serialized array into the mutiara/hadith entry; an array
	 * without a hadith key stores nothing.
	 */
	void set_hadith_setting(String meta_value, boolean update){
		
		MixedArray array = Pherialize.unserialize(meta_value).toArray();
		if(array.containsKey("hadith")){
			mRenderer.mOpenHelper.save_meta_data("mutiara","hadith",array.getString("hadith"));
			
		}
		
	}
	
}
