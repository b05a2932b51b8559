/*
 * Runs one rotating banner slot for an OpenGL signage renderer. getNextBanner takes a message
 * whose obj is a JSON banner entry. It either starts a background load (SetBackground) or a banner
 * texture load (SetBannerTask), or it skips the entry by advancing the index. update_banner is
 * called with elapsed time on every update. When it sees that the loaded banner texture has become
 * visible, it advances the index, places the banner in screen fractions and starts its transition.
 * Both paths read and write shared state: banner_index, banner_request_issued, banner_duration,
 * banner_started, banner_hold, layout_changed and design. pauseBanner, resumeBanner and
 * resetBanner lock this class's _mutex; texture removal locks the renderer's mutex.
 * update_inner_banner_position separately computes a floating inner-view rectangle and writes it
 * into the renderer's float_x/y/w/h.
 */
package com.obrito.signagecore;

import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obrito.signagelib.BannerCore;
import com.obrito.signagelib.GLSignage;
import com.obrito.signagelib.SetBackground;
import com.obrito.signagelib.SetBannerTask;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.TransitionObject;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner logic on top of BannerCore. Most fields cast mRenderer to GLSignageEx and read or write
 * that renderer's layout, plugin and video state directly, so the renderer must be a GLSignageEx
 * for any method here to run.
 */
public class BannerPlugin extends BannerCore 
{
    
	/**
	 * Pixel width over pixel height of the area the banner is fitted into, recomputed by
	 * update_banner when keep_aspect_ratio is set. For a 1920x1080 screen with ww = 1 and hh = 1
	 * it is 1920/1080 ≈ 1.778.
	 */
	public float display_ratio = 0f;
	
	/**
	 * Read by update_inner_banner_position and its square-mode branch. update_banner sets it to
	 * true on every pass through the aspect-ratio branch.
	 */
	public boolean right_align = false;
    /**
     * x, y, w and h hold the last rectangle update_banner passed to the banner texture. They are
     * fractions of the screen, with y measured from the bottom.
     */
    public float x = 0;
    public float y = 0;
    public float w = 0;
    public float h = 0;
    /**
     * Height multiplier applied in the aspect-ratio branch of update_banner: 1.3 for live-input
     * overlay banners, otherwise 1.
     */
    public float resize = 1f;
    /**
     * Set when a design banner's transition starts, together with the forced positions of the
     * analog clock and countdown. getNextBanner clears all three when the next entry has no
     * design, or the renderer is in square mode.
     */
    public boolean forced_set = false;
    
    public BannerPlugin(GLSignage signage)
    {
        super(signage);

    }	
    
	/**
	 * Set by pauseBanner (first pause only) and by resumeBanner. update_banner consumes it to show
	 * the current banner again in its new size without advancing the index, but only on an update
	 * where no new banner was detected.
	 */
	public boolean layout_changed = false;
	
    /**
     * One-shot flag from resumeBanner. It gives the re-shown banner a 0.5 move lapse on the next
     * layout_changed pass and is then cleared.
     */
    private boolean resumed = false;

    public boolean banner_started = false;
    public boolean jbanner_enabled = true;
    public boolean all_banner_enabled = true;
    public boolean banner_start_enabled = false;
    public JSONArray all_banner = null;
    public JSONArray square_banner_array = null;
    public JSONArray rect_array = null;
    public JSONArray jbanner_array = null;
    public String tag = "bannerPlugin";
    /**
     * True between pauseBanner and resumeBanner. While true, update_banner shrinks the banner to
     * 18% (12% in portrait) of its computed size and moves it to the content area origin.
     */
    public boolean banner_hold = false;
    public boolean keep_aspect_ratio = true;
    /**
     * Fair lock that guards the pause, resume and reset updates of the shared banner counters. It
     * is a different lock from mRenderer._mutex, which the texture-removal methods take.
     */
    public final Lock _mutex = new ReentrantLock(true);
	
	/**
	 * Computes the floating inner-view rectangle and stores it in the renderer's float_x, float_y,
	 * float_w and float_h. y is the bottom edge measured from the bottom of the screen, so 1 -
	 * (top_h + inner_h + gap) puts the box's top edge gap below the top band. For example, top_h
	 * 0.1, inner_h 0.3 and gap 0.006 give 0.594. The branches choose the side and gap from the
	 * renderer's float, reduced, horizontal and alignment flags.
	 */
	public void update_inner_banner_position()
	{
    	// Runs only when there is no live input and no content is shown, or when live input has
    	// content_type 0 or 1, or video is not treated as live, or always_inner_view is set.
    	// Otherwise nothing is written and float_* keep their previous values.
    	if (!mRenderer.live_input && !mRenderer.display_content || mRenderer.live_input && (mRenderer.content_type == 0 || mRenderer.content_type == 1 || !mRenderer.video_as_live || ((GLSignageEx)mRenderer).always_inner_view))
		{
    	// Inner size is specialistPlugin's inner size scaled by enlarge_scale. getNextBanner sets
    	// that scale to 1.25 when mode_set is false, which turns an inner_w of 0.3 into 0.375.
    	float inner_w =  ((GLSignageEx)mRenderer).specialistPlugin.inner_w * ((GLSignageEx)mRenderer).enlarge_scale;
    			
    	float inner_h = ((GLSignageEx)mRenderer).specialistPlugin.inner_h * ((GLSignageEx)mRenderer).enlarge_scale;

    	float plugin_y;
		
    	// Default left margin. Right-side placements use 1 - (0.002 + inner_w) so the box ends the
    	// same 0.002 from the right edge; with inner_w 0.375 that gives x = 0.623.
    	float plugin_x = 0.002f;
    	
		if (mRenderer.float_enabled)
		{
			// Floating with reduced content. Horizontal layouts offset y by an extra 1/6 of the
			// screen above the bottom band, or below the top band. Vertical layouts hang the box
			// under the top band.
			if (mRenderer.content_reduced_flag || mRenderer.reduced_mode)
			{
				if (mRenderer.horizontal_align)
				{
					// In horizontal layouts the box goes to the right when the renderer is not
					// right-aligned and is top-aligned, or is showing live video as live, which
					// places it on the side opposite the alignment flag.
					if (!mRenderer.right_align && (mRenderer.top_align || mRenderer.live_input && mRenderer.video_as_live))
						plugin_x = 1f - (0.002f + inner_w);
					
					if (mRenderer.top_align)
					{
						// Top-aligned: the box sits 0.06 plus 1/6 below the top band, using
						// layoutCore's top_h rather than layoutPlugin's.
						plugin_y = 1f - (mRenderer.layoutCore.top_h + inner_h + 0.06f + (1f/6f));
					}
					else
					{
						plugin_y = ((GLSignageEx)mRenderer).layoutCore.bottom_h + 0.004f + (1f/6f);
					}
				}
				else
				{
					if (mRenderer.right_align)
						plugin_x = 1f - (0.002f + inner_w);
					
					// Vertical layout: 0.006 gap under the top band, widened to 0.06 when
					// layout_style is 1.
					plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.006f);
					
					if (mRenderer.layout_style == 1)
						plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.06f);
				}
				
			} else
			{
				// Floating without reduced content follows the same pattern with a 0.04 gap.
				// Outside the horizontal branch the side is taken from this plugin's right_align,
				// not the renderer's.
				if (mRenderer.horizontal_align)
				{
					if (!mRenderer.right_align && mRenderer.top_align)
						plugin_x = 1f - (inner_w + 0.002f);
					
					if (!mRenderer.top_align)
					{
						plugin_y = ((GLSignageEx)mRenderer).layoutPlugin.bottom_h + 0.004f + (1f/6f);
					}
					else
					{
						plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.04f + (1f/6f));
					}
				}
				else
				{
					if (right_align)
						plugin_x = 1f - (0.002f + inner_w);
					
					plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.004f);
				}
				
