/*
 * Builds a signage screen's background out of separate textured pieces placed around a content
 * rectangle, and handles the background change that follows a layout switch. changeLayout takes a
 * layout message. It stops video and clears plugin textures, plays a chime for some layout ids,
 * and resets or stops Quran playback according to forced_type. It then calls _set_background with
 * full-screen and hide flags chosen from the live-input state. _set_background either starts an
 * asynchronous SetBackground task or falls through to __set_background, which works out the
 * content rectangle from many renderer flags and appends background pieces to the renderer's
 * bitmap_list while holding its _mutex. onSettingParameterWhenDone builds a randomized transition
 * over the "backgnd_new" piece and, in portrait, places the clock, the countdown and eight
 * prayer-time circles on random grid cells.
 */
package com.obrito.signagelib;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CorePlugin;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.TransitionObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LayoutCore extends CorePlugin {
	public GLSignageBase mRenderer = null;
    
	/**
	 * Stores the renderer and writes this instance into the renderer's layoutCore field, so the
	 * two objects reference each other from construction on.
	 */
	public LayoutCore(GLSignageBase renderer){
		mRenderer =  renderer;
		mRenderer.layoutCore = this;
    }

	public View video_layout = null; 
	public boolean	resize_backgnd		= false;
	/**
	 * Source region of the background image that every piece is cut from. A piece covering a
	 * fraction of the screen takes the same fraction of this region, scaled by backgnd_w and
	 * backgnd_h and offset by backgnd_x and backgnd_y.
	 */
	public float	backgnd_w			= 0.0f;
	public float	backgnd_h			= 0.0f;
	public float	backgnd_x			= 0.0f;
	public float	backgnd_y			= 0.0f;
	
	public float	top_h			= 0.09f;
	public float	top_x			= 0.0f;
	public float	top_w			= 1.0f;
	public float	top_y			= 0.0f;
	
	public float	bottom_h		= 0.1f;
	public float	bottom_x		= 0.249f;
	public float	bottom_w		= 0.749f;
	public float	bottom_y		= 0.9f;
	
	public float	left_w			= 0.249f;
	public float	left_x			= 0.0f;
	public float	left_y			= 0.08f;
	public float	left_h			= 0.92f;
	
	/**
	 * Reduced content rectangle as screen fractions. __set_background copies it over the working
	 * rectangle when a redraw is forced in windowed mode, or when floating content is in reduced
	 * state.
	 */
	public float	content_x			= 0.249f;
	public float	content_y			= 0.09f;
	public float	content_w			= 0.749f;
	public float	content_h			= 0.80f;
	
	/**
	 * Default content rectangle, read into locals at the start of __set_background; it is not
	 * changed by that method.
	 */
	public float	rcontent_x		= 0.249f;
	public float	rcontent_y		= 0.09f;
	public float	rcontent_w		= 0.749f;
	public float	rcontent_h		= 0.80f;
	
	/**
	 * Final content rectangle that __set_background actually laid out, written back after all of
	 * its adjustments.
	 */
	public float	real_content_x	= 0.0f;
	public float	real_content_y	= 0.0f;
	public float	real_content_w	= 0.0f;
	public float	real_content_h	= 0.0f;
	
	public float	video_content_x	= 0.0f;
	public float	video_content_y	= 0.0f;
	public float	video_content_w	= 0.0f;
	public float	video_content_h	= 0.0f;
	
	/**
	 * Set true by _set_background when it starts a SetBackground task. While it stays true, both
	 * the forced and unforced paths refuse to start another task; it is not cleared in this class.
	 */
	public boolean setting_back_in_progress = false;
	public boolean rotating_theme	= true;
	public int max_theme			= 7;
	public int[] theme_list 		= {1,2,3,4,5,6,7};
	public boolean position_changed = false;
	public boolean backgnd_is_set = false;
	public boolean zoomInToAspectRatio = false;
	public boolean stretchBackgnd = false;
	
	public boolean top_left_zero_offset = false;
	
	private String tag = "layoutCore";
	
	/**
	 * Appends one visible full-screen piece, "backgnd_image", that shows the whole source region
	 * at z_order -5. The append happens under the renderer's _mutex so it does not interleave with
	 * other code that takes that lock.
	 */
	public void do_set_background(){
		float backgnd_x  	= this.backgnd_x;
		float backgnd_y  	= this.backgnd_y;
		float backgnd_w 	= this.backgnd_w;
		float backgnd_h 	= this.backgnd_h;
		BitmapTexture texture = new BitmapTexture(null,"");
		texture.s_x = backgnd_x;
		texture.s_y = backgnd_y;
		texture.s_w = backgnd_w;
		texture.s_h = backgnd_h;
		texture.x	= 0.0f;
		texture.y	= 0.0f;
		texture.w	= 1.0f;
		texture.h	= 1.0f;
		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
		texture.mode 	= 5;
		texture.texture_index = 0;
		texture.resource_file = false;
		texture.filename = "backgnd";
		
		mRenderer._mutex.lock();
		texture.ServiceID = "backgnd_image";
		texture.z_order = -5;
		texture.visible = true;
		mRenderer.bitmap_list.add(texture);
		mRenderer._mutex.unlock();
	}
	
	/**
	 * Forced calls only ever start a SetBackground task, and return whether or not they started
	 * it. Unforced calls use "backgnd_seed" as a readiness check: if that texture is missing or
	 * mode_set is false, they try to start the task and return. Otherwise they go straight to
	 * __set_background and redraw from the current background.
	 */
	public void _set_background(String tag, int id, boolean full_screen, boolean content_hide, boolean force){
		Log.d(this.tag, tag + ": "+id+": 1. set_background....screen full:"+full_screen+" forced:"+force+ 
												" squaremode:" + mRenderer.square_mode + 
												" globaltime:" +mRenderer.global_time);
		if(force){
			Log.d(this.tag, tag + ": "+id+" 2. set_background screen full:"+full_screen+" forced:"+force);
			// A new task is skipped while one is in progress, for id 107, and for id 404 while the
			// renderer is in forced_mode. mode_set and position_changed are raised before the task
			// starts.
			if(!setting_back_in_progress && !(id == 107) && !(id == 404 && mRenderer.forced_mode)){
			
				Log.d(this.tag, tag + ": "+id+": 3. set_background....screen full:"+full_screen+" forced:"+force);
				mRenderer.mode_set	= true;
				position_changed	= true;
            	setting_back_in_progress = true;
				new SetBackground(mRenderer, mRenderer.mContext, id, content_hide, null, this.tag).execute();
			}
			return;
		}
		
		if(force && mRenderer.mode_set){
			//do nothing, do not change background
		}else{
			// The background is redrawn directly only when this texture exists and mode_set is
			// already true.
			TextureObject back_texture = mRenderer.sceneSprite.texture_list.get("backgnd_seed");
			if(back_texture == null || !mRenderer.mode_set){
				
				Log.d(this.tag, tag + ": "+id+": 6. set_background....screen full:"+full_screen+" forced:"+force);

				if(!setting_back_in_progress && !(id == 107)){
					if(!(id == 404 && mRenderer.forced_mode)){
						Log.d(this.tag, tag + ": "+id+": 7. set_background....screen full:"+full_screen+" forced:"+force);
						mRenderer.mode_set	= true;
						position_changed	= true;
		            	setting_back_in_progress = true;
						new SetBackground(mRenderer, mRenderer.mContext, id, content_hide, null, this.tag + ": " + tag).execute();
						return;
					}
				}else if(setting_back_in_progress){
					Log.d(this.tag, tag + ": "+id+": setting_back_in_progress in progress...set_back_step:"+mRenderer.set_back_step);
					mRenderer.mode_set = false;
				}
				if(back_texture == null){
					return;
				}
			}
		}
		
		__set_background(tag, id, full_screen, content_hide, force);
	}
	
	public void __set_background(String tag, int id, boolean full_screen, boolean content_hide, boolean force){
		__set_background(tag, id, full_screen, content_hide, force, true);
	}
	
	/**
	 * Every field is copied into a local first, so the many adjustments below never change the
	 * stored layout. Only real_content_* is written back at the end. Each piece uses destination y
	 * measured from the bottom: a strip whose top edge is at t with height h gets y = 1 - (t + h).
	 */
	public void __set_background(String tag, int id, boolean full_screen, boolean content_hide, boolean force, boolean use_transitions){
		
		float backgnd_x  	= this.backgnd_x;
		float backgnd_y  	= this.backgnd_y;
		float backgnd_w 	= this.backgnd_w;
		float backgnd_h 	= this.backgnd_h;
		
		float rcontent_y 	= this.rcontent_y;
		float rcontent_x	= this.rcontent_x;
		float rcontent_h 	= this.rcontent_h;
		float rcontent_w 	= this.rcontent_w;
		
		float left_w		= this.left_w;
		float left_h		= this.left_h;
		
		boolean reduced_mode= mRenderer.reduced_mode;
		boolean video_full_screen_mode = mRenderer.video_full_screen_mode;
		
		Log.d(this.tag, tag + ": __set_background: id:"+id+
							" forced_mode:"+mRenderer.forced_mode+
							" forced_solat:"+mRenderer.forced_solat+
							" forced_type:"+mRenderer.forced_type+
							" img("+backgnd_x+","+backgnd_y+","+backgnd_w+","+backgnd_h+")"+
							" content_type:"+mRenderer.content_type+
							" rcontent_y:"+rcontent_y+
							"  rcontent_y:"+mRenderer.layoutPlugin(17)+
							" full_screen:"+full_screen+
							" content_hide:"+content_hide+
							" forced:"+force+
							" square_mode:"+mRenderer.square_mode+
							" reduced_mode:"+mRenderer.reduced_mode+
							" left_w:"+left_w+
							" display_content:"+mRenderer.display_content+
							" solat_time_pause:"+mRenderer.solat_time_pause+
							" pos-mode:"+mRenderer.prev_position_mode);
	
		//visibility of the background pieces created below
		boolean visible = true;
		// During a prayer-time pause, hiding content is cancelled unless content display, theater
		// mode or queue display is on. Queue display also ends the pause on the renderer. In full
		// screen, a hidden content area makes every piece created below invisible.
		if(content_hide){
			if(mRenderer.solat_time_pause){
				if(!(mRenderer.display_content || mRenderer.theater_mode() || mRenderer.queue_display_mode)){
					content_hide = false;
				}
				if(mRenderer.queue_display_mode){
					mRenderer.solat_time_pause =  false;
				}
			}
			if(full_screen){
				visible = false;
			}
		}
		boolean solat_time_pause = mRenderer.solat_time_pause;
		
		// A fresh full-screen "backgnd_new" piece is added only when content type 1 is not
		// displaying, square mode is off and content is not hidden. It starts invisible, and every
		// later piece is also created invisible. onSettingParameterWhenDone looks this piece up by
		// its ServiceID to build its transition.
		boolean show_back = (mRenderer.content_type == 1 && mRenderer.display_content)? false:true;
		if((mRenderer.square_mode))show_back = false;
		if(content_hide)show_back = false;
		if(show_back){
			Log.d(this.tag, tag + ": __set_background: id:"+id+" 101"+" transition:"+use_transitions);
			BitmapTexture texture = null; 
			texture = new BitmapTexture(null,"");
			texture.s_x = backgnd_x;
			texture.s_y = backgnd_y;
			texture.s_w = backgnd_w;
			texture.s_h = backgnd_h;
			texture.x	= 0.0f;
			texture.y	= 0.0f;
			texture.w	= 1.0f;
			texture.h	= 1.0f;
			texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
			texture.mode 	= 5;
			texture.texture_index = 0;
			texture.resource_file = false;
			texture.filename = "backgnd";
			
			mRenderer._mutex.lock();
			texture.ServiceID = "backgnd_new";
			texture.z_order = -5;
			texture.visible = false;
			// The plugin is attached to the piece only when transitions are requested; the
			// five-argument overload always requests them.
			if(use_transitions){
				texture.corePlugin = this;
			}
			mRenderer.bitmap_list.add(texture);
			mRenderer._mutex.unlock();
			visible = false;
		}else{
			// With no new background, any existing "backgnd_new" is hidden together with its
			// transition, and all eight prayer-time circles are unlinked from grid cells.
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_new");
			if(temp != null){
				if(temp.transitionObj != null){
					temp.transitionObj.hide_texture();
				}
				temp.visible = false;
				reset_solat_time_position("imsak");
				reset_solat_time_position("fajr");
				reset_solat_time_position("syuruk");
				reset_solat_time_position("dhuha");
				reset_solat_time_position("zohor");
				reset_solat_time_position("asar");
				reset_solat_time_position("maghrib");
				reset_solat_time_position("isyak");
			}
		}
		
		// In square mode with no content, reduced mode or theater mode, the video full-screen flag
		// is ignored for this layout.
		if(!mRenderer.display_content && !reduced_mode && 
				mRenderer.square_mode && !mRenderer.theater_mode())video_full_screen_mode = false;
		
		// The chained assignments here leave x and y at 0, w and h at 1, and left_w and left_h at
		// 0. That means a full-screen content rectangle with no left panel. The same pattern
		// recurs below.
		if((!mRenderer.queue_display_mode)
				&& (mRenderer.live_input && mRenderer.stream_enable)
				){
			rcontent_h = rcontent_x=left_h = rcontent_y = left_w = 0.0f;
			rcontent_w = rcontent_h = 1.0f;
		}
		// Floating content in reduced state uses the content_* rectangle and drops the left panel
		// unless the layout is full screen. Floating content not in reduced state fills the
		// screen. Without floating, a non-square, non-reduced type 1 content also fills the
		// screen.
		if(mRenderer.float_enabled){
			if(mRenderer.content_reduced_flag && (mRenderer.display_content || mRenderer.video_as_live)){
				rcontent_y 	= content_y;
				rcontent_x	= content_x;
				rcontent_h 	= content_h;
				rcontent_w 	= content_w;
				if(!full_screen)left_w = left_h = 0.0f;
			}else if(!mRenderer.content_reduced_flag && (mRenderer.display_content || mRenderer.video_as_live)){
				rcontent_h = left_h = 0.0f;
				rcontent_w = rcontent_h = 1.0f;
				rcontent_x = rcontent_y = left_w = 0.0f;
			}
		}else if(!mRenderer.square_mode && !reduced_mode && mRenderer.content_type == 1){
			rcontent_h = left_h = 0.0f;
			rcontent_w = rcontent_h = 1.0f;
			rcontent_x = rcontent_y = left_w = 0.0f;
		}
		// Windowed forced redraws override everything above with content_*. The left panel is
		// dropped when the content spans the full height (h 1 at y 0) or the full width. Any
		// full-screen mode always ends with the content filling the screen.
		if(!full_screen && !video_full_screen_mode){
			if(force){
				rcontent_y 	= content_y;
				rcontent_x	= content_x;
				rcontent_h 	= content_h;
				rcontent_w 	= content_w;
				
				if(rcontent_h == 1.0f && rcontent_y == 0.0f)left_h = 0.0f;
				if(rcontent_w == 1.0f && rcontent_x == 0.0f)left_w = 0.0f;
			}
		}else{
			rcontent_h = rcontent_x=left_h = rcontent_y = left_w = 0.0f;
			rcontent_w = rcontent_h = 1.0f;
		}
		//drawing the background pieces around the content area
        if(rcontent_y > 0.0f){
    		BitmapTexture texture = null; 
    		texture = new BitmapTexture(null,"");
    		texture.s_x = backgnd_x;
    		texture.s_y = backgnd_y;
    		texture.s_w = backgnd_w;
    		texture.s_h = backgnd_h * rcontent_y;
    		texture.x	= 0.0f;
    		texture.y	= 1.0f-rcontent_y;
    		texture.w	= 1.0f;
    		texture.h 	= rcontent_y;
    		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    		texture.mode 	= 5;
    		texture.texture_index = 0;
    		texture.resource_file = false;
    		texture.filename = "backgnd";
    		
    		
    		mRenderer._mutex.lock();
    		texture.ServiceID = "backgnd_top";
    		texture.z_order = -5;
    		// Square mode raises the top and bottom strips from z_order -5 or -4 to -1.
    		if(mRenderer.square_mode)texture.z_order = -1;
    		texture.visible = visible;
    		mRenderer.bitmap_list.add(texture);
    		mRenderer._mutex.unlock();
        }else{
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_top");
			// When a strip is not needed, an existing texture with the same ServiceID from an
			// earlier layout is hidden rather than removed. Square mode leaves it as it is.
			if(temp != null && !mRenderer.square_mode){
				temp.visible = false;
			}
		}
        
        // Left panel cut from the matching part of the source region. With the defaults (left_x 0,
        // left_y 0.08, left_w 0.249, left_h 0.92) it takes source x from backgnd_x, source y from
        // 0.08 of the region height, and screen y from 0 up to 0.92.
        if(left_w > 0.0f){
    		BitmapTexture texture = null; 
    		texture = new BitmapTexture(null,"");
    		texture.s_x = left_x * backgnd_w + backgnd_x;
    		texture.s_y = left_y * backgnd_h + backgnd_y;
    		texture.s_w = backgnd_w * left_w;
    		texture.s_h = backgnd_h * left_h;
    		texture.x	= left_x;
    		texture.y	= 1.0f-(left_y + left_h);
    		texture.w	= left_w;
    		texture.h 	= left_h;
    		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    		if(mRenderer.square_mode){
    			texture.color = new float[] {0.5f,0.5f,0.5f,0.85f};
    		}
    		texture.mode 	= 5;
    		texture.texture_index = 0;
    		texture.resource_file = false;
    		texture.filename = "backgnd";
    		
    		
    		texture.ServiceID = "left_side_1";	
    		// The left panel is shown only in reduced mode or for id 399. In queue display mode it
    		// is lifted to z_order 3; floating or printer display pushes it to -1 and hides it,
    		// and reduced content pushes it to -2. Square mode overrides all of this with z_order
    		// -4 and a dimmed, slightly transparent tint.
    		texture.visible = visible ? reduced_mode:false;
    		if(id == 399)texture.visible = visible;
			if(mRenderer.queue_display_mode){
    			texture.z_order = 3;
    			if(mRenderer.float_enabled || mRenderer.printer_display_mode){
    				texture.z_order = -1;
    				texture.visible = false;
    			}else if(mRenderer.content_reduced_flag && mRenderer.display_content){
    				texture.z_order = -2;
    				texture.visible = visible;
    			}
    		}else{
    			texture.z_order = -4;
    		}
    		if(mRenderer.square_mode){
    			texture.visible = visible;
    			texture.z_order = -4;
    		}
    		mRenderer._mutex.lock();
    		mRenderer.bitmap_list.add(texture);
    		mRenderer._mutex.unlock();
        }else{
				TextureObject temp = mRenderer.sceneSprite.texture_list.get("left_side_1");
				if(temp != null && !mRenderer.square_mode){
					temp.visible = false;
				}
		}
        
        // Left strip from the screen edge to the content's left edge; it is present only when the
        // content is inset horizontally.
        if(rcontent_x > 0.0f){
    		BitmapTexture texture = null; 
    		texture = new BitmapTexture(null,"");
    		texture.s_x = backgnd_x;
    		texture.s_y = backgnd_y;
    		texture.s_w = backgnd_w * rcontent_x;
    		texture.s_h = backgnd_h;
    		texture.x	= 0.0f;
    		texture.y	= 0.0f;
    		texture.w	= rcontent_x;
    		texture.h 	= 1.0f;
    		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    		texture.mode 	= 5;
    		texture.texture_index = 0;
    		texture.resource_file = false;
    		texture.filename = "backgnd";
    		
    		
    		mRenderer._mutex.lock();
    		texture.ServiceID = "backgnd_side_1";
    		texture.z_order = -5;
    		texture.visible = visible;
    		mRenderer.bitmap_list.add(texture);
    		mRenderer._mutex.unlock();
        }else{
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_side_1");
			if(temp != null){
				temp.visible = false;
			}
		}
        
        // Bottom strip below the content. With rcontent_y 0.09 and rcontent_h 0.80 the content
        // ends at 0.89, so the strip is 0.11 high at screen y 0. Its source starts at 0.89 of the
        // region height.
        if(rcontent_y + rcontent_h < 1.0f ){
    		BitmapTexture texture = null; 
    		texture = new BitmapTexture(null,"");
    		texture.s_x = backgnd_x;
    		texture.s_y = backgnd_h * (rcontent_y+rcontent_h) + backgnd_y;
    		texture.s_w = backgnd_w;
    		texture.s_h = backgnd_h * (1.0f-(rcontent_y+rcontent_h));
    		texture.x	= 0.0f;
    		texture.y	= 0.0f;
    		texture.w	= 1.0f;
    		texture.h 	= 1.0f-(rcontent_y+rcontent_h);
    		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    		texture.mode 	= 5;
    		texture.texture_index = 0;
    		texture.resource_file = false;
    		texture.filename = "backgnd";
    		
    		mRenderer._mutex.lock();
    		texture.ServiceID = "backgnd_bottom";
    		texture.z_order = -4;
    		if(mRenderer.square_mode)texture.z_order = -1;
    		texture.visible = visible;
    		mRenderer.bitmap_list.add(texture);
    		mRenderer._mutex.unlock();
        }else{
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_bottom");
			if(temp != null && !mRenderer.square_mode){
				temp.visible = false;
			}
		}
        
        // Right strip after the content. With rcontent_x 0.249 and rcontent_w 0.749 it is about
        // 0.002 wide at x about 0.998, so float rounding decides whether it appears at all.
        if(rcontent_x + rcontent_w < 1.0f ){
    		BitmapTexture texture = null; 
    		texture = new BitmapTexture(null,"");
    		texture.s_x = backgnd_w * (rcontent_x+rcontent_w) + backgnd_x;
    		texture.s_y = backgnd_y;
    		texture.s_w = backgnd_w * (1.0f-(rcontent_x+rcontent_w));
    		texture.s_h = backgnd_h;
    		texture.x	= rcontent_x+rcontent_w;
    		texture.y	= 0.0f;
    		texture.w	= 1.0f-(rcontent_x+rcontent_w);
    		texture.h 	= 1.0f;
    		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    		texture.mode 	= 5;
    		texture.texture_index = 0;
    		texture.resource_file = false;
    		texture.filename = "backgnd";
    		
    		mRenderer._mutex.lock();
    		texture.ServiceID = "backgnd_side_2";
    		texture.z_order = -5;
    		texture.visible = visible;
    		mRenderer.bitmap_list.add(texture);
    		mRenderer._mutex.unlock();
        }else{
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_side_2");
			if(temp != null){
				temp.visible = false;
			}
		}
        real_content_x = rcontent_x;
        real_content_y = rcontent_y;
        real_content_w = rcontent_w;
        real_content_h = rcontent_h;
        //show content
		if((!content_hide && !mRenderer.live_input)
				|| (mRenderer.live_input && mRenderer.get_video_content() == null && !content_hide)){
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_content");
			if(temp != null && visible){
				temp.setVisible();
			}
			
    		BitmapTexture texture = null; 
    		texture = new BitmapTexture(null,"");
    		texture.s_x = backgnd_x + backgnd_w * rcontent_x;
    		texture.s_y = backgnd_y + rcontent_y * backgnd_h;
    		texture.s_w = backgnd_w * rcontent_w;
    		texture.s_h = backgnd_h * rcontent_h;
    		texture.x	= rcontent_x;
    		texture.y	= 1.0f-(rcontent_y + rcontent_h);
    		texture.w	= rcontent_w;
    		texture.h 	= rcontent_h;
    		texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    		// The content piece is tinted in reduced non-floating queue display, in square mode,
    		// and while Quran playback runs outside auto-play. Queue display uses a light tint
    		// (full white for printer display), and the other cases a darker one. Outside square
    		// mode, with no content displayed, it returns to full white.
    		if(

    				(mRenderer.queue_display_mode && reduced_mode && !mRenderer.float_enabled)
    				|| mRenderer.square_mode
    				|| (!mRenderer.auto_play_mode() && 
    					(mRenderer.play_quran_mode() || mRenderer.play_quran_start()))
    				){

    			if(mRenderer.queue_display_mode){

    				if(mRenderer.printer_display_mode){
    					texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    				}else{
    					texture.color = new float[] {0.8f,0.8f,0.8f,0.92f};
    				}
    			}else{
    				texture.color = new float[] {0.6f,0.6f,0.6f,0.92f};
    			}
    			
    			if(!mRenderer.square_mode && !mRenderer.display_content){
    				texture.color = new float[] {1.0f,1.0f,1.0f,1.0f};
    			}
    		}

    		texture.mode 	= 5;
    		texture.texture_index = 0;
    		texture.resource_file = false;
    		texture.filename = "backgnd";

    		mRenderer._mutex.lock();
    		texture.ServiceID = "backgnd_content";
    		texture.z_order = -4;
    		texture.visible = visible;
    		mRenderer.bitmap_list.add(texture);
    		mRenderer._mutex.unlock();
		}else{
			TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_content");
			if(temp != null && !mRenderer.square_mode){
				temp.visible = false;
			}
		}
	}

	//picks a free backgnd_<col>_<row> cell and links the named circle to it
	Map set_random_position(Map storage, String circle_name, int slot, int row, boolean remove_circle, boolean animated){
		int count = 0;		
		int col = 0;
		int circle_row = 0;
		int col_max = mRenderer.potrait_mode ? 3:7;
		int col_min = 0;
		int row_max = 3;
		int row_min = 0;
		String key = null;	
		do{
			col_min = 0;
			col_max = mRenderer.potrait_mode ? 3:7;
			col = new Random().nextInt(col_max - col_min + 1) + col_min;
			row_min = mRenderer.potrait_mode ? 4:0;
			row_max = mRenderer.potrait_mode ? 6:3;
			circle_row = new Random().nextInt(row_max - row_min + 1) + row_min;
			if(remove_circle)circle_row = row;
			key = "backgnd_" + String.format("%02d", col) + 
					"_" + String.format("%02d", circle_row);
			if(storage.get(key) == null){
				TextureObject temp = mRenderer.sceneSprite.texture_list.get(key);
				if(temp != null){
					temp.temp_x = 0.0f;
					temp.temp_y = 0.0f;
					temp.x_shift = 0;
					temp.y_shift = 0;
				}
				storage.put(key, new Object());
				TextureObject texture = mRenderer.sceneSprite.texture_list.get(circle_name);
				if(texture != null){
					texture.linkObj = key;
					texture.animated = animated;
				}
				break;
			}
		}while(++count <=32);
		return storage;
	}
	

	/**
	 * Unlinks a circle from any grid cell and stops its animation; circles with no texture are
	 * ignored.
	 */
	void reset_solat_time_position(String circle_name){
		TextureObject texture_0 = mRenderer.sceneSprite.texture_list.get(circle_name);
		if(texture_0 != null){
			texture_0.linkObj = "";
			texture_0.animated = false;
		}
	}

	@Override
	public void onSettingParameterWhenDone() {
		final String tag = this.tag;
		TextureObject temp = mRenderer.sceneSprite.texture_list.get("backgnd_new");
		if(temp != null){
			TransitionObject temp_tran = new TransitionObject(
					mRenderer, 
					"backgnd",
					temp, 
					0.0f,	
					0.0f, 
					1.0f,
					1.0f);
			int direction = new Random().nextInt(4) + 0;
			int steps = new Random().nextInt(12) + 1;
			int cols = new Random().nextInt(10) + 1;
			int step = new Random().nextInt(5) + 0;
			int initial_dtalpha = new Random().nextInt(12) + 0;
			int step_multiplier = new Random().nextInt(6) + 0;
			int reversed = new Random().nextInt(2) + 0;
			
			Log.d(this.tag, "__set_background: backgnd_new("+temp.s_x+","+temp.s_y+","+temp.s_w+","+temp.s_h+")");
			mRenderer.analogClock.global_clock_size = 0.28f;
			mRenderer.analogClock.global_radius_clock = 0.38f;
			mRenderer.analogClock.global_clock_size_main = 0.28f;
			// Portrait fixes the grid at 8 columns and 4 steps when neither content nor global
			// time is shown. Otherwise it uses 4 columns and 2 steps, with smaller clocks when
			// only global time is on. In landscape, rand values 2 and 5 (two chances in six) force
			// 4 columns and 8 steps.
			if(mRenderer.potrait_mode){
				if(!mRenderer.display_content && !mRenderer.global_time){
					cols = 8;
					steps = 4;
				}else{
					if(!mRenderer.display_content && mRenderer.global_time){
						mRenderer.analogClock.global_clock_size = 0.14f;
						mRenderer.analogClock.global_radius_clock = 0.20f;
						mRenderer.analogClock.global_clock_size_main = 0.18f;
					}
					cols = 4;
					steps = 2;
				}
			}else{
				int rand = new Random().nextInt(6) + 0;
				if(rand != 0 && rand != 1 && rand != 3 && rand !=4){
					cols = 4;
					steps = 8;
				}
			}

			// nextInt(7) gives 0 to 6 and values above 4 are clamped to 4, so type 4 comes up with
			// odds 3 in 7. Portrait always uses type 4 with direction 0. Forced modes in landscape
			// re-roll any type other than 4 once and set direction to 0.
			int transition_type = new Random().nextInt(7) + 0;
			if(transition_type > 4)transition_type = 4;
			if(mRenderer.potrait_mode){
				direction = 0;
				transition_type = 4;
			}else if(transition_type != 4 && (mRenderer.forced_mode || mRenderer.forced_solat)){
				transition_type = new Random().nextInt(7) + 0;
				if(transition_type > 4)transition_type = 4;
				direction = 0;
			}
			
			// Printer display uses the do_transition overload that takes an extra trailing 0.0f
			// argument; everything else uses the nine-parameter form.
			if(mRenderer.printer_display_mode){
				temp_tran.do_transition(
					tag,
					direction,
					transition_type, 
					steps, 
					cols,
					step, initial_dtalpha, step_multiplier, reversed, 0.0f);
			}else{
				temp_tran.do_transition(
						tag,
						direction,
						transition_type, 
						steps, 
						cols,
						step, 
						initial_dtalpha, 
						step_multiplier, 
						reversed);
			}
			
			//prayer time circle
			if(mRenderer.potrait_mode){
				// The analog clock goes on a random cell in row 1, columns 0 to 2. Its size is
				// twice the cell's shorter side, divided by screen height and width. For a cell at
				// x 270 with w 270 and h 300 on a width of 1080: size is 540, cd_w is 0.5, and
				// cd_x is 0.25 + 0.25 - 0.25 = 0.25.
				if(!mRenderer.display_content && !mRenderer.global_time){
					int col = new Random().nextInt(3) + 0;
					new Random().nextInt(3);
					
					String key = "backgnd_" + String.format("%02d", col) + 
							"_" + String.format("%02d", 1);
					temp = mRenderer.sceneSprite.texture_list.get(key);
					if(temp != null){
						
						mRenderer.analogClock.forced_position = true;
						float temp_size = (temp.h < temp.w ? temp.h : temp.w) * 2.0f;
						float cd_h = temp_size/mRenderer.mScreenHeight;
						float cd_w = temp_size/mRenderer.mScreenWidth;
						mRenderer.analogClock.cd_w = cd_w;
						mRenderer.analogClock.cd_h = cd_h;

						mRenderer.analogClock.cd_x = temp.x/mRenderer.mScreenWidth +  
								temp.w*2.0f/mRenderer.mScreenWidth/2.0f - cd_w/2.0f;
						mRenderer.analogClock.cd_y = temp.y/mRenderer.mScreenHeight +  
								temp.h*2.0f/mRenderer.mScreenHeight/2.0f - cd_h/2.0f; 
					}
					
					col = new Random().nextInt(3) + 0;
					new Random().nextInt(3);
					
					// The countdown uses a row 3 cell with a multiplier of 2. Forced modes instead
					// pick columns 0 to 1 in rows 5 to 6, with a multiplier of 3, giving a larger
					// countdown.
					key = "backgnd_" + String.format("%02d", col) + 
							"_" + String.format("%02d", 3);
					float countdown_multiplier = 2.0f;
					if(mRenderer.forced_mode || mRenderer.forced_solat){
						int col_0 = new Random().nextInt(2) + 0;
						int row_0 = new Random().nextInt(2) + 5;
						key = "backgnd_" + String.format("%02d", col_0) + 
								"_" + String.format("%02d", row_0);
						
						countdown_multiplier = 3.0f;
					}
					temp = mRenderer.sceneSprite.texture_list.get(key);
					if(temp != null){
						
						mRenderer.countDownEvent.forced_position = true;
						float temp_size = (temp.h < temp.w ? temp.h : temp.w) * countdown_multiplier;
						float cd_h = temp_size/mRenderer.mScreenHeight;
						float cd_w = temp_size/mRenderer.mScreenWidth;
						mRenderer.countDownEvent.cd_w = cd_w;
						mRenderer.countDownEvent.cd_h = cd_h;

						mRenderer.countDownEvent.cd_x = temp.x/mRenderer.mScreenWidth +  
								temp.w* countdown_multiplier/mRenderer.mScreenWidth/2.0f - cd_w/2.0f;
						mRenderer.countDownEvent.cd_y = temp.y/mRenderer.mScreenHeight +  
								 temp.h* countdown_multiplier/mRenderer.mScreenHeight/2.0f - cd_h/2.0f; 
					}
					
					// One map is shared by all eight calls so no two circles get the same cell.
					// With remove_circle (rand not 0 or 2, four chances in six), each row 6, 5 and
					// 4 holds three circles (two in row 4) across the four portrait columns.
					// Otherwise the circles spread over the twelve cells of rows 4 to 6.
					Map storage = Collections.synchronizedMap(new HashMap());
					
					int rand = new Random().nextInt(6) + 0;
					boolean remove_circle = false;
					
					if(rand != 0 && rand != 2){
						remove_circle = true;
					}
					
					storage = set_random_position(storage, "imsak", 0, 6, remove_circle, false);
					storage = set_random_position(storage, "fajr", 1, 6, remove_circle, false);
					storage = set_random_position(storage, "syuruk", 2, 6, remove_circle, false);
					storage = set_random_position(storage, "dhuha", 3, 5, remove_circle, false);
					storage = set_random_position(storage, "zohor", 4, 5, remove_circle, false);
					storage = set_random_position(storage, "asar", 5, 5, remove_circle, false);
					storage = set_random_position(storage, "maghrib", 6, 4, remove_circle, false);
					storage = set_random_position(storage, "isyak", 7, 4, remove_circle, false);
				}else{
					reset_solat_time_position("imsak");
					reset_solat_time_position("fajr");
					reset_solat_time_position("syuruk");
					reset_solat_time_position("dhuha");
					reset_solat_time_position("zohor");
					reset_solat_time_position("asar");
					reset_solat_time_position("maghrib");
					reset_solat_time_position("isyak");
				}
			}else{
				// In landscape, both branches unlink all eight circles.
				if((mRenderer.display_content || mRenderer.global_time) || mRenderer.square_mode
						|| mRenderer.forced_mode || mRenderer.forced_solat
						){

						reset_solat_time_position("imsak");
						reset_solat_time_position("fajr");
						reset_solat_time_position("syuruk");
						reset_solat_time_position("dhuha");
						reset_solat_time_position("zohor");
						reset_solat_time_position("asar");
						reset_solat_time_position("maghrib");
						reset_solat_time_position("isyak");
					}else{

						reset_solat_time_position("imsak");
						reset_solat_time_position("fajr");
						reset_solat_time_position("syuruk");
						reset_solat_time_position("dhuha");
						reset_solat_time_position("zohor");
						reset_solat_time_position("asar");
						reset_solat_time_position("maghrib");
						reset_solat_time_position("isyak");
						
					}
			}
			
		}
	}
	/**
	 * Does nothing while the renderer has no texture list. Layout id 0 clears state but triggers
	 * no background redraw. Every redraw here passes force true, so _set_background only starts a
	 * SetBackground task and never redraws directly.
	 */
	public void changeLayout(final String tag, Message msg){
		
		if((mRenderer.sceneSprite.texture_list) == null)return;
		
		int id = msg.arg1;
		Log.d(this.tag, tag+": changeLayout: layoutType:"+id);
		
		// Forced mode stops a playing video and clears scroll textures. Renderer textures, and
		// banner textures unless the banner is held, are cleared whenever live input is off or
		// forced mode is on.
		if(mRenderer.forced_mode && mRenderer.videoView.isPlaying()){
			Log.d(this.tag, tag+": stopPlayback:13");
			clearVideoTexture();
			mRenderer.videoView.stopPlayback();
		}
		if(mRenderer.forced_mode)mRenderer.scrollPluginclear_texture();
		if(!mRenderer.live_input || (mRenderer.forced_mode)){
			mRenderer.clear_texture();
			if(!mRenderer.banner_hold())mRenderer.bannerPluginclear_texture();
		}
		switch (msg.arg1) {
		case 1:
			mRenderer.bannerPluginclear_texture(this.tag);
			break;
		case 3:
			mRenderer.bannerPluginclear_texture(this.tag);
			break;
		// Ids 2 and 4 also play the prayer-time chime once. The completion listener stops and
		// releases the player, so each call owns exactly one player until the sound ends.
		case 2:
		case 4:
			mRenderer.bannerPluginclear_texture(this.tag);
			final MediaPlayer mp;
			mp = MediaPlayer.create(mRenderer.mContext, R.raw.solat_time);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setLooping(false); // Set looping
			Log.d(this.tag, tag+": beep sound start");
			mp.start();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.release();
					Log.d(LayoutCore.this.tag, tag+": beep sound stop");
				}
			});
			break;
		}
		//reset quran
		if(mRenderer.enable_autoplay_quran() && mRenderer.forced_type == 7
				&& !mRenderer.play_quran_mode()
				){
			mRenderer.quranPluginsuraID(1);
			String sura = mRenderer.mOpenHelper.get_meta_data("read_whole_chapter", "sura");
			if(sura.length() > 0)mRenderer.quranPluginsuraID(Integer.valueOf(sura));
			
			mRenderer.quranPluginverseID(0);
			String verse = mRenderer.mOpenHelper.get_meta_data("read_whole_chapter", "verse");
			if(verse.length() > 0)mRenderer.quranPluginverseID(Integer.valueOf(verse));
			Log.d(this.tag, tag+":1. sura:"+mRenderer.quranPluginsuraID()+" verse:"+mRenderer.quranPluginverseID()+" sura:"+sura+" verse:"+verse);
			mRenderer.check_quran_ready();
			Log.d(this.tag, tag+": 2. sura:"+mRenderer.quranPluginsuraID()+" verse:"+mRenderer.quranPluginverseID()+" sura:"+sura+" verse:"+verse);
		}else if(mRenderer.forced_type == 5
				|| mRenderer.forced_type == 6
				|| mRenderer.forced_type == 8
				){
			mRenderer.clear_texture();
			mRenderer.bannerPluginresetBanner(this.tag+":0");
			mRenderer.queueDisplayPluginclear_texture();
			// A pending start begins playback, passing true only for type 8. An active playback
			// with type 6 is marked as not auto-stopped and receives a PlayQuran service intent
			// that carries both pause and stop.
			if(mRenderer.play_quran_start()){
				if(mRenderer.forced_type == 8)
					mRenderer.start_play_quran(true);
				else
					mRenderer.start_play_quran(false);
			}else if(mRenderer.play_quran_mode()
					&& mRenderer.forced_type == 6){
				mRenderer.auto_play_quran_stopped(false);
				Intent msgIntent = new Intent(mRenderer.mContext, PlayQuran.class);
				msgIntent.putExtra("pause", true);
				msgIntent.putExtra("stop", true);
				mRenderer.mContext.startService(msgIntent);
			}
		}else{
			// Any other forced_type clears the pending start. If Quran had been playing,
			// forced_type is reset to 0 and textures are cleared.
			mRenderer.play_quran_start(false);
			if(mRenderer.quran_start_playing()){
				mRenderer.forced_type = 0;
				mRenderer.quran_start_playing(false);
				mRenderer.clear_texture();
			}
		}
		// Auto-play with a banner during Quran type 8 switches to square mode with position 5 for
		// the small banner or 4 for the full one. It resets scrolling and rotation, sets
		// time_accumlated to 11000, resets the banner and video index, and clears mode_set.
		if(mRenderer.auto_play_mode() && mRenderer.show_banner_when_play_quran() &&
						(mRenderer.play_quran_mode() || mRenderer.play_quran_start())
						&& mRenderer.forced_type == 8
						){
			//auto play mode banner display
			if(mRenderer.show_banner_small_when_play_quran()){
				//small banner
				mRenderer.position_change(5);
			}else{
				//full banner
				mRenderer.position_change(4);
			}
			mRenderer.square_mode = true;
			mRenderer.square_horiz_scroll = false;
			mRenderer.square_horiz_scroll_mode = false;
			mRenderer.scroll_type = 0;
			mRenderer.square_rotation = 0;
			mRenderer.time_accumlated = 11000;
			mRenderer.bannerPluginresetBanner(this.tag+":-1");
			mRenderer.video_index(-1);
			position_changed = true; mRenderer.mode_set	= false;
			
			if(msg.arg1 != 0){
				// Live input redraws windowed when content is reduced (temporarily or permanently)
				// and full screen otherwise. Content is hidden, and the video resized to match,
				// unless video is treated as live and there is no video content. Without live
				// input the layout is always windowed with content shown.
				if(mRenderer.live_input){
						if(mRenderer.content_reduced_flag || mRenderer.reduced_permanent){
							if(mRenderer.get_video_content() == null && mRenderer.video_as_live){
								_set_background(tag,msg.arg1, false, false, true);
							}else{
								_set_background(tag,msg.arg1, false, true, true);
								video_reduced_screen(tag,msg.arg1);
							}
						}else{
							if(mRenderer.get_video_content() == null && mRenderer.video_as_live){
								_set_background(tag,msg.arg1, true, false, true);
							}else{
								_set_background(tag,msg.arg1, true, true, true);
								video_full_screen(tag,msg.arg1);
							}
						}
					}else{
						_set_background(tag,msg.arg1, false, false, true);
					}
			}

		}else{
			// Outside that banner mode, a pending Quran start moves the layout to position 6.
			if(mRenderer.play_quran_start()){
				mRenderer.position_change(6);
			}
			
			if(msg.arg1 != 0){
				if(mRenderer.live_input){
					if(mRenderer.content_reduced_flag || mRenderer.reduced_permanent){
						if(mRenderer.get_video_content() == null && mRenderer.video_as_live){
							_set_background(tag,msg.arg1, false, false, true);
						}else{
							_set_background(tag,msg.arg1, false, true, true);
							video_reduced_screen(tag,msg.arg1);
						}
					}else{
						if(mRenderer.get_video_content() == null && mRenderer.video_as_live){
							_set_background(tag,msg.arg1, true, false, true);
						}else{
							_set_background(tag,msg.arg1, true, true, true);
							video_full_screen(tag,msg.arg1);
						}
					}
				}else{
					_set_background(tag,msg.arg1, false, false, true);
				}
			}
		}
	}
	
	/**
	 * Has no body here; changeLayout calls it just before stopping video playback, and a subclass
	 * may override it.
	 */
	public void clearVideoTexture(){
		
	}
	
	/**
	 * Has no body here; changeLayout calls it after a full-screen live-input redraw that hides
	 * content.
	 */
	public void video_full_screen(String tag,int id){
		
	}
	/**
	 * Has no body here; changeLayout calls it after a reduced live-input redraw that hides
	 * content.
	 */
	public void video_reduced_screen(String tag,int id){
		
	}
}
