/*
 * Drives the round status indicator in the renderer's top bar, which shows download progress,
 * quranPlugin playback time, the solat pause count or connection state. downloadProgress takes
 * broadcast intents and records download_progress and progress_enabled from their result code.
 * create_progress adds the disc textures and text labels once, each bitmap_list addition under the
 * renderer's _mutex. update_progress runs with the elapsed time, reads those fields plus renderer
 * and connection state, then places, colours, labels and spins the "progress_backgnd" texture and
 * the "progress_text" label, returning early if that texture is not in sceneSprite.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.util.Log;

import com.obrito.signagelib.GLSignage;
import com.obrito.signagelib.GenerateTexture;
import com.obrito.signagelib.SignageApplication;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class ProgressPlugin {
    public GLSignageEx mRenderer = null;
    /**
     * Accumulated elapsed time that drives the spin, reset to zero once it passes 1800.
     */
    float total_lapse = 0;
    public String tag = "progressPlugin";
	/**
	 * Fraction from 0 to 1; any value above 0 shows the disc with a percentage label and makes it
	 * spin.
	 */
	public float download_progress = 0.0f;
    public boolean progress_enabled = false;

    public ProgressPlugin(GLSignage mRenderer) {
        this.mRenderer = (GLSignageEx) mRenderer;
    }
    
    /**
     * Dispatches on the "result" extra; a missing extra reads as 0 and, like any unlisted code,
     * changes nothing.
     */
    public void downloadProgress(Intent iint) {
		int id = iint.getIntExtra("result", 0);
		Log.d(tag, "id:"+id);

		switch (id) {
		case (100):{
			// This local variable shadows the field, so code 100 only calls
			// quranPlugin.quran_down_load once progress reaches 1 and leaves the displayed
			// progress untouched.
			float download_progress = iint.getFloatExtra("download_progress", 0);
			if(download_progress >= 1f) {
				mRenderer.quranPlugin.quran_down_load();
			}
			break;
		}
		case (150):{
			iint.getIntExtra("PROGRESS", 0);
			download_progress = iint.getFloatExtra("download_progress", 0);
			// A finished download is stored as 0, so update_progress stops showing the percentage
			// and the spin.
			if(download_progress >= 1f) download_progress = 0f;
			break;
		}
		case (250):{
			progress_enabled = true;
			break;
		}
		case (350):{
			download_progress = 0;
			progress_enabled = false;
			break;
		}
		case (1000):{
			// Code 1000 runs GenerateTexture with argument 15 on its own thread, so the intent
			// handler returns without waiting for it.
			GenerateTexture gt = new GenerateTexture(mRenderer, 15);
    		Thread loadTreadmapselection = new Thread(gt);
    		loadTreadmapselection.start();
			break;
		}
		}		
	}
    
    /**
     * Adds three textures to bitmap_list: the "progress_backgnd" disc, a hidden "end" layer and a
     * "delay_info" layer. It also adds the "progress_text" label and, when possible, the
     * "delay_info_label" text. The visible argument applies only to the disc and its label.
     */
    public void create_progress(boolean visible) {
    	BitmapTexture _texture_object = null;
    	_texture_object = new BitmapTexture(null, "");
    	
        // The region and mode set first are reassigned a few lines below, so each texture ends
        // with region 0, 401, 400, 400 and mode 0x5.
        _texture_object.s_x = 23;
        _texture_object.s_y = 129;
        _texture_object.s_w = 205;
        _texture_object.s_h = 192;
        float col[] = {1f, 1f, 1f, 0.68f};
        _texture_object.color = col;
        float col2[] = {0.0f, 0.95f, 0.15f, 0.88f};
        _texture_object.color2 = col2;
        _texture_object.mode = 0x3;
        _texture_object.s_x = 0; 
        _texture_object.s_y = 401;
        _texture_object.s_w = 400;
        _texture_object.s_h = 400;
        _texture_object.mode = 0x5;
        _texture_object.filename = mRenderer.texture_file;
        _texture_object.resource_file = false;
        _texture_object.z_order = 3;
        _texture_object.texture_index = 0;
        _texture_object.visible = visible;
        _texture_object.ServiceID = "progress_backgnd";
        // Each add to bitmap_list is guarded by _mutex.
        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(_texture_object);
        mRenderer._mutex.unlock();
        
        TextObject progress_text_object = new TextObject("100", new float[]{1f, 1f, 1f, 1f});
        progress_text_object.z_order = 5;
        progress_text_object.visible = visible;
        mRenderer.tm.addText("progress_text", progress_text_object);
        
        _texture_object = new BitmapTexture(null, "");
        _texture_object.s_x = 23;
        _texture_object.s_y = 129;
        _texture_object.s_w = 205;
        _texture_object.s_h = 192;
        float col3[] = {0.35f, 0.35f, 0.35f, 0.65f};
        _texture_object.color = col3;
        float col4[] = {0.15f, 0.15f, 0.15f, 0.75f};
        _texture_object.color2 = col4;
        _texture_object.mode = 0x3;
        _texture_object.s_x = 0; 
        _texture_object.s_y = 401;
        _texture_object.s_w = 400;
        _texture_object.s_h = 400;
        _texture_object.mode = 0x5;
        _texture_object.filename = mRenderer.texture_file;
        _texture_object.resource_file = false;
        _texture_object.texture_index = 0;
        _texture_object.z_order = 1;
        _texture_object.visible = true;
        // The "end" layer starts hidden, because this later assignment overrides the true above.
        _texture_object.visible = false;
        _texture_object.ServiceID = "end";
        _texture_object.touch_filtered = false;
        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(_texture_object);
        mRenderer._mutex.unlock();

        _texture_object = new BitmapTexture(null, "");
        _texture_object.s_x = 23;
        _texture_object.s_y = 129;
        _texture_object.s_w = 205;
        _texture_object.s_h = 192;
        float col5[] = {0.75f, 0.75f, 0.75f, 0.55f};
        _texture_object.color = col5;
        _texture_object.mode = 0x3;
        _texture_object.s_x = 0; 
        _texture_object.s_y = 401;
        _texture_object.s_w = 400;
        _texture_object.s_h = 400;
        _texture_object.mode = 0x5;
        _texture_object.filename = mRenderer.texture_file;
        _texture_object.resource_file = false;
        _texture_object.texture_index = 0;
        _texture_object.z_order = 3;
        _texture_object.visible = true;
        _texture_object.ServiceID = "delay_info";
        _texture_object.touch_filtered = true;
        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(_texture_object);
        mRenderer._mutex.unlock();
        
        // The delay info label is added only once the renderer's text manager has been created.
        if(mRenderer.tm_created) {
        	TextObject delay_info_text_object = new TextObject("", new float[]{0f, 0f, 0f, 0.65f});
            delay_info_text_object.z_order = 4;
            delay_info_text_object.visible = true;
            mRenderer.tm.addText("delay_info_label", delay_info_text_object);
        }
    }

    void update_progress(long lapsed) {
    	TextureObject texture_object = mRenderer.sceneSprite.texture_list.get("progress_backgnd");
    	if(texture_object == null) return;
    	float top_h = mRenderer.layoutPlugin.top_h;
    	boolean connection_status = SignageApplication.getConnectionStatus();
        // Hidden at zero progress unless Quran play mode, queue display mode, solat pause or a
        // connection status shows it. Further down, active progress forces it on, and the
        // maximised-clock content mode hides it last of all.
        if(download_progress == 0) {
        	texture_object.visible = false;
        }
        else texture_object.visible = true;
        
        if(texture_object.visible == false && mRenderer.play_quran_mode()) {
        	texture_object.visible = true;
        }
        
        if(mRenderer.queue_display_mode || mRenderer.solat_time_pause || connection_status) {
        	texture_object.visible = true;
        }
        
        // Both branches store the same region, normalised by the texture size. With a 1024-pixel
        // texture, s_y = 401/1024 ≈ 0.392 and s_h ≈ 0.392 + 0.391 = 0.782.
        if(mRenderer.clock_square_backgnd() && !mRenderer.play_quran_mode() && !mRenderer.solat_time_pause) {
	        texture_object.s_x = 0f / texture_object.s_width;
	        texture_object.s_y = 401f / texture_object.s_height;
	        texture_object.s_w = texture_object.s_x + 400f / texture_object.s_width;
	        texture_object.s_h = texture_object.s_y + 400f / texture_object.s_height;
        }
        else {
	        texture_object.s_x = 0f / texture_object.s_width;
	        texture_object.s_y = 401f / texture_object.s_height;
	        texture_object.s_w = texture_object.s_x + 400f / texture_object.s_width;
	        texture_object.s_h = texture_object.s_y + 400f / texture_object.s_height;
        }
        
        if(progress_enabled || download_progress > 0) {
	        texture_object.s_x = 0f / texture_object.s_width;
	        texture_object.s_y = 401f / texture_object.s_height;
	        texture_object.s_w = texture_object.s_x + 400f / texture_object.s_width;
	        texture_object.s_h = texture_object.s_y + 400f / texture_object.s_height;
        	texture_object.visible = true;
        	texture_object.enabled_animate_angle = false;
        	texture_object.mScreenWidth = mRenderer.mScreenWidth;
        	texture_object.mScreenHeight = mRenderer.mScreenHeight;
	        // spin the progress disc, one full turn per cycle
	        float delta = lapsed;
	        total_lapse += delta;
	        float one_cycle = 1800f;
	        if(total_lapse > one_cycle) total_lapse = 0;
	        float total_angle = total_lapse * ((float)Math.PI) * 360f;        
	        float angle = total_angle/one_cycle;
	        texture_object.angle = -angle / 180f;
        }
        else {
          texture_object.angle = 0;
        }
        
        // size is the top band's height. Layout style 1 fixes it at 0.085, and Quran play uses a
        // fixed 0.153 by 0.1224.
        float size = top_h;
        if(mRenderer.layout_style == 1) size = 0.085f;
        if(mRenderer.queue_display_mode && mRenderer.potrait_mode && mRenderer.printer_display_mode) {
        	size = (float)mRenderer.layoutPlugin.top_h;
        }
        float size_h = size * 0.75f;
        if(mRenderer.play_quran_mode()) {
        	size = 0.153f;
        	size_h = 0.1224f;
        }
        // Scaling by the screen aspect keeps the disc square in pixels. On 1920×1080 with size_h
        // 0.09, size_w = 0.050625, and both sides come to 97.2 pixels.
        float size_w = mRenderer.mScreenHeight * size_h / mRenderer.mScreenWidth;
        // The left edge sits 0.245 plus 1.25 disc widths left of the top band's right edge. With
        // the date hidden the gap shrinks to 0.15, and in digital mode without x shift the disc
        // sits flush.
        float x = (mRenderer.layoutPlugin.top_x + mRenderer.layoutPlugin.top_w) - (0.245f + size_w * 1.25f);
        if(mRenderer.queue_display_mode || mRenderer.solat_time_pause || connection_status) {
        	if(mRenderer.tm.getObject("date").visible == false) x = mRenderer.layoutPlugin.top_x + mRenderer.layoutPlugin.top_w - (0.15f + size_w * 1.25f);
        	if(mRenderer.digital_mode && !(mRenderer.x_shifted)) x = mRenderer.layoutPlugin.top_x + mRenderer.layoutPlugin.top_w - size_w * 1.25f;
        }
        
        // Centres a box of 0.8·size_h inside the top band of height size, measured down from 1.0.
        float y = 1.0f - (mRenderer.layoutPlugin.top_y + size) + (size - size_h * 0.8f) / 2.0f;

        if(mRenderer.play_quran_mode()) {
        	float screen_height = mRenderer.mScreenHeight;
        	float screen_width = mRenderer.mScreenWidth;
        	x = 1.0f - (size_w * 1.1f + 0.09137501f);
        	y = 0.01f;
        }

        TextObject text_object = mRenderer.tm.getObject("progress_text");
        if(text_object != null) {
        	text_object.visible = texture_object.visible;
        	if(mRenderer.display_content && !mRenderer.queue_display_mode && 
        			!mRenderer.reduced_mode && !mRenderer.float_enabled && mRenderer.hide_clock_maximized) text_object.visible = false;
        	// Label width scales with text length over 4, so a 4-character "100%" spans 0.87 of
        	// the disc width. The label is centred on the disc at 0.75 of its height.
        	text_object.w = size_w * 0.87f * (float)text_object.text.length()/4.0f;
        	text_object.x = x + 1*(size_w - text_object.w)/2.0f;
	        text_object.h = size_h * 0.75f;
	        text_object.y = y + (size_h - text_object.h)*1f/2.0f;
	        String progress_text = "";
	        text_object.color = new float[]{1f, 1f, 1f, 1f};
	        // Label priority: the download percentage comes first, e.g. 0.456 shows "45%" since
	        // the cast truncates. Next comes quranPlugin's play_quran_duration, or "auto". Then
	        // solat_count in faint white; otherwise the label is empty.
	        if(download_progress > 0) {
	            progress_text = String.format("%d", (int)(download_progress*100)) + "%";
	        }
	        else if(mRenderer.play_quran_mode()) {
	        	progress_text = String.format("%d", (int)mRenderer.quranPlugin.play_quran_duration);
	        	if(mRenderer.quranPlugin.auto_play_mode) progress_text = "auto";
	        }
	        else if(mRenderer.solat_time_pause) {
	        	progress_text = String.valueOf(mRenderer.solat_count);
	        	float[] col = {1f, 1f, 1f, 0.19f};
	        	text_object.color = col;
	        }
	        mRenderer.tm.putText("progress_text", progress_text);
		}


        // Red when there is no connection status and no solat pause, so only in queue display
        // mode. Otherwise green, brighter when a network connection is reported. During solat
        // pause it is nearly transparent, green with a network connection and red without one.
        if(mRenderer.queue_display_mode || mRenderer.solat_time_pause || connection_status) {
            if(connection_status == false && mRenderer.solat_time_pause == false) {
	            float col[] = {0.95f, 0.0f, 0.0f, 0.85f};
	            texture_object.color = col;
	            float col2[] = {0.65f, 0.25f, 0.25f, 1.0f};
	            texture_object.color2 = col2;
            }
            else {
	            float col[] = {0.0f, 0.75f, 0.0f, 0.85f};
	            texture_object.color = col;
	            float col2[] = {0.15f, 0.65f, 0.15f, 1.0f};
	            texture_object.color2 = col2;
	            if(SignageApplication.get_network_connection()) {
	            	float col3[] = {0.0f, 1.0f, 0.0f, 0.87f};
		            texture_object.color = col3;
		            float col4[] = {0.15f, 0.85f, 0.15f, 1.0f};
		            texture_object.color2 = col4;
	            }
	            if(mRenderer.solat_time_pause) {
	            	if(SignageApplication.get_network_connection()) {
	            		float col3[] = {0.0f, 1.0f, 0.0f, 0.1f};
			            texture_object.color = col3;
			            float col4[] = {0.15f, 0.65f, 0.15f, 0.15f};
			            texture_object.color2 = col4;
		            }
	            	else {
		            	float col3[] = {1.0f, 0.0f, 0.0f, 0.1f};
			            texture_object.color = col3;
			            float col4[] = {0.65f, 0.15f, 0.15f, 0.15f};
			            texture_object.color2 = col4;
	                }
	            }
            }
        }
        // Progress green overrides the connection colours, except in queue display mode.
        if(progress_enabled || download_progress > 0) {
        	if(!mRenderer.queue_display_mode) {
            float col[] = {0.0f, 0.85f, 0.0f, 0.85f};
            texture_object.color = col;
            float col2[] = {0.05f, 0.45f, 0.05f, 1.0f};
            texture_object.color2 = col2;
        	}
        }
        // o_x and o_y are set to the disc's centre, half a width and half a height in from x and
        // y.
        texture_object.o_x = x + size_w/2;
        texture_object.o_y = y + size_h/2;
        
        if(mRenderer.display_content && !mRenderer.queue_display_mode && 
    			!mRenderer.reduced_mode && !mRenderer.float_enabled && mRenderer.hide_clock_maximized) texture_object.visible = false;
    	// The normalised position and size are multiplied by the screen dimensions to get pixels
    	// before the triangles are built.
    	texture_object.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
    			size_w*mRenderer.mScreenWidth, size_h*mRenderer.mScreenHeight, 
        		texture_object.s_x, texture_object.s_y, texture_object.s_w, texture_object.s_h, texture_object.color);
    }
}