				// layout_style 1 overrides y for both horizontal and vertical layouts in this
				// branch.
				if (mRenderer.layout_style == 1)
					plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.04f);
			}
		}
		else if (!mRenderer.horizontal_align)
		{
			// Not floating, vertical layout: default x is 0.04. The renderer's reduced_mode flips
			// which value of right_align sends the box to the right.
			plugin_x = 0.04f;
			if (mRenderer.reduced_mode ? !mRenderer.right_align : mRenderer.right_align)
				plugin_x = 1f - (0.002f + inner_w);
			
			plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.008f);
			
			if (mRenderer.layout_style == 1)
				plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.06f);
		}
		else
		{
			// horizontal layout without floating: side follows this plugin's own mode and alignment
			if (reduced_mode)
				plugin_x = right_align ? 1f - (0.002f + inner_w) : 0.04f;
			else
				plugin_x = right_align ? 0.04f : 1f - (0.002f + inner_w);
			
			// Not top-aligned places the box 1/6 above the bottom band; top-aligned places it
			// directly on the bottom band plus 0.004.
			if (!mRenderer.top_align)
			{
				plugin_y = ((GLSignageEx)mRenderer).layoutPlugin.bottom_h + 0.004f + (1f/6f);
			}
			else
			{
				plugin_y = ((GLSignageEx)mRenderer).layoutPlugin.bottom_h + 0.004f;
			}
			
			if (mRenderer.layout_style == 1)
				plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.top_h + inner_h + 0.04f);
		}
    
    	// When the specialist display toggle is on in a bottom-aligned vertical layout, y is
    	// raised so the box stays above the lower quarter of the content. For example, bottom_h
    	// 0.1 and content_h 0.6 give a floor of 0.254.
    	if (((GLSignageEx)mRenderer).specialistPlugin.pluggin_display_toggle && !mRenderer.top_align && !mRenderer.horizontal_align && plugin_y < ((GLSignageEx)mRenderer).layoutPlugin.bottom_h + ((GLSignageEx)mRenderer).layoutPlugin.content_h / 4f + 0.004f)
    	{
    		plugin_y = ((GLSignageEx)mRenderer).layoutPlugin.bottom_h + ((GLSignageEx)mRenderer).layoutPlugin.content_h / 4f + 0.004f;
    	}
    	// Square mode without live input replaces the whole rectangle with the left panel, or the
    	// content panel when right_align is set, then switches the renderer to single mode.
    	if (!mRenderer.solat_time_pause && mRenderer.square_mode && !mRenderer.live_input)
		{
		plugin_x = ((GLSignageEx)mRenderer).layoutPlugin.left_x;
	    plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.left_y + ((GLSignageEx)mRenderer).layoutPlugin.left_h);
	    inner_w =  ((GLSignageEx)mRenderer).layoutPlugin.left_w;
	    inner_h = ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	    if (right_align)
  	  	{
  	  		plugin_x = ((GLSignageEx)mRenderer).layoutPlugin.content_x;
		    plugin_y = 1f - (((GLSignageEx)mRenderer).layoutPlugin.content_y + ((GLSignageEx)mRenderer).layoutPlugin.content_h);
		    inner_w =  ((GLSignageEx)mRenderer).layoutPlugin.content_w;
		    inner_h = ((GLSignageEx)mRenderer).layoutPlugin.content_h;
  	  	}
	    
	    ((GLSignageEx)mRenderer).always_single_mode();
		}
    	 
    	 // Portrait screens override every earlier choice with a near full-width strip starting at
    	 // the bottom band. Its height fraction is screen width divided by screen height.
    	 if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) 
    	 {
    		   plugin_x = 0.001f;
    		   plugin_y = ((GLSignageEx)mRenderer).layoutPlugin.bottom_h;
    		   inner_w = 0.998f;
       		   inner_h = mRenderer.mScreenWidth / mRenderer.mScreenHeight;
    	 }
    	 
      	((GLSignageEx)mRenderer).float_x = plugin_x;
    	((GLSignageEx)mRenderer).float_y = plugin_y;
    	((GLSignageEx)mRenderer).float_w = inner_w;
    	((GLSignageEx)mRenderer).float_h =  inner_h;
		}
	} 
	
	/**
	 * Called when a load finishes. It promotes the pending ids (banner_idd, fader_idd) to the
	 * active ids on the renderer's bannerPlugin and marks it started, so update_banner notices the
	 * new texture once it becomes visible.
	 */
	@Override
    public void onSettingParameterWhenDone()
    {

    	((GLSignageEx)mRenderer).bannerPlugin.banner_id =  ((GLSignageEx)mRenderer).bannerPlugin.banner_idd;
        ((GLSignageEx)mRenderer).bannerPlugin.fader_id  =  ((GLSignageEx)mRenderer).bannerPlugin.fader_idd;
        ((GLSignageEx)mRenderer).bannerPlugin.banner_started = true;
    }


    /**
     * Hides the active banner and fader without removing them from the texture list. The
     * transition is hidden first, then the texture is marked invisible; an id with no texture is
     * skipped.
     */
    public void hide_texture()
    {
        TextureObject banner = mRenderer.sceneSprite.texture_list.get(banner_id);
        if (banner != null) 
		{
            if (banner.transitionObj != null)
            {
                   banner.transitionObj.hide_texture();
            }
            
            banner.visible = false;

		}
 
        TextureObject fade_banner = mRenderer.sceneSprite.texture_list.get(fader_id);
        if (fade_banner != null)
        {
               if (fade_banner.transitionObj != null)
               {
               		fade_banner.transitionObj.hide_texture();
               }
            	
               fade_banner.visible = false;
        }
    }
	
	/**
	 * Handles one banner entry from msg.obj, which must be a JSONObject. It first releases any
	 * forced clock and countdown positions and applies live-input pausing. It then picks one of
	 * four paths, logged as mode-set(0) to mode-set(3), from mode_set, setting_back_in_progress
	 * and whether the back video is playing. A rejected entry is skipped by incrementing
	 * banner_index, clearing banner_request_issued and zeroing banner_duration, so the next cycle
	 * requests the following entry.
	 */
	void getNextBanner(String fromwhere, Message msg)
	{
			// Undoes the forced positions that update_banner set for a design banner once the next
			// entry has no design, or square mode is active.
			if (forced_set && ((JSONObject)msg.obj)  != null && (((GLSignageEx)mRenderer).square_mode  == true  || !((JSONObject)msg.obj).has("design")))
			{
				((GLSignageEx)mRenderer).analogClock.forced_position = false;
		    	((GLSignageEx)mRenderer).countDownEvent.forced_position = false;
		    	forced_set = false;
			}
			
			if (((GLSignageEx)mRenderer).live_input )
			{
				// With live input, either video inner pause flag or the specialist toggle pauses
				// the banner and stops here. Otherwise a held banner is resumed and processing
				// continues.
				if ( ( ((GLSignageEx)mRenderer).videoPlugin.inner_banner_pause == true || ((GLSignageEx)mRenderer).videoPlugin.inner2_banner_pause == true || ( ((GLSignageEx)mRenderer).specialistPlugin.specialist_toggle_start )) )
				{
					pauseBanner();
					return;
				}
				else
				{
					if (banner_hold)
						resumeBanner();
				}
			}
			
			// Content type 1 outside square mode loads nothing unless the input is live.
			if (mRenderer.content_type == 1 && mRenderer.square_mode == false && !(mRenderer.live_input && mRenderer.content_type == 1))
				return;
			
			// Before the mode is set, the video view is removed from layout unless video is shown
			// as live.
			if (mRenderer.mode_set == false && mRenderer.video_as_live == false)
				mRenderer.videoView.setVisibility(View.GONE);
			
			final JSONObject qst = (JSONObject)msg.obj;
			 
			  // mode_set false: the first entry after a mode change. enlarge_scale is reset to
			  // 1.25, which update_inner_banner_position later uses.
			  if (mRenderer.mode_set == false)
			  {
				  ((GLSignageEx)mRenderer).enlarge_scale = 1.25f;
				  
					if (mRenderer.live_input == false)
					{
						  ((GLSignageEx)mRenderer).specialistPlugin.clear_texture(tag);
					}
					
					// Only when no background change is running. If one is, the entry goes to the
					// mode-set(2) path in the matching else below.
					if (((GLSignageEx)mRenderer).layoutPlugin.setting_back_in_progress == false)
	    	  		{
						// Back video not playing: this path (mode-set(0)) only starts a background
						// load and sets mode_set. While the back video plays, the mode-set(1) path
						// in the else loads the banner itself.
						if (!mRenderer.backvideoView.isPlaying())
						{
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(0):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " file:" + qst.optString("file"));  
							
							boolean set_valid;
							// The entry is accepted unless it carries a design while the renderer
							// is in square mode or content is reduced.
							if (!mRenderer.square_mode && !mRenderer.content_reduced_flag || !qst.has("design"))
							{	
								set_valid = true;
							}
							else
							{
								Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(0):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " skipped");
								set_valid = false;
								// Skip bookkeeping: the next cycle asks for the following entry
								// instead of retrying this one.
								banner_index++;
								banner_request_issued = false;
								banner_duration = 0;
							}
							
							if (set_valid == true)
							{
							// Setting mode_set here sends later entries to the mode-set(3) path.
							mRenderer.mode_set = true;
							
								// If "design" is present but is not a JSON object, getJSONObject
								// throws. The catch below swallows it, design keeps its previous
								// value, and the background load still runs.
								if (qst.has("design"))
								{
									try 
									{
										((GLSignageEx)mRenderer).videoPlugin.stopPlayBannerVideo(tag);
										
										design = qst.getJSONObject("design");
										
										Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(0):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " design");
										
										if (design == null)
										{
										    TextureObject background = mRenderer.sceneSprite.texture_list.get("backgnd_new");	
		    	  		    			
											if (background != null && background.transitionObj != null)
											{
												TransitionObject transitionObj = background.transitionObj;
												
												if (!mRenderer.backgndvideoView.isPlaying() )
													transitionObj.show_texture();
											}
										}
												
									} catch (JSONException e)
									{
									}
								} 
								
								((GLSignageEx)mRenderer).layoutPlugin.position_changed = true;
								((GLSignageEx)mRenderer).layoutPlugin.setting_back_in_progress = true;

								// Both calls pass the whole entry with code 407. They differ only
								// in the boolean, which mirrors live_input, and both mark the
								// layout position changed and the background change in progress.
								if (mRenderer.live_input)
								{
									new SetBackground(mRenderer, mRenderer.mContext, 407, true, qst, tag + ": getNextBanner").execute();
								} else
								{
									new SetBackground(mRenderer, mRenderer.mContext, 407, false, qst, tag + ": getNextBanner").execute();
								}
							}
	    	  		}  else
	    	  		{
					// Missing keys fall back to defaults: overlay and rect false, aspect ratio
					// 1.77778. duration gets 3 added, so 10 becomes 13 for SetBannerTask, while
					// banner_duration_max keeps the raw value. A missing duration gives 3 and NaN
					// respectively.
					boolean overlay = qst.optBoolean("overlay_enabled");
					boolean rect = qst.optBoolean("rect", false);
					double aspect_ratio = qst.optDouble("aspect_ratio", 1.77778);
					int duration = qst.optInt("duration") + 3;
					
					banner_duration_max  = (float)qst.optDouble("duration");
					
	    	  		try
	    	  		{
	    	  			Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(1):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " file:" + qst.optString("file"));
	    	  			
	    	  			// mode-set(1) path. design is taken from the entry or cleared, so a stale
	    	  			// design from an earlier entry never carries over.
	    	  			if (qst.has("design"))
						{
							design = qst.getJSONObject("design");
									
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(1):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " design:true");
						}
						else
							design =  null;
						
						boolean set_valid;
						// Same acceptance rule as mode-set(0). Here a skip also clears design, so
						// update_banner does not treat the skipped entry as a design banner.
						if (!mRenderer.square_mode && !mRenderer.content_reduced_flag || !qst.has("design"))
						{
							set_valid = true;
						}
						else
						{  
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(1):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " skipped");
							set_valid = false;
							banner_index++;
							banner_request_issued = false;
							banner_duration = 0;
							design = null;
						}
						
						String overlayLine;
						JSONObject xmlfeed_json_string;
						// With an overlay, the "details" string must parse as JSON. If it does
						// not, the JSONException ends the whole load in the catch below, and
						// nothing is started or skipped for this entry.
						if (overlay)
		    	    		{
		    	    			overlayLine  =  qst.optString("overlay");
		    	    			xmlfeed_json_string  = new JSONObject(qst.optString("details"));
		    	    		}
		    	    		else
		    	    		{
		    	    			overlayLine="";
		    	    			xmlfeed_json_string = null;
		    	    		}
						
						if (set_valid == true)
						{
						((GLSignageEx)mRenderer).videoPlugin.stopPlayBannerVideo(tag);
						
						// A plain banner needs the background visible, so the background
						// transition is shown again unless the background video is playing.
						if (design == null)
						{
						    TextureObject background = mRenderer.sceneSprite.texture_list.get("backgnd_new");	
		    			
							if (background != null && background.transitionObj != null)
							{
								TransitionObject transitionObj = background.transitionObj;
								
								if (!mRenderer.backgndvideoView.isPlaying() )
									transitionObj.show_texture();
							}
						}
						
		    	    		// Design entries are loaded as a background; all others go through
		    	    		// SetBannerTask with file, overlay text, details, duration, design,
		    	    		// rect and aspect ratio.
		    	    		if (design != null)
		    	    		{
		    	    			new SetBackground(mRenderer, mRenderer.mContext, 407, false, qst).execute();
		    	    		}
		    	    		else
		    	    		{
		    	    		if (design != null)
	    	    			{
	    	    				duration += 1;
	    	    			}
						new SetBannerTask(tag + ": getNextBanner", mRenderer, qst.optString("file"), overlayLine, xmlfeed_json_string, duration, design, 407, rect, (float)aspect_ratio).execute();
		    	    		}
						 }
	    	  		} catch (JSONException e1) {
	    	  		}
	    	  		}
			  }
	    	  	else
				{
					// mode-set(2) path: a background change is already running. Parsing is the
					// same as mode-set(1), but acceptance depends on current_banner_index.
					boolean overlay = qst.optBoolean("overlay_enabled");
					boolean rect = qst.optBoolean("rect", false);
					double aspect_ratio = qst.optDouble("aspect_ratio", 1.77778);
					int duration = qst.optInt("duration") + 3;
					
					banner_duration_max  = (float)qst.optDouble("duration");
					
	    	  		Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(2):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " file:" + qst.optString("file"));
					
	    	  		try
	    	  		{
	    	  			if (qst.has("design"))
						{
							design = qst.getJSONObject("design");
									
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(2):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " design:true");
						}
						else
							design =  null;
						
						String overlayLine;
						JSONObject xmlfeed_json_string;
						if (overlay)
		    	    		{
		    	    			overlayLine  =  qst.optString("overlay");
		    	    			xmlfeed_json_string  = new JSONObject(qst.optString("details"));
		    	    		}
		    	    		else
		    	    		{
		    	    			overlayLine="";
		    	    			xmlfeed_json_string = null;
		    	    		}
						
						boolean set_valid;
						// Accepted only when current_banner_index is at least 0 and either the
						// renderer is not in square mode or the entry has no design.
						// content_reduced_flag is not checked here. An index of -1 always skips.
						if (!mRenderer.square_mode && current_banner_index >= 0 || !qst.has("design") && current_banner_index >= 0)
						{  
							set_valid = true;
						}
						else
						{
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(2):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " skipped");
							set_valid = false;
							banner_index++;
							banner_request_issued = false;
							banner_duration = 0;
							design = null;
						}
						
						if (set_valid == true)
						{
						((GLSignageEx)mRenderer).videoPlugin.stopPlayBannerVideo(tag);
						
						// The rest matches the mode-set(1) path: stop the banner video, restore
						// the background for plain banners, then start the load.
						if (design == null)
						{
						    TextureObject background = mRenderer.sceneSprite.texture_list.get("backgnd_new");	
		    			
							if (background != null && background.transitionObj != null)
							{
								TransitionObject transitionObj = background.transitionObj;
								
								if (!mRenderer.backgndvideoView.isPlaying() )
									transitionObj.show_texture();
							}
						}
						
		    	    		if (design != null)
		    	    		{
		    	    			new SetBackground(mRenderer, mRenderer.mContext, 407, false, qst).execute();
		    	    		}
		    	    		else
		    	    		{
		    	    		if (design != null)
	    	    			{
	    	    				duration += 1;
	    	    			}
						new SetBannerTask(tag + ": getNextBanner", mRenderer, qst.optString("file"), overlayLine, xmlfeed_json_string, duration, design, 407, rect, (float)aspect_ratio).execute();
		    	    		}
						}
	    	  		}
	    	  		catch (JSONException e1) 
	    	  		{
	    	  		}
				}
			  }
				else
				{
					// mode-set(3) path. If mode_set reads false with live input, the layout
					// background is reset first. Video is then put in reduced or full screen
					// depending on reduced_permanent, but only when there is video content or
					// video is not treated as live.
					if (mRenderer.mode_set == false && mRenderer.live_input == true)
					{
						if ( mRenderer.reduced_permanent == true )
		    	  		{
		    	  			if (mRenderer.get_video_content() == null && mRenderer.video_as_live == true)
		    	  			{	
		    	  				((GLSignageEx)mRenderer).layoutPlugin.set_background(tag + ": " + fromwhere + ": nextBanner:", msg.what,  false  , true  ,  false  );
		    	  			} else
		    	  			{
		    	  				((GLSignageEx)mRenderer).layoutPlugin.set_background(tag + ": " + fromwhere + ": nextBanner:", msg.what, false  , true  ,  false  );
		    	  				
		    	  				((GLSignageEx)mRenderer).layoutPlugin.video_reduced_screen(tag , msg.what);
		    	  			}
		    	  		}
		    	  		else
		    	  		{
		    	  			if (mRenderer.get_video_content() == null && mRenderer.video_as_live == true)
		    	  			{	
		    	  				((GLSignageEx)mRenderer).layoutPlugin.set_background(tag + ": " + fromwhere + ": nextBanner:", msg.what,  false  , true  ,  false  );
		    	  			} else
		    	  			{
		    	  				((GLSignageEx)mRenderer).layoutPlugin.set_background(tag + ": " + fromwhere + ": nextBanner:", msg.what, false   , true  ,  false  );
		    	  				
		    	  				((GLSignageEx)mRenderer).layoutPlugin.video_full_screen(tag , msg.what);
		    	  			}
		    	  		}
					}
					
					// Parsing and defaults are the same as in the earlier paths: duration plus 3
					// for the task, and the raw duration in banner_duration_max.
					boolean overlay = qst.optBoolean("overlay_enabled");
					boolean rect = qst.optBoolean("rect", false);
					double aspect_ratio = qst.optDouble("aspect_ratio", 1.77778);
					int duration = qst.optInt("duration") + 3;
					
					banner_duration_max  = (float)qst.optDouble("duration");
					
	    	  		Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(3):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " file:" + qst.optString("file"));
					
	    	  		try
	    	  		{
	    	  			// design is cleared when the key is missing, as on the other paths.
	    	  			if (qst.has("design"))
						{
							design = qst.getJSONObject("design");
									
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(3):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " design:true");
						}
						else
							design =  null;
						
						String overlayLine;
						JSONObject xmlfeed_json_string;
						if (overlay)
		    	    		{
		    	    			overlayLine  =  qst.optString("overlay");
		    	    			xmlfeed_json_string  = new JSONObject(qst.optString("details"));
		    	    		}
		    	    		else
		    	    		{
		    	    			overlayLine="";
		    	    			xmlfeed_json_string = null;
		    	    		}
						
						boolean set_valid;
						// Same index-based acceptance rule as mode-set(2); the skip log adds the
						// reduced flags to make the rejection easier to trace.
						if (!mRenderer.square_mode && current_banner_index >= 0 || !qst.has("design") && current_banner_index >= 0)
						{  
							set_valid = true;
						}
						else
						{
							Log.d(tag, "getNextBanner: " + fromwhere + " mode-set(3):" + mRenderer.mode_set +  " banner-index:" + current_banner_index + " skipped content_reduced_flag:" + mRenderer.content_reduced_flag + " reduced_mode:" + mRenderer.reduced_mode);
							
							set_valid = false;
							banner_index++;
							banner_request_issued = false;
							banner_duration = 0;
							design = null;
						}
						
						if (set_valid == true)
						{
						((GLSignageEx)mRenderer).videoPlugin.stopPlayBannerVideo(tag);
						
						// Loading is the same as on the other paths: background for design
						// entries, SetBannerTask otherwise.
						if (design == null)
						{
						    TextureObject background = mRenderer.sceneSprite.texture_list.get("backgnd_new");	
		    			
							if (background != null && background.transitionObj != null)
							{
								TransitionObject transitionObj = background.transitionObj;
								
								if (!mRenderer.backgndvideoView.isPlaying() )
									transitionObj.show_texture();
							}
						}
						
		    	    		if (design != null)
		    	    		{
		    	    			new SetBackground(mRenderer, mRenderer.mContext, 407, false, qst).execute();
		    	    		}
		    	    		else
		    	    		{
		    	    		if (design != null)
	    	    			{
	    	    				duration += 1;
	    	    			}
						new SetBannerTask(tag + ": getNextBanner", mRenderer, qst.optString("file"), overlayLine, xmlfeed_json_string, duration, design, 407, rect, (float)aspect_ratio).execute();
		    	    		}
						}
	    	  		}
	    	  		catch (JSONException e1) 
	    	  		{
	    	  		}
				}
	}
	
	@Override
	public void clear_texture()
	{
		// Clears with this plugin's own tag as the caller label.
		clear_texture(tag);
	}
	
	/**
	 * Removes the banner, fader and aseed textures together with the banner tile textures.
	 */
	@Override
	public void clear_texture(String from_where)
	{
		// Everything here runs under the renderer's mutex. It is released only around each
		// mRenderer.remove_texture call and taken again straight after, so the lock is held when
		// the method returns from the tile loop.
		mRenderer._mutex.lock();       

		 // Banner and fader each have their transition removed before the texture is dropped from
		 // both the texture list and the file list. Ids with no texture are skipped.
		 TextureObject banner = mRenderer.sceneSprite.texture_list.get(banner_id);
	     if (banner != null) 
		 {
	    	if (banner.transitionObj != null)
			{
				banner.transitionObj.remove_texture();
			}
	    	 mRenderer.sceneSprite.texture_list.remove(banner.id);
        	 mRenderer.file_list.remove(banner.id);
		}
	     TextureObject fade_banner = mRenderer.sceneSprite.texture_list.get(fader_id);
	     
	     if (fade_banner != null)
			{
				if (fade_banner.transitionObj != null)
				{
					fade_banner.transitionObj.remove_texture();
				}
			mRenderer.sceneSprite.texture_list.remove(fade_banner.id);
	    	mRenderer.file_list.remove(fade_banner.id);	
			}
	     
	     // The aseed textures use fixed names here, unlike clear_transition_texture, which builds
	     // the name from fader_id.
	     TextureObject fade_aseed = mRenderer.sceneSprite.texture_list.get("aseed_" + "fade_banner");
	     if (fade_aseed!= null)
	     {
	    	 mRenderer._mutex.unlock();
	    	 mRenderer.remove_texture( fade_aseed.texturenr, "aseed_" + "fade_banner" );	
	    	 mRenderer._mutex.lock();
	     }
	     
	     TextureObject aseed = mRenderer.sceneSprite.texture_list.get("aseed_" + "banner");
	     if (aseed!= null)
	     {
	    	 mRenderer._mutex.unlock();
	    	 mRenderer.remove_texture( aseed.texturenr, "aseed_" + "banner" );	
	    	 mRenderer._mutex.lock();
	     }
	    
	     // Tile ids are "banner_jj_ii", with column j from 00 to 11 and row i from 00 to 09, 120
	     // names in all; for example j = 3 and i = 7 gives "banner_03_07". Tiles are only removed
	     // from the two lists, without touching any transition.
	     for (int i  = 0; i < 10; i++)
	     {
	    	 for (int j = 0; j < 12; j++)
	    	 {	 
	    		 String text = "banner_" + String.format("%02d", j) + "_"+ String.format("%02d", i);
	    		 TextureObject texture = mRenderer.sceneSprite.texture_list.get(text);
	    		 if (texture != null)
	    		 {
	    			 mRenderer.sceneSprite.texture_list.remove(text);
		    		 mRenderer.file_list.remove(text);	
	    		 }
	    	 }
	     }
	     
		mRenderer._mutex.unlock();
	}
	
