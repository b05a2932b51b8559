/*
 * Places and shows or hides the title banner texture "venue_name_horiz" and its background
 * "top_backgnd", working in screen fractions that are multiplied by screen size when each texture
 * is uploaded. update_title_plugin starts from the top-area rectangle in the renderer's
 * layoutPlugin and replaces it for layout_style 1. It then decides banner visibility from many
 * renderer mode flags, computes x, y, w and h, and calls convertTextToTriangleInfo. The same
 * fields are reused for the background, which starts from the banner's visibility and is stacked
 * below it through z_order. Nothing is drawn when the banner texture is missing.
 */
package com.obrito.signagecore;

import com.bravivex.lib.TextureObject;

public class TitlePlugin {

	public GLSignageEx mRenderer;
	/**
	 * Last rectangle computed, as fractions of the screen; once the background exists, these end
	 * up holding the background's rectangle, not the banner's.
	 */
	public float x=0,y=0,w=0,h=0;

	public TitlePlugin(GLSignageEx instance) {
		mRenderer = instance;
	}

	public  void update_title_plugin(long currentTime) {
		float top_x =mRenderer.layoutPlugin.top_x;
		float top_y =mRenderer.layoutPlugin.top_y;
		float top_h =mRenderer.layoutPlugin.top_h;
		float top_w =mRenderer.layoutPlugin.top_w;
	    // Layout style 1 moves the top band, for example bottom_h 0.2 and content_h 0.5 give top_y
	    // = 1 - 0.19 + 0.04 = 0.85.
	    if (mRenderer.layout_style==1) {
			top_y=1-mRenderer.layoutPlugin.bottom_h*0.95f+mRenderer.layoutPlugin.content_h*0.08f;
			top_h=0.095f;
		}
		TextureObject banner_tex = mRenderer.sceneSprite.texture_list
				.get("venue_name_horiz");
		if (banner_tex != null) {
			// Reset every frame; set true only where the banner is pushed right of the clock
			// square below.
			mRenderer.x_shifted=false;
			if (mRenderer.forced_mode) mRenderer.square_horiz_scroll_mode=false;
			   // The banner is shown only in these modes; the checks that follow can only hide it,
			   // until layout_style 1 and hide_title decide last.
			   if ((mRenderer.reduced_mode && (mRenderer.display_content || mRenderer.disable_content||mRenderer.live_input)) || mRenderer.queue_display_mode || mRenderer.small_analog_clock
					   || mRenderer.quranPlugin.play_quran_mode || mRenderer.square_horiz_scroll_mode || mRenderer.theater_mode())
			   {
				  banner_tex.visible=true;
			   } else {
				  banner_tex.visible=false;
			   }
			   if (mRenderer.quranPlugin.play_quran_mode)   banner_tex.visible=false;
			   if (mRenderer.queue_display_mode && mRenderer.display_content && mRenderer.float_enabled && (!mRenderer.content_reduced_flag
					   && mRenderer.horizontal_align && !mRenderer.top_align ||(mRenderer.horizontal_align && mRenderer.top_align))) {
					banner_tex.visible=false;
			   }
			   if (!mRenderer.queue_display_mode && !mRenderer.display_content && mRenderer.solat_time_pause && !mRenderer.hide_rotating_name_calendar && !mRenderer.square_mode) {
				   banner_tex.visible=false;
			   }
			   if (!mRenderer.queue_display_mode && mRenderer.display_content && mRenderer.solat_time_pause && !mRenderer.reduced_mode && !mRenderer.square_mode) {
				   banner_tex.visible=false;
			   }
			   
			    this.x=top_x;
			    if (!mRenderer.float_enabled || !mRenderer.display_content) {
				   if (mRenderer.queue_display_mode || mRenderer.small_analog_clock) {
				       if (!mRenderer.display_content && !mRenderer.disable_content && !mRenderer.small_analog_clock && !mRenderer.specialistPlugin.pluggin_display_toggle&&!mRenderer.live_input) {
				       if (mRenderer.enlarge_count_down&& mRenderer.count_down_enable) {
				    	   // Shifts right by a square of height top_h converted to a width
				    	   // fraction, for example 1920x1080 with top_h 0.1 gives 1080*0.1/1920 =
				    	   // 0.05625, plus 0.0001.
				    	   this.x = mRenderer.mScreenHeight*top_h/mRenderer.mScreenWidth + top_x + 0.0001f;
				    	   mRenderer.x_shifted=true;
					    }
				       } else {
			    	     this.x = mRenderer.mScreenHeight*top_h/mRenderer.mScreenWidth + top_x + 0.0001f;
			    	     mRenderer.x_shifted=true;
				       }
				    }
			     }
			 
			   // && binds before ||, so x is reset whenever the clock is hidden, or with live
			   // input and no small clock.
			   if (!mRenderer.small_analog_clock && mRenderer.live_input || !mRenderer.clock_visible) {
				   this.x=top_x;
			   }
			   
			   this.h= top_h;
			   if (mRenderer.layout_style==1) this.h = 0.085f;
			   
   			   this.w = top_w*0.7f;
   			   // Width is derived from h and the texture region's proportions, scaled by 0.95.
   			   this.w = this.h*0.95f*(banner_tex.s_w - banner_tex.s_x)*banner_tex.s_width /(banner_tex.s_height *(banner_tex.s_h - banner_tex.s_y));
   			   // Caps the width at what is left of 0.95 of top_w after the clock square, for
   			   // example h 0.1 on 1920x1080 gives (0.95 - 0.05635)*top_w.
   			   if (this.w>(0.95f-(this.h*mRenderer.mScreenHeight/mRenderer.mScreenWidth+0.0001f))*top_w) this.w=(0.95f-(this.h*mRenderer.mScreenHeight/mRenderer.mScreenWidth+0.0001f))*top_w;
   			   
   			   // With real_w above 0.65, landscape screens shrink the banner to 70%; portrait
   			   // keeps it.
   			   if (mRenderer.real_w>0.65f) {
   				   if (mRenderer.mScreenWidth<mRenderer.mScreenHeight) {
   					   this.w*=1.0f;
   				   } else {
   				       this.w=  this.w*0.7f;
   				   }
   			   }
   			   
				// Centres the banner in the band, for example top_y 0, top_h 0.1 and h 0.1 give y
				// = 1 - 0.095 + 0.05 - 0.05 = 0.905.
				this.y = 1 - (top_y+top_h)*0.95f + top_h/2f - this.h/2f;
                // In square modes and layout_style 1, the banner is centred between two side
                // margins of shiftx (bottom_h as a width fraction), sits just under bottom_h, and
                // is raised to z_order 2.
                if ((mRenderer.square_horiz_scroll_mode && mRenderer.square_mode) || (mRenderer.square_mode && (!mRenderer.solat_time_pause)&&!mRenderer.live_input)
                		|| mRenderer.layout_style==1
                		) {
              	  float shiftx=	mRenderer.layoutPlugin.bottom_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
              	  float total_w=1-2*shiftx;
              	  this.h=0.085f; 
					if (mRenderer.potrait_mode) this.h=this.h/1.75f;
              	  this.y = mRenderer.layoutPlugin.bottom_h-this.h*1.1f;
					if (mRenderer.potrait_mode) this.y = mRenderer.layoutPlugin.bottom_h-this.h*0.90f;
              	  this.w = this.h*0.75f*(banner_tex.s_w - banner_tex.s_x)*banner_tex.s_width /(banner_tex.s_height *(banner_tex.s_h - banner_tex.s_y));
				   if (this.w>(0.75f-(this.h*mRenderer.mScreenHeight/mRenderer.mScreenWidth+0.01f))*total_w) this.w=(0.75f-(this.h*mRenderer.mScreenHeight/mRenderer.mScreenWidth+0.01f))*total_w;
				   if (mRenderer.potrait_mode) this.w*=1.25f;
              	  this.x = shiftx +total_w/2f-this.w/2f;
              	  
              	  banner_tex.z_order = 2;
                } else {
                	// A banner already shifted past the clock gets a further 0.015 gap.
                	if (this.x>top_x) this.x+=0.015f;
                }
                
                // Overrides every earlier visibility decision: the banner shows unless a
                // prayer-time pause shows its own panel; hide_title still wins.
                if (mRenderer.layout_style==1) {
                	if (mRenderer.solat_time_pause)
                	 banner_tex.visible=(!mRenderer.solat_time_visible);
                	else
                	 banner_tex.visible = true;	
                }
                if (mRenderer.hide_title) banner_tex.visible=false;

			   banner_tex.color = mRenderer.title_color;
		       banner_tex.convertTextToTriangleInfo(
				mRenderer.mScreenWidth*this.x,
				mRenderer.mScreenHeight*this.y, 
				mRenderer.mScreenWidth*this.w,
				mRenderer.mScreenHeight*this.h, 
				banner_tex.s_x, banner_tex.s_y, banner_tex.s_w,
				banner_tex.s_h, banner_tex.color);

			// top_backgnd

			TextureObject backgnd_tex = mRenderer.sceneSprite.texture_list
					.get("top_backgnd");
			if (backgnd_tex != null) {
				// The background starts from the banner's visibility; during quran playback it
				// shows as a full-screen dim layer unless show_banner_when_play_quran is set.
				backgnd_tex.visible=banner_tex.visible;
				if (mRenderer.quranPlugin.play_quran_mode) {
						backgnd_tex.visible=true;
						if (mRenderer.quranPlugin.show_banner_when_play_quran) backgnd_tex.visible=false;
				}
				
				this.h = top_h;
				
				this.x = top_x;
				// Works out to 1 - (top_y + top_h), the band's lower edge.
				this.y = (1 - (top_y+top_h)
						+ top_h/2f)- top_h/2f;
				if (mRenderer.layout_style==1)  this.y=mRenderer.layoutPlugin.bottom_h-0.0969f;
			
				this.w = top_w;
				backgnd_tex.color = mRenderer.top_backgnd_color;
				// In square modes the background takes bottom_x and bottom_w, half of
				// bottom_h*0.94 as height, and alpha 0.78.
				if ((mRenderer.square_horiz_scroll_mode && mRenderer.square_mode)
						|| (mRenderer.square_mode && (!mRenderer.solat_time_pause)&&!mRenderer.live_input)) {
					float shiftx=	mRenderer.layoutPlugin.bottom_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
					this.w = (1 - 2*shiftx);
					this.x = shiftx;
					
					this.w = (mRenderer.layoutPlugin.bottom_w);
					this.x = mRenderer.layoutPlugin.bottom_x;
					
					this.h = mRenderer.layoutPlugin.bottom_h*0.94f/2;
					this.y = mRenderer.layoutPlugin.bottom_h/2;
					
					float color[] = mRenderer.top_backgnd_color;
					// A new array is built so top_backgnd_color keeps its own alpha.
					backgnd_tex.color = new float[] { color[0], color[1], color[2],0.78f};
				}
				// Quran playback covers the whole screen at z_order 1 with a fixed dark grey;
				// otherwise the background sits at -2, or -1 in square modes.
				if(mRenderer.quranPlugin.play_quran_mode) {
					this.w=1;this.y=0;this.h=1;this.x=0;
					backgnd_tex.z_order=1;
					backgnd_tex.color = new float[] { 0.15f,0.15f,0.15f,0.78f};
				} else {
					backgnd_tex.z_order=-2;
					if ((mRenderer.square_horiz_scroll_mode)||(mRenderer.square_mode && (!mRenderer.solat_time_pause))) 
					  backgnd_tex.z_order=-1;
				}
				
				if (mRenderer.layout_style==1) {
						backgnd_tex.z_order=-1;
		                	if (mRenderer.solat_time_pause )
		                	 backgnd_tex.visible=(!mRenderer.solat_time_visible);
		                	else
		                	 backgnd_tex.visible=true;	
						   backgnd_tex.color = mRenderer.top_backgnd_color;
				}
				
				if (mRenderer.hide_title) backgnd_tex.visible = false;
	         		if (backgnd_tex.visible && banner_tex!=null) {	
	               	 // Keeps the background two layers below the banner, for example 0 under a
	               	 // banner at z_order 2.
	               	 backgnd_tex.z_order=banner_tex.z_order-2;
	            	}   
				 
				backgnd_tex.convertTextToTriangleInfo(
						mRenderer.mScreenWidth*this.x,
						mRenderer.mScreenHeight*this.y, 
						mRenderer.mScreenWidth*this.w,
						mRenderer.mScreenHeight*this.h, 
						backgnd_tex.s_x, backgnd_tex.s_y, backgnd_tex.s_w,
						backgnd_tex.s_h, backgnd_tex.color);
			}
		}

	}
}