/**
 * Puts the rotation back before its first entry. banner_index becomes -1, so one increment brings
 * it to 0, and the request, duration and started flags are cleared under _mutex.
 */
void resetBanner()
{
	_mutex.lock();
	
	banner_index = -1;
	
	Log.d(tag, "getNextBanner:" + banner_index +" resetBanner:");	
	banner_duration = 0;
	
	banner_request_issued = false;
	banner_started = false;
	_mutex.unlock();
}

/**
 * Only the first pause sets layout_changed, so update_banner re-lays out the banner once. Repeated
 * pauses still clear the request and started flags and set banner_duration to 5000, the same value
 * resumeBanner uses.
 */
void pauseBanner()
{
	_mutex.lock();
	if (banner_hold == false )
	{
		banner_hold = true;
		layout_changed = true;
	}
	banner_request_issued = false;
	banner_started = false;
	banner_duration = 5000;
	
	_mutex.unlock();
}

/**
 * Always sets layout_changed, and sets resumed so the next re-show uses a 0.5 move lapse. It
 * clears the request and started flags just as pauseBanner does.
 */
void resumeBanner()
{
	_mutex.lock();
	resumed = true;
	banner_hold = false;
	layout_changed = true;
	
	banner_request_issued = false;
	banner_started = false;
	banner_duration = 5000;
	
	_mutex.unlock();
}

/**
 * Drops the fader, its "aseed_" + fader_id texture and all banner tiles, but keeps the banner
 * itself. update_banner calls it after re-showing the banner. The renderer's mutex is released
 * around remove_texture, as in clear_texture.
 */
void clear_transition_texture()
{
    mRenderer._mutex.lock();       

    TextureObject fader_texture = mRenderer.sceneSprite.texture_list.get(fader_id);
    if (fader_texture != null) 
	{
       if (fader_texture.transitionObj != null)
        {
        	fader_texture.transitionObj.remove_texture();
        }

       mRenderer.sceneSprite.texture_list.remove(fader_texture.id);
       mRenderer.file_list.remove(fader_texture.id);
		TextureObject aseed = mRenderer.sceneSprite.texture_list.get("aseed_" + fader_id);
		if (aseed != null)
		{
     	 mRenderer._mutex.unlock();
    	 mRenderer.remove_texture( aseed.texturenr, "aseed_" + fader_id );
    	 mRenderer._mutex.lock();
		}
	}
    
	for (int i  = 0; i < 10; i++)
	 {
    	 for (int j = 0; j < 12; j++)
    	 {	 
    		 String text = "banner_" + String.format("%02d", j) + "_"+ String.format("%02d", i);
    		 TextureObject texture = mRenderer.sceneSprite.texture_list.get(text);
    		 if (texture != null)
    		 {
    			 mRenderer.sceneSprite.texture_list.remove(text);
    			 mRenderer.file_list.remove(text);
    		 }
    	 }
	  }
    
    mRenderer._mutex.unlock();
}



    /**
     * This plugin's own reduced flag, separate from mRenderer.reduced_mode. It starts true and is
     * recomputed at the top of every update_banner call.
     */
    private boolean reduced_mode = true; 
    /**
     * banner_reduced_toggle and banner_toggle_lapse drive the timed switch between reduced and
     * full layouts in always-full-screen landscape.
     */
    private boolean banner_reduced_toggle = false;
	private float banner_toggle_lapse = 0;
	/**
	 * Switch interval in the units of update_banner's currentTime argument: 90 * 1000 = 90000.
	 */
	private static final float banner_toggle_lapse_limit = 90f * 1000f;


/**
 * Called repeatedly with the elapsed time. It decides reduced_mode, detects a newly visible banner
 * and advances the rotation, prepares the fader, then computes the banner rectangle and hands it
 * to the texture. A transition starts only for a newly detected banner. A layout_changed pass
 * re-positions the current banner without advancing.
 */
public  void update_banner(long currentTime)
	{
		// In always-full-screen landscape, outside the solat pause, the elapsed time accumulates
		// while a banner texture exists. Each time the total passes 90000 it flips reduced_mode
		// and resets to 0, so layouts alternate every interval.
		if (( (GLSignageEx)mRenderer).always_full_screen && mRenderer.mScreenWidth > mRenderer.mScreenHeight && !mRenderer.solat_time_pause)
		{
			TextureObject banner = mRenderer.sceneSprite.texture_list.get(banner_id);
	        if (banner != null)
			{
			banner_toggle_lapse += currentTime;
			
			if (banner_toggle_lapse > banner_toggle_lapse_limit)
			{
					if (banner_reduced_toggle) 
					{
					reduced_mode = true;
					banner_reduced_toggle = false;
					}
					else
					{
					reduced_mode = false;
					banner_reduced_toggle = true;
					}

					banner_toggle_lapse = 0;
			}
			}
		}
		else
		if (mRenderer.always_full_screen)
		{
			// Otherwise reduced_mode follows the renderer: false for always_full_screen, true when
			// the renderer is reduced, floating with reduced content, or permanently reduced.
			reduced_mode = false;
		}
		else
		if (mRenderer.reduced_mode || ( mRenderer.float_enabled && mRenderer.content_reduced_flag) || mRenderer.reduced_permanent )
		{
			reduced_mode = true;
		}
		else
		{
			reduced_mode = false;
		}
	
		// banner_visible decides whether a rectangle is computed this call; update_banner_started
		// decides whether a transition is started.
		boolean banner_visible= false;
		boolean update_banner_started =false;
		
		// A started banner whose texture has turned visible counts as the newly loaded one. It is
		// consumed once: the started flag is cleared, the index advanced, the request cleared and
		// the duration taken from the renderer's temp_duration.
		if (banner_started)
		{
	        TextureObject banner = mRenderer.sceneSprite.texture_list.get(banner_id);
	        if (banner != null)
			{
	               if (banner.visible == true)
	               {
	                      banner_visible = true;
	                      // cleared so the next cycle does not start the same banner again
	                      banner.visible = false;
	                    
	                      banner_started = false;
	                      
	                      banner_index++;
	                      
	                      update_banner_started = true;
	                      
	                      banner_request_issued = false;
	                      
	                      banner_duration = mRenderer.temp_duration;

	                      TextureObject fade_banner = mRenderer.sceneSprite.texture_list.get(fader_id);
	                      if (fade_banner != null)
	                      {
	                    	 Log.d(tag,"banner_id:"+banner_id + " banner_index:" + banner_index + " fade_banner:" + fader_id + " fader-visible:" + fade_banner.visible + " fader-zorder:" + fade_banner.z_order);
	                    	  
	                         // After this block the fader is visible either way, so the setup
	                         // below runs whenever a fader texture exists.
	                         if (fade_banner.visible == false) 
	                         {
	                               if (fade_banner.transitionObj != null)
	                               {
	                                	fade_banner.transitionObj.remove_texture();
	                               }
	                               fade_banner.visible = true;
	                         }
	                         
	                         if (fade_banner.visible == true)
	                         {
	                                if (fade_banner.transitionObj != null)
	                                {
	                                       fade_banner.transitionObj.remove_texture();
	                                }
	                                
	                                // nextInt(2) gives 0 or 1, so the fader's z-order is randomly
	                                // -1 or 0, against the banner's 0 set on the re-show path.
	                                fade_banner.z_order = new Random().nextInt(2) - 1;
	                                fade_banner.mScreenWidth = mRenderer.mScreenWidth;
	                                fade_banner.mScreenHeight = mRenderer.mScreenHeight;
	                                fade_banner.color[3] =0;
	                                fade_banner.move_lapse = 0;
	                                fade_banner.alpha_color_value = 1f;

	                                // Live-input overlays (content type 1, or video not treated as
	                                // live) get 0.88 opacity instead of full.
	                                if (mRenderer.live_input &&  (mRenderer.content_type == 1 || !mRenderer.video_as_live))
	                                	fade_banner.alpha_color_value = 0.88f;
	                                
	                                fade_banner.max_move_lapse = 3.5f;
	                         }
	                      }
	                      else
	                      	Log.d(tag,"banner_id:"+banner_id + " banner_index:" + banner_index);
	               }
	               else
	            	   Log.d(tag,"banner_id:"+banner_id + " banner_index:" + banner_index + " visible:false");
			}
		}

		// The re-show path runs only when no new banner was detected this call. It makes the
		// existing banner visible again with no move lapse, or 0.5 when held or resuming, and
		// clears the fader and tiles. temp_pos is used only in the log line.
		if (layout_changed && !banner_visible)
		{
			layout_changed  = false;
			
			TextureObject banner = mRenderer.sceneSprite.texture_list.get(banner_id);
	        if (banner != null)
			{
	        	float[] temp_pos = ((GLSignageEx)mRenderer).get_content_area(1);
	        	banner.visible = true;
	        	banner_visible = true;
	        	banner.z_order = 0;

			banner.move_lapse = 0;
			banner.max_move_lapse = 0;
			
			if (banner_hold || resumed)
				banner.max_move_lapse = 0.5f;

			Log.d(tag,"banner(" + banner.x + "," + banner.y + ","+ banner.w + "," + banner.h+") pos(" + temp_pos[0] + "," + temp_pos[1] + "," + temp_pos[2] + "," + temp_pos[3] + ") banner:visible:" + banner.visible );
			   
              clear_transition_texture();
			}
			
			if (resumed)
			{
				resumed = false;
			}
		}
	           
	   // Results are screen fractions with y measured from the bottom. Layout values count y from
	   // the top, so they are converted as 1 - (y + h); for example content_y 0.1 and content_h
	   // 0.6 give yy = 0.3.
	   if (banner_visible)
	          {
	                 float hh;
	                 float ww;
	                 float xx;
	                 float yy;
	                  
	                  TextureObject banner = mRenderer.sceneSprite.texture_list.get(banner_id);
	                  if (banner != null)
	                  {
	                        banner.mScreenWidth = mRenderer.mScreenWidth;
	                   	    banner.mScreenHeight = mRenderer.mScreenHeight;
	                      
	                        // The starting height and y come from the texture's own pixel
	                        // geometry; full layout (reduced_mode false) replaces them with the
	                        // whole height.
	                        hh = banner.h / mRenderer.mScreenHeight;
	                        yy = (banner.y / mRenderer.mScreenHeight);

	                        if (reduced_mode == false)
	                        {
	                        	hh = 1f;
	                        	yy = 0f;
	                        }
	                        
	                        // Reduced layouts with content, disabled content or live input, and
	                        // every square-mode layout, are fitted into a layout panel. All other
	                        // layouts take the full screen width.
	                        if (reduced_mode && (mRenderer.display_content || mRenderer.disable_content || mRenderer.live_input) || mRenderer.square_mode)
	                        {
	                        // The quranPlugin small-banner case in square mode with forced type 6
	                        // or 8 uses the left panel; otherwise the content panel is used, or
	                        // rcontent in portrait.
	                        if (((GLSignageEx)mRenderer).quranPlugin.show_banner_small_when_play_quran && ((GLSignageEx)mRenderer).quranPlugin.play_quran_mode && mRenderer.square_mode && ((GLSignageEx)mRenderer).quranPlugin.show_banner_when_play_quran && (mRenderer.forced_type == 8 || mRenderer.forced_type == 6) )
	                        {
	                              	xx = ((GLSignageEx)mRenderer).layoutPlugin.left_x;
	                              	ww = ((GLSignageEx)mRenderer).layoutPlugin.left_w;
	                              	
	                              	hh = ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	                                yy = ((GLSignageEx)mRenderer).layoutPlugin.left_y + ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	                                yy = 1- yy;
	                                   
	                                Log.d(tag, "setting:1");
	                        }
	                        else
	                        {
	                                        xx = ((GLSignageEx)mRenderer).layoutPlugin.content_x;
	                                        ww = ((GLSignageEx)mRenderer).layoutPlugin.content_w;
	                                       
	                                        hh = ((GLSignageEx)mRenderer).layoutPlugin.content_h;
	                                        yy = ((GLSignageEx)mRenderer).layoutPlugin.content_y + ((GLSignageEx)mRenderer).layoutPlugin.content_h;
	                                        yy = 1- yy;
	                                        Log.d(tag, "setting:2 y:" + yy);

	                                    if (mRenderer.potrait_mode)
	                                    {
	                                    	yy = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_y + ((GLSignageEx)mRenderer).layoutPlugin.rcontent_h;
	                                        yy = 1- yy;
	                                        hh = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_h;
	                                        
	                                        xx = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_x;
	                                        ww = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_w;
	                                        Log.d(tag, "setting:2.2 y:" + yy);
	                                    }
	                                    	Log.d(tag, "setting:2.4 y:" + yy);
	                        }
	                                    
	                                  // In reduced mode the content panel is applied again.
	                                  // Portrait centres it vertically, so content_h 0.4 gives yy
	                                  // = 0.3; portrait square mode switches to rcontent, and the
	                                  // quranPlugin case to the left panel.
	                                  if (reduced_mode == true)
	                                    {
	                                                xx = ((GLSignageEx)mRenderer).layoutPlugin.content_x;
	                                                
	                                                ww = ((GLSignageEx)mRenderer).layoutPlugin.content_w;
	                                       
	                                                hh = ((GLSignageEx)mRenderer).layoutPlugin.content_h;
	                                                yy = ((GLSignageEx)mRenderer).layoutPlugin.content_y + ((GLSignageEx)mRenderer).layoutPlugin.content_h;
	                                                yy =  1- yy;
	                                                
	                                                if (mRenderer.potrait_mode)
	                                                yy = (0.5f - ((GLSignageEx)mRenderer).layoutPlugin.content_h /2);
	                                               
	                                                  if (mRenderer.potrait_mode && mRenderer.square_mode)
		                                                {
		                                                    	yy = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_y + ((GLSignageEx)mRenderer).layoutPlugin.rcontent_h;
		                                                        yy = 1- yy;
		                                                        hh = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_h;
		                                                        
		                                                        xx = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_x;
		                                                        ww = ((GLSignageEx)mRenderer).layoutPlugin.rcontent_w;
		                                                        Log.d(tag, "setting:2.2 y:" + yy);
		                                                }
	                                                Log.d(tag, "setting:3");

	                                                if (((GLSignageEx)mRenderer).quranPlugin.show_banner_small_when_play_quran && ((GLSignageEx)mRenderer).quranPlugin.play_quran_mode && mRenderer.square_mode && ((GLSignageEx)mRenderer).quranPlugin.show_banner_when_play_quran && (mRenderer.forced_type == 8 || mRenderer.forced_type == 6) )
	                                                {
	                                                	xx = ((GLSignageEx)mRenderer).layoutPlugin.left_x;
	                                                	ww = ((GLSignageEx)mRenderer).layoutPlugin.left_w;
	                                                	
	                                                	hh = ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	                                                    yy = ((GLSignageEx)mRenderer).layoutPlugin.left_y + ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	                                                    yy = 1- yy;
	                                                	
	                                                	Log.d(tag, "setting:4");
	                                                }
	                                    }
	                        }
	                        else
	                        {
	                                        xx = 0;
	                                        ww = 1f;
	                        }
	                        // Live-input overlays drop the panel choice and take the renderer's
	                        // plugin rectangle.
	                        if (mRenderer.live_input &&  (mRenderer.content_type == 1 || !mRenderer.video_as_live))
	                         {
	                                        xx = ((GLSignageEx)mRenderer).get_plugin_x();
	                                        yy = ((GLSignageEx)mRenderer).get_plugin_y();
	                                        
	                                        ww = ((GLSignageEx)mRenderer).get_plugin_w();
	                                        hh = ((GLSignageEx)mRenderer).get_plugin_h();
	                                        
	                                        Log.d(tag, "setting:5");
	                         }
	                        
	                        // Square mode without live input or solat pause, when the renderer is
	                        // right-aligned, puts the banner in the left panel.
	                        if (!mRenderer.solat_time_pause && mRenderer.square_mode && !mRenderer.live_input && mRenderer.right_align)
	                        {
	                        xx = ((GLSignageEx)mRenderer).layoutPlugin.left_x;
	                        yy = ((GLSignageEx)mRenderer).layoutPlugin.left_y + ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	                        yy = 1- yy;
	                        ww =  ((GLSignageEx)mRenderer).layoutPlugin.left_w;
	           	    	    hh = ((GLSignageEx)mRenderer).layoutPlugin.left_h;
	           	    	    
	           	    	    Log.d(tag, "setting:6");
	                        }
	                        
	                        if (keep_aspect_ratio)
	                        {
	                                // Compares the banner's aspect_ratio with the area's pixel
	                                // ratio to decide whether width or height is the limit.
	                                display_ratio = (mRenderer.mScreenWidth * ww) / (mRenderer.mScreenHeight * hh);

	                                if (aspect_ratio > display_ratio)
	                                {
	                                    	resize = 1.0f;

	                                        // Width-limited: the height is fitted to the width and
	                                        // the banner is centred vertically. On 1920x1080 with
	                                        // ww = hh = 0.5 and aspect_ratio 2.5: xx_resize = 960
	                                        // / (2.5 * 1080) ≈ 0.356, yy grows by ≈ 0.072 and
	                                        // fo_aspect_ratio comes out as 2.5.
	                                        float xx_resize = (mRenderer.mScreenWidth * ww) / (aspect_ratio * mRenderer.mScreenHeight);

	                                        yy = yy + (hh - (xx_resize))/2;
	                                       
	                                        fo_aspect_ratio = (mRenderer.mScreenWidth * ww) / (mRenderer.mScreenHeight * xx_resize);
	                                        
	                                        hh =  (xx_resize);
	                                }
	                                else
	                                {
	                                	resize = 1.0f;
	                                   // Height-limited: live overlays are enlarged by 1.3. When
	                                   // floating, y is shifted so the taller banner stays in
	                                   // place: down by the added height in vertical layouts, or
	                                   // by fixed amounts in horizontal ones.
	                                   if (mRenderer.live_input &&  (mRenderer.content_type == 1 || !mRenderer.video_as_live))
	                             	    {	  
	                                	   resize = 1.3f;
	                             	   if (mRenderer.float_enabled)
	                             	   {
	                                    	if (mRenderer.horizontal_align == false)
	                                    	{
	                                   		 yy -= (resize - 1f) * hh;
	                                    	}
	                                    	else{
	                                    		if (!mRenderer.top_align)
	                                    			yy += 0.05f;
	                                    		else
	                                       		 yy -= 0.12f;
	                                    	}
	                                   	}
	                             	    }
	                                     hh = (hh  * resize);
	                                
	                                // test_ratio is the width fraction that matches aspect_ratio
	                                // at height hh, and diff is half the spare width. For example,
	                                // ww 0.5, hh 0.5 and aspect 1 on 1920x1080 give test_ratio ≈
	                                // 0.281 and diff ≈ 0.109; without live input xx += diff
	                                // centres the banner.
	                                float test_ratio = (aspect_ratio * hh * mRenderer.mScreenHeight)/mRenderer.mScreenWidth;

	                                float diff = (ww - test_ratio) / 2f;
	                                   
	                                if (mRenderer.live_input)
	                                {   
	                                // With live input and floating, xx moves to the centred
	                                // position and diff is scaled by 4 or -4, depending on layout,
	                                // alignment and which half xx is in. The later diff/4 nudges
	                                // then move by the full half-slack in the chosen direction.
	                                if (mRenderer.float_enabled == true)
	                    	    		{
	                    	    		if (mRenderer.horizontal_align == false)
	                    	    		{
	                    	    			if (reduced_mode == false)
		                        			{
		                        				if (mRenderer.right_align)
		                        				{
		                        					float temp_x2 = xx + diff;
				                        			diff = diff * 4;
				                        			xx = temp_x2;
		                        				}else
		                        					if (xx > 0.5f)
		                        					{
		                        						float temp_x2 = xx + diff;
		                                       		 	diff = diff * -4;
		                                       		 	xx = temp_x2;
		                        					}
		                        			}
	                    	    		}
	                    	    		else
	                    	    		{	
	                    	    			if (mRenderer.right_align)
	                    	    			{
	                    	    				if (xx > 0.5f)
				                        		{
				                       		 	float temp_x2 = xx + diff;
				                       		 	diff = diff * 4;
				                       		 	xx = temp_x2;
				                        		}
	                    	    			}
	                    	    			else
	                    	    			{	
	                    	    			float temp_x = xx + diff;
		                       		 		diff = diff * 4;
		                       		 		xx = temp_x;
		                       		 		// If the shifted x, less the original half-slack,
		                       		 		// would go past the left edge, diff is zeroed so the
		                       		 		// later nudge does nothing.
		                       		 		if (xx - diff /4 < 0)
		                       		 		{
		                       		 			diff =0;
		                       		 		}
		                       		 		if (xx > 0.5f)
		                        				{
		                       		 			float temp_x2 = xx + diff;
		                       		 			diff = diff * -4;
		                       		 			xx = temp_x2;
		                        				}
	                    	    			}
	                    	    		}
	                    	    		}
	                                }
	                                else
	                                	xx += diff;
	                                
	                                // Algebraically this equals aspect_ratio, since test_ratio was
	                                // derived from it at height hh.
	                                fo_aspect_ratio= (mRenderer.mScreenWidth * test_ratio)/(mRenderer.mScreenHeight * hh);
	                                
	                                // Queue display and plain floating modes push the banner
	                                // toward or away from the aligned side by diff/4, depending on
	                                // horizontal layout, alignment and reduced_mode.
	                                if  ( mRenderer.queue_display_mode && mRenderer.float_enabled)
	            	    			{
	                                	if (mRenderer.horizontal_align == false)
	                                	{
	                                	  if (reduced_mode)
	                                	  {
	                                		  if (mRenderer.right_align)
	                                          	{
	                                			 xx += diff/4;
	                                          	}
	                                	  }
	                                	  else
	                                	  {
	                                		  if (mRenderer.right_align)
	                                          	{
	                                			 xx += diff/4;
	                                          	}
	                                		  else
	                                		  {
	                                			  xx -= diff/4;
	                                		  }
	                                	  }
	                                	}
	                                	else
	                                	{
	                                		if (!mRenderer.right_align)
	                                        	 xx += diff/4;
	                                		else
	                                			xx -= diff/4;
	                                	}
	            	    			}
	                                else
	                                if (mRenderer.float_enabled)
	            	    			{
	                                	if (mRenderer.horizontal_align == false)
	                                	{
	                                		if (mRenderer.right_align)
	                                			xx += diff/4;
	                                		else
	                                			xx -= diff/4;
	                                	}
	                                	else
	                                	{
	                                		if (!reduced_mode)
	                                		{
	                                			if (mRenderer.right_align)
	                                				xx += diff/4;
	                                			else
	                                				xx -= diff/4;
	                                		}
	                                	}
	            	    			}
	                                
	                                right_align = true;
	                               
	                                	// Live overlay sizing: a banner at least as wide as it is
	                                	// tall shrinks to 60% unless video is full screen, and
	                                	// jumps to the plugin's y if its top edge is below the
	                                	// middle. It is then placed flush against the plugin's
	                                	// right edge when the plugin is on the right half, else at
	                                	// 0.001; for example plugin_x 0.7, plugin_w 0.29 and ww
	                                	// 0.2 give xx = 0.789.
	                                	if (mRenderer.live_input &&  (mRenderer.content_type == 1 || !mRenderer.video_as_live))
	                                {
	                                	float banner_px_w = mRenderer.mScreenWidth * test_ratio;
	                                	float banner_px_h = mRenderer.mScreenHeight * hh;
	                         	    		
	                         	    		float size_reduced = 0.6f;
	                         	    		if (mRenderer.video_full_screen_mode)
	                         	    			size_reduced = 1f;
	                         	    		
	                                	if (banner_px_w >= banner_px_h)
				                    	    	{
	                                		if ((yy + hh) < 0.5f)
	                                		{
	                                			yy = ((GLSignageEx)mRenderer).get_plugin_y();
	                                		}
	                    	    				test_ratio = test_ratio * size_reduced;
	                    	    				hh = (hh * size_reduced);
				                    	    	}
	                                	
	                                	ww = test_ratio;
	                                
	                                	float plugin_x = ((GLSignageEx)mRenderer).get_plugin_x();
	                                	float plugin_w = ((GLSignageEx)mRenderer).get_plugin_w();
						    					
	                                if (plugin_x > 0.5f)
	                                	xx = plugin_x + plugin_w - (0.001f + ww);
	                                else
	                                	xx = 0.001f;
					            	
	                                // When a countdown is shown on the same half as the banner,
	                                // vertical layouts move the banner 0.06 above a lower
	                                // countdown, or to y = 0.01 otherwise. Horizontal layouts move
	                                // it to the opposite side instead.
	                                if (mRenderer.count_down_enable || mRenderer.count_down_enable_always)
	                                {
					                		if (xx > 0.5f && ((GLSignageEx)mRenderer).get_cdown_x() > 0.5f)
					                		{
					                			if ((yy) < ((GLSignageEx)mRenderer).get_cdown_y() ||  (yy + (hh)) > ((GLSignageEx)mRenderer).get_cdown_y() )
						                		{
					                			if (mRenderer.horizontal_align == false)
					                			{
					                			 if (((GLSignageEx)mRenderer).get_cdown_y() < 0.5f)
								                		yy = ((GLSignageEx)mRenderer).get_cdown_y() + ((GLSignageEx)mRenderer).get_cdown_h() + 0.06f;
												 else
											   		 yy = 0.01f;
					                			}
					                			else
					                			{
					                				xx = 0.01f;
					                			}
						                		}
					                		}
					                		
					                		if (xx < 0.5f && ((GLSignageEx)mRenderer).get_cdown_x() < 0.5f)
					                		{
					                			if (yy < ((GLSignageEx)mRenderer).get_cdown_y() ||  (yy + (hh)) > ((GLSignageEx)mRenderer).get_cdown_y() )
						                		{
					                				if (mRenderer.horizontal_align == false)
					                			{
					                			 if (((GLSignageEx)mRenderer).get_cdown_y() < 0.5f)
								                		yy = 0.06f + (((GLSignageEx)mRenderer).get_cdown_y() + ((GLSignageEx)mRenderer).get_cdown_h());
												 else
											   		 yy = 0.01f;
					                			}
					                			else
					                			{
					                				xx = 1- (0.01f + ww);
					                			}
						                		}
					                		}
					            }
	                                }
	                                        else 
	                                        {
	                                        	// Without live input the width is simply the
	                                        	// aspect-matched width; xx was already centred
	                                        	// above.
	                                        	ww = test_ratio;
	                                        }
	                                }
	                        }
	                        
	                        if (mRenderer.mScreenWidth < mRenderer.mScreenHeight)
	                       	{
	           	    		 	Log.d(tag, "setting:10");
	                       	}
	                        
	                        // Negative x from the nudges is clamped to the left edge; no other
	                        // bound is applied.
	                        if (xx < 0)
	                        	xx = 0f;
	                        
	                        if (banner_hold)
	                        {
	                        	// A held banner is scaled by 0.18, or 0.12 in portrait, and moved
	                        	// to the content area origin. With the specialist toggle it sits
	                        	// near the area's top instead: an area y of 0.1, area height 0.8
	                        	// and hh 0.09 give yy = 0.9 - 0.108 = 0.792.
	                        	float banner_hh =  0.18f;
	                        	
	                        	if (mRenderer.mScreenWidth < mRenderer.mScreenHeight)
	                        		banner_hh =  0.12f;
	                        	
	                        	ww *= banner_hh;
	                        	hh *= banner_hh;
	                        	float[] temp_pos = ((GLSignageEx)mRenderer).get_content_area(1);
	                        	xx = temp_pos[0];
	                        	yy = temp_pos[1];
	                        	
	                        	if (((GLSignageEx)mRenderer).specialistPlugin.specialist_toggle_start)
	                        	{
	                        		yy = temp_pos[1] + temp_pos[3] - (0.2f * hh + hh ) ;
	                        	}
	                        	Log.d(tag, "setting:11");
	                        }
	           	    	 
	           	    	// A design banner covers the whole screen unless the background video is
	           	    	// playing.
	           	    	if (design != null && mRenderer.backgndvideoView.isPlaying() == false)
						{	
	           	    		yy = 0f;
	           	    		xx = 0f;
	           	    		hh = 1f;
	           	    		ww = 1f;
						}
	                        
	                        x = xx;
	                        y = yy;
	                        w = ww;
	                        h = hh;
	                        
	                        Log.d(tag, "res-pos(" + xx + "," + yy + "," + ww + "," + hh + ")");   
	                        
	                        // Fractions become pixels here; for example xx 0.25 on a 1920-wide
	                        // screen is 480. The texture keeps its own source rectangle and
	                        // colour.
	                        banner.convertTextToTriangleInfo(xx * mRenderer.mScreenWidth , yy * mRenderer.mScreenHeight , ww * mRenderer.mScreenWidth , hh * mRenderer.mScreenHeight , banner.s_x,banner.s_y,banner.s_w,banner.s_h , banner.color);
	                       
	                         // Full opacity, or 0.88 for live-input overlays, matching the fader.
	                         banner.color[3] = 1f;
		                        if (mRenderer.live_input &&  (mRenderer.content_type == 1 || !mRenderer.video_as_live))
		                         {
		                                banner.color[3] = 0.88f;
		                          }
	                        
	                        // Only a newly detected banner keeps its alpha value; a re-shown or
	                        // merely re-laid-out banner has alpha_color_value reset to 0.
	                        if (update_banner_started == false)
			             		banner.alpha_color_value = 0f;
	                        
	                        boolean transition_started;
			             	// A transition starts only for a newly detected banner, so re-layout
			             	// passes only move the texture.
			             	if (update_banner_started)
			             	{
		                        transition_started = start_transition("update-banner", banner, xx, yy, ww, hh);
		                        
		                        if (design != null  && mRenderer.backgndvideoView.isPlaying() == false)
		        				{
		        					// A design banner pins the analog clock and countdown to
		        					// forced positions with cd_x and cd_y at -1. getNextBanner
		        					// releases them when a later entry has no design.
		        					forced_set = true;
		        					mRenderer.analogClock.forced_position = true;
		        			    	mRenderer.analogClock.cd_x = -1;
		        			    	mRenderer.analogClock.cd_y = -1;
		        			    	
		        			    	mRenderer.countDownEvent.forced_position = true;
					    	    	mRenderer.countDownEvent.cd_x = -1;
					    	    	mRenderer.countDownEvent.cd_y = -1;

					    	    	try
					    	    	{
					    	    		Log.d(tag, subtag + ": design:true");
					    	    		// Every listed design key must be present; getString
					    	    		// throws on any missing key, and the catch then drops the
					    	    		// whole message, so no 425 message is posted. volume is
					    	    		// the only optional key.
					    	    		JSONObject params = new JSONObject();
					    	    		params.put("subtag", tag + ": banner-video:");
					    	    		params.put("width", design.getString("width"));
					    	    		params.put("height", design.getString("height"));
					    	    		params.put("x", xx);
					    	    		params.put("y", yy);
					    	    		params.put("w", ww);
					    	    		params.put("h", hh);
					    	    		if (design.has("volume"))
					    	    		{
					    	    			params.put("volume", design.optInt("volume"));
					    	    		}
					    	    		params.put("video_duration", banner_duration_max);
					    	    		params.put("xx", design.getString("xx"));
					    	    		params.put("yy", design.getString("yy"));
					    	    		params.put("ww", design.getString("ww"));
					    	    		params.put("hh", design.getString("hh"));
					    	    		params.put("fixed_width", design.getString("fixed_width"));
					    	    		params.put("fixed_height", design.getString("fixed_height"));
					    	    		params.put("vidwidth", design.getString("vidwidth"));
					    	    		params.put("vidheight", design.getString("vidheight"));
					    	    		params.put("fileloc", design.getString("fileloc"));
					    	    		mRenderer.PostMessage(425, params);
					    	    	} catch (JSONException e)
					    	    	{
					    	    	}
		        				}
			             	}
			             	else
			             	{
			             		transition_started = false;
			             	}
			             	
			             	Log.d(tag, "update-banner ret:" + transition_started + " transition:" + update_banner_started + " bannerid:" + banner_id + " reduced_mode:" + mRenderer.reduced_mode + " content_reduce_flag:" + mRenderer.content_reduced_flag + " countdown-position:" + ((GLSignageEx)mRenderer).countDownEvent.position_mode + " trace:" + ((GLSignageEx)mRenderer).countDownEvent.tracetag);
	                  }
	          }
	}

/**
 * Builds a fresh TransitionObject of kind "banner" over the given texture and rectangle, and
 * returns whether do_transition reports it started.
 */
boolean start_transition(String mType, TextureObject canvas_object, float xx, float yy, float ww, float hh)
{
	TransitionObject transitionObj = new TransitionObject(mRenderer, "banner", canvas_object, xx, yy, ww ,hh);
	
	return transitionObj.do_transition(tag);
}

}
