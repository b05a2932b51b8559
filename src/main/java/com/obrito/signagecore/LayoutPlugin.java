/*
 * Positions the video, live-input and background layers of a signage screen under a GL overlay. It
 * does this by resizing the four edge views (parent_top, parent_left, parent_bottom, parent_right)
 * that frame a video area inside a layout, and by setting visibility and Z order. AfterBannerDone
 * resets playback and content state, issues content queries, then calls arrange_screen_frame,
 * which picks a background-only, reduced or full-screen layout from the renderer's flags. The
 * reduced and full-screen paths end by calling set_background, which stores the background request
 * under the renderer's _mutex. set_video_dimension writes a frame size back into videoPlugin, so
 * reduced and inner layouts change what later full-screen and reduced sizing reads.
 */
package com.obrito.signagecore;

import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obrito.signagelib.LayoutCore;
import com.bravivex.lib.GLSurf;
import com.selnolia.test.hdmi.SelnoliaHdmiDisPlay;

import org.json.JSONObject;

/**
 * layout controller for one GLSignageEx renderer: its methods read and write renderer flags and
 * plugin fields directly rather than keeping copies, so each call's outcome depends on flags set
 * by other code just before it. The view-changing methods call setLayoutParams, setVisibility,
 * bringToFront and setZ, which Android expects on the thread that owns the view hierarchy.
 */
public class LayoutPlugin extends LayoutCore {
    /**
     * kept with its concrete type so videoPlugin, fullvideo and the mode flags are reachable; it
     * is the same object handed to the LayoutCore constructor.
     */
    private GLSignageEx mRenderer;
    private final String tag = "layoutPlugin";
    /**
     * surface sizing modes numbered 0 to 5; CURRENT_SIZE holds one of them.
     */
    public static final int SURFACE_BEST_FIT = 0;
    public static final int SURFACE_FIT_SCREEN = 1;
    public static final int SURFACE_FILL = 2;
    public static final int SURFACE_16_9 = 3;
    public static final int SURFACE_4_3 = 4;
    public static final int SURFACE_ORIGINAL = 5;
    /**
     * static, so one value is shared by every LayoutPlugin instance; it starts at
     * SURFACE_BEST_FIT.
     */
    public static int CURRENT_SIZE = SURFACE_BEST_FIT;

    /**
     * must be assigned before video_reduced_screen, video_full_screen, set_video_reduce_content,
     * set_video_reduced or set_inner_video_reduced runs, since they call setZOrderOnTop,
     * bringToFront or setZ on it without a null check.
     */
    public GLSurf mGLView = null;
    /**
     * becomes true each time a video view is given CENTER_IN_PARENT here; no method in this class
     * sets it back to false.
     */
    public boolean center_in_parent = false;
    /**
     * optional; every use checks it for null. video_full_screen passes true to setSize, while the
     * reduced and inner layouts pass false.
     */
    public SelnoliaHdmiDisPlay mRealtekeHdmi = null;

    public SignageCoreActivity mActivity = null;
    /**
     * copies of the frame size last passed to set_video_dimension, after truncation to int.
     */
    public int mVideoVisibleHeight = 0;
    public int mVideoVisibleWidth = 0;
    public int mVideoSarNum = 0;
    public int mVideoSarDen = 0;

    /**
     * set_full_screen compares its layout argument against back_video_layout by reference. Only
     * that view is sized from mBackVideoWidth and mBackVideoHeight. Any other layout,
     * backgnd_video_layout included unless both fields hold the same view, uses the foreground
     * video size.
     */
    public View back_video_layout = null;
    public View backgnd_video_layout = null;
    public RelativeLayout mVideoSurfaceFrame = null;
    public SurfaceView mVideoSurface = null;
    public SurfaceView mVideoView = null;

    /**
     * passes the renderer to LayoutCore and keeps a typed reference for the plugin and flag fields
     * used below.
     */
    public LayoutPlugin(GLSignageEx renderer) {
        super(renderer);
        mRenderer = renderer;
    }

    @Override
    public void clearVideoTexture() {
        // delegates to the video plugin's overlay clear; no other state is reset here.
        mRenderer.videoPlugin.clear_overlay_texture();
    }

    /**
     * chooses the screen arrangement from renderer flags and applies it. With live input, the
     * reduce trigger is content_reduced_flag when float_enabled is set and reduced_mode otherwise,
     * and reduced_permanent forces reduced either way. Without live input, only a background is
     * requested, with flags that depend on whether a video is showing. cmd is forwarded as the
     * background id, and temp_subtag only labels log lines and requests.
     */
    void arrange_screen_frame(String temp_subtag, int cmd) {
        // under live input each trigger has three outcomes: background only, reduced video plus
        // background, or full-screen video.
        if (mRenderer.live_input) {
            if (mRenderer.float_enabled) {
                // float mode reduces on content_reduced_flag; the non-float branch below uses
                // reduced_mode instead.
                if (mRenderer.content_reduced_flag || mRenderer.reduced_permanent) {
                    // background only when video_as_live is on and neither foreground nor
                    // background video content exists, so there is no video to frame. The reduced
                    // case passes all three flags false; the non-reduced case below sets the first
                    // flag true.
                    if (mRenderer.get_video_content() == null && mRenderer.video_as_live && mRenderer.get_backvideo_content() == null) {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .10 mRenderer.display_content:" + mRenderer.display_content + " cmd:" + cmd);
                        _set_background(temp_subtag,cmd,false, false,false);
                    } else if (mRenderer.video_as_live) {
                        // both remaining reduced cases make the same two calls: request the
                        // background with the last two flags true, then lay out the reduced video,
                        // which may issue its own set_background call.
                        Log.d(tag, temp_subtag + ": arrange_screen_frame 8: mRenderer.display_content:" + mRenderer.display_content);
                        _set_background(temp_subtag,cmd,false, true,true);
                        video_reduced_screen(temp_subtag, cmd);
                    } else {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .9 mRenderer.display_content:" + mRenderer.display_content);
                        _set_background(temp_subtag,cmd,false, true,true);
                        video_reduced_screen(temp_subtag, cmd);
                    }
                } else {
                    // not reduced: background only when there is no video to frame, otherwise
                    // full-screen video, which always ends with its own background request.
                    if (mRenderer.get_video_content() == null && mRenderer.video_as_live && mRenderer.get_backvideo_content() == null) {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .13 mRenderer.display_content:" + mRenderer.display_content + " cmd:" + cmd);
                        _set_background(temp_subtag,cmd,true, false,false);
                    } else {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .12 mRenderer.display_content:" + mRenderer.display_content + " cmd:" + cmd);
                        video_full_screen(temp_subtag, cmd);
                    }
                }
            } else {
                // same decision tree as the float case, with reduced_mode as the trigger.
                if (mRenderer.reduced_mode || mRenderer.reduced_permanent) {
                    if (mRenderer.get_video_content() == null && mRenderer.video_as_live && mRenderer.get_backvideo_content() == null) {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .16 mRenderer.display_content:" + mRenderer.display_content + " cmd:" + cmd);
                        _set_background(temp_subtag,cmd,false,false,false);
                    } else if (mRenderer.video_as_live) {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .14 mRenderer.display_content:" + mRenderer.display_content + " cmd:" + cmd);
                        _set_background(temp_subtag,cmd,false, true,true);
                        video_reduced_screen(temp_subtag, cmd);
                    } else {
                        Log.d(tag, "arrange_screen_frame: .15 mRenderer.display_content:" + mRenderer.display_content+ " cmd:" + cmd);
                        _set_background(temp_subtag,cmd,false, true,true);
                        video_reduced_screen(temp_subtag, cmd);
                    }
                } else {
                    if (mRenderer.get_video_content() == null && mRenderer.video_as_live && mRenderer.get_backvideo_content() == null) {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .18 mRenderer.display_content:" + mRenderer.display_content + " cmd:" + cmd);
                        _set_background(temp_subtag,cmd,true, false,false);
                    } else {
                        Log.d(tag, temp_subtag + ": arrange_screen_frame: .17 mRenderer.display_content:" + mRenderer.display_content+ " cmd:" + cmd);
                        video_full_screen(temp_subtag, cmd);
                    }
                }
            }
        } else {
            // proceed ends up true only when content_type is not 1 and the foreground video is not
            // playing. Example: content_type 0 with nothing playing gives true and a plain
            // background, while content_type 1 is forced to false whatever is playing.
            boolean proceed = ((!mRenderer.videoView.isPlaying()) && ((mRenderer.content_type != 1) || (mRenderer.get_video_content() == null))) || mRenderer.live_input;
            if (mRenderer.content_type == 1)
                proceed = false;
            // do not show the plain background while the background video plays as live
            if (mRenderer.live_input && mRenderer.video_as_live && mRenderer.backgndvideoView.isPlaying())
                proceed = false;

            // a plain background with all three flags false when no video is showing.
            if (proceed) {
                _set_background(temp_subtag,cmd,false, false,false);
            } else {
                Log.d(tag, temp_subtag + ": arrange_screen_frame: :19.01 proceed:");
                // a video is showing or content_type is 1. Landscape reduced mode keeps the first
                // flag false; every other case sets it true. Only this path prefixes the tag with
                // layoutPlugin.
                if (mRenderer.reduced_mode && (!mRenderer.potrait_mode)) {
                    _set_background("layoutPlugin: " + temp_subtag,cmd, false, true,false);
                } else {
                    _set_background("layoutPlugin: " + temp_subtag,cmd, true, true,false);
                }
            }
            Log.d(tag, temp_subtag + ": arrange_screen_frame: :19 proceed:" + proceed + " mRenderer.display_content:" + mRenderer.display_content + " proceed:" + proceed + " video_playing:" + mRenderer.videoView.isPlaying() + " horizontal_align:" + mRenderer.horizontal_align + " reduced_mode:" + mRenderer.reduced_mode + " content_reduced_flag:" + mRenderer.content_reduced_flag + " cmd:" + cmd);
        }
    }

    /**
     * resets playback and content state once a banner cycle ends, then re-queries content and
     * rearranges the screen. msg.what acts as a guard, since 404 keeps a playing video running,
     * and as the cmd passed to arrange_screen_frame. Order matters: content_type may be forced to
     * 0 before the layout choice, and the arrangement runs after the first content query and
     * before the last one.
     */
    public void AfterBannerDone(String temp_subtag, Message msg) {
        // position_changed is inherited; when set, the banner and specialist plugins are told
        // their layout changed. It is not cleared here.
        if (position_changed) {
            mRenderer.bannerPlugin.layout_changed = true;
            mRenderer.specialistPlugin.layout_changed = true;
        }
        // without live input, a playing video is stopped and its overlay cleared unless msg.what
        // is 404; query_request_issued is reset to false with it.
        if (!mRenderer.live_input) {
            if (mRenderer.videoView.isPlaying() && (msg.what != 404)) {
                Log.d(tag, "stopPlayback:11");
                mRenderer.videoView.stopPlayback();
                mRenderer.clear_overlay_texture();
                mRenderer.query_request_issued = false;
                Log.d(tag, "query_request_issued:" + mRenderer.query_request_issued + " 20:");
            }
        }
        // this reset runs without live input even when no video was playing: textures and banner
        // are cleared every time.
        if (!mRenderer.live_input) {
            mRenderer.clear_texture();
            mRenderer.bannerPluginresetBanner("layoutPlugin:0 " + temp_subtag);
            // video_index, display_content and query_request_issued change together under _mutex,
            // so any other holder of the lock sees them as one update. display_content is set true
            // only when content_type is 0 or more.
            mRenderer._mutex.lock();
            mRenderer.videoPlugin.video_index = -1;
            if (mRenderer.content_type >= 0)
                mRenderer.display_content = true;
            mRenderer.query_request_issued = false;
            Log.d(tag, "query_request_issued:" + mRenderer.query_request_issued + " 21:");
            mRenderer._mutex.unlock();
        }

        // set before the content_type checks that follow, including those inside
        // arrange_screen_frame, so they see 0 unless a call in between changes it.
        if (mRenderer.disable_content)
            mRenderer.content_type = 0;

        // mode_set is cleared and hide_items set on every call, whatever the input mode.
        mRenderer.mode_set = false;
        mRenderer.hide_items = true;

        // passes true to get_random_scroll_text on every banner completion.
        mRenderer.scrollPlugin.get_random_scroll_text(true);
        if (mRenderer.content_type == 1) {
            Log.d(tag, "cmd: 404 video_mode: 10:");
        }
        // at most one of codes 125 and 126 is sent here: 125 when there is no foreground video
        // content, otherwise 126 when there is no banner array. When both are missing, 125 goes
        // out here and 127 follows below after the layout.
        if (mRenderer.get_video_content() == null) {
            Log.d(tag, "querying video");
            mRenderer.contentPlugin.queryContent(temp_subtag, 125);
        } else if (mRenderer.bannerPlugin.jbanner_array == null) {
            Log.d(tag, "querying image");
            mRenderer.contentPlugin.queryContent(temp_subtag, 126);
        }
        if (mRenderer.disable_content) {
            Log.d(tag, "disabled content");
        }
        if (mRenderer.content_type == 1) {
            Log.d(tag, "video_mode: 100:");
        } else {
            Log.d(tag, "banner mode");
        }
        // msg.what becomes the background id that the chosen layout records through
        // set_background.
        arrange_screen_frame(temp_subtag, msg.what);
        Log.d(tag, temp_subtag + " content_type:" + mRenderer.content_type + " mode_set:" + mRenderer.mode_set);
        // checked again after the layout, so code 127 goes out only if the banner array is still
        // null at this point.
        if (mRenderer.bannerPlugin.jbanner_array == null) {
            Log.d(tag, temp_subtag + " jarray == null");
            if (mRenderer.bannerPlugin.jbanner_array == null)
                mRenderer.contentPlugin.queryContent(temp_subtag, 127);
        }
    }
    /**
     * lays out the reduced video and the views around it, then records a background request. The
     * first test sends one case to full-screen instead. Otherwise reduced_permanent and
     * content_reduced_flag choose the content-box path (set_video_reduce_content or
     * set_video_reduced) or the reduced-box path (set_video_reduced), and live input or streaming
     * decides whether the hdmi group or videoView is shown.
     */
    @Override
    public void video_reduced_screen(String temp_subtag, int cmd) {
        // float mode with only reduced_mode set, live input and no video_as_live has no reduced
        // layout. It goes full-screen, skipped when video_full_screen_mode says it already is, and
        // returns before any flag below changes.
        if (mRenderer.float_enabled && mRenderer.reduced_mode && (!mRenderer.content_reduced_flag) && (!mRenderer.reduced_permanent) && (mRenderer.live_input) && (!mRenderer.video_as_live)) {
            if (!mRenderer.video_full_screen_mode) {
                video_full_screen(temp_subtag, cmd);
            }
            return;
        }

        Log.d(tag, temp_subtag + ": video_reduced_screen: set video_reduced_screen");
        // both flags are cleared before sizing. set_video_reduce_content can set inner_video_mode
        // back to true for live input that is not video_as_live.
        mRenderer.video_full_screen_mode = false;
        mRenderer.inner_video_mode = false;

        // called here before sizing and again at the end, after other views have been reordered.
        mGLView.setZOrderOnTop(true);
        // content-box path: taken for reduced_permanent, or for content_reduced_flag when content
        // is displayed, the video plays as live or input is live. Otherwise the reduced-box path
        // below uses set_video_reduced.
        if ((mRenderer.reduced_permanent) || ((mRenderer.content_reduced_flag) && ((mRenderer.display_content) || (mRenderer.video_as_live) || (mRenderer.live_input)))) {
            Log.d(tag, temp_subtag + ": video_reduced_screen: 900:");
            // without live input or video_as_live, set_video_reduced frames video_layout by the
            // video aspect or design. In the other cases fullvideo gets the plain content box,
            // which also rewrites videoPlugin's width and height through set_video_dimension.
            if (!mRenderer.video_as_live && !mRenderer.live_input) {
                set_video_reduced("layoutPlugin: "+temp_subtag, video_layout);
            } else {
                set_video_reduce_content("layoutPlugin: "+temp_subtag, mRenderer.fullvideo);
            }
            // with both live input and video_as_live, the background layout gets the same content
            // box and its view is centred as well.
            if (mRenderer.live_input && mRenderer.video_as_live) {
                set_video_reduce_content("layoutPlugin: "+temp_subtag, back_video_layout);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderer.backgndvideoView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mRenderer.backgndvideoView.setLayoutParams(layoutParams);
            }
            // the foreground video view is centred on every input; addRule adds the rule alongside
            // any already on the params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderer.videoView.getLayoutParams();
            center_in_parent = true;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRenderer.videoView.setLayoutParams(layoutParams);

            // Z order for non-live, non-stream playback: background video at -2, foreground at -1
            // and the GL view at 1, so the overlay stays above both. setZ is called here only on
            // API 23 and up.
            if ((!mRenderer.live_input) && (!mRenderer.stream_enable)) {
                Log.d(tag, temp_subtag + ": video_reduced_screen: 905:");
                if (Build.VERSION.SDK_INT >= 23) {
                    if (mRenderer.backgndvideoView != null)
                        mRenderer.backgndvideoView.setZ(-2);
                    mRenderer.videoView.setZ(-1);

                    mGLView.setZ(1);
                }
                Log.d(tag, temp_subtag + ": video_reduced_screen: 906:");
                // hides the hdmi group and shows videoView when neither live input nor streaming
                // is on.
                ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
                group.setVisibility(View.GONE);
                mRenderer.videoView.setVisibility(View.VISIBLE);
                Log.d(tag, temp_subtag + ": video_reduced_screen: 907:");
            } else {
                // live input or streaming: video_as_live still uses videoView. Otherwise the hdmi
                // group is shown, centred and raised to z 1 on API 21 and up, while videoView is
                // hidden.
                Log.d(tag, temp_subtag + ": video_reduced_screen: 901:");
                ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
                if (mRenderer.video_as_live) {
                    Log.d(tag, temp_subtag + ": video_reduced_screen: 902:");
                    group.setVisibility(View.GONE);
                    mRenderer.videoView.setVisibility(View.VISIBLE);
                } else {
                    Log.d(tag, temp_subtag + ": video_reduced_screen: 903:");
                    group.setVisibility(View.VISIBLE);
                    mRenderer.videoView.setVisibility(View.GONE);

                    layoutParams = (RelativeLayout.LayoutParams) group.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    group.setLayoutParams(layoutParams);

                    if (Build.VERSION.SDK_INT >= 21) {
                        group.setZ(1);
                    }
                }

                // passes false to setSize, where video_full_screen passes true.
                if (mRealtekeHdmi != null) {
                    mRealtekeHdmi.setSize(false);
                }
                Log.d(tag, temp_subtag + ": video_reduced_screen: 904:");
            }
            Log.d(tag, temp_subtag + ": video_reduced_screen: 910:");
            // the GL view is raised last so it ends above the reordered video views. The request
            // passes backfs false, backch true and backf false.
            mGLView.setZOrderOnTop(true);
            mGLView.bringToFront();
            set_background("layoutPlugin: "+temp_subtag,cmd, false, true,false);
        } else {
            // reduced-box path: always set_video_reduced on video_layout, which sizes from
            // rcontent_* and the video aspect or design.
            Log.d(tag, temp_subtag + ": video_reduced_screen: 920:");
            set_video_reduced("layoutPlugin: "+temp_subtag, video_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderer.videoView.getLayoutParams();
            center_in_parent = true;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRenderer.videoView.setLayoutParams(layoutParams);

            Log.d(tag, temp_subtag + ": video_reduced_screen: 924:");

            // same Z order and visibility as the content-box path for non-live, non-stream
            // playback.
            if ((!mRenderer.live_input) && (!mRenderer.stream_enable)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (mRenderer.backgndvideoView != null)
                        mRenderer.backgndvideoView.setZ(-2);
                    mRenderer.videoView.setZ(-1);

                    mGLView.setZ(1);
                }
                Log.d(tag, temp_subtag + ": video_mode: 960:");
                ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
                group.setVisibility(View.GONE);
                mRenderer.videoView.setVisibility(View.VISIBLE);
            } else {
                Log.d(tag, temp_subtag + ": video_reduced_screen: 930:");

                ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
                // video_as_live shows videoView and, if present, the background video view framed
                // by the content box on backgnd_video_layout and centred.
                if (mRenderer.video_as_live) {
                    Log.d(tag, temp_subtag + ": video_reduced_screen: 940:");
                    group.setVisibility(View.GONE);
                    mRenderer.videoView.setVisibility(View.VISIBLE);

                    if (mRenderer.backgndvideoView != null) {
                        mRenderer.backgndvideoView.setVisibility(View.VISIBLE);
                        set_video_reduce_content("layoutPlugin: "+temp_subtag, backgnd_video_layout);

                        layoutParams = (RelativeLayout.LayoutParams) mRenderer.backgndvideoView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        mRenderer.backgndvideoView.setLayoutParams(layoutParams);
                    }
                } else {
                    group.setVisibility(View.VISIBLE);
                    mRenderer.videoView.setVisibility(View.GONE);

                    layoutParams = (RelativeLayout.LayoutParams) group.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    group.setLayoutParams(layoutParams);
                }
                Log.d(tag, temp_subtag + ": video_reduced_screen: 950:");
                if (mRealtekeHdmi != null) {
                    mRealtekeHdmi.setSize(false);
                }

                // here the hdmi group is also pushed to -2, below the foreground video at -1, with
                // the GL view at 1.
                if (Build.VERSION.SDK_INT >= 23) {
                    Log.d(tag, temp_subtag + ": video_reduced_screen: 955:");
                    if (mRenderer.backgndvideoView != null)
                        mRenderer.backgndvideoView.setZ(-2);
                    mRenderer.videoView.setZ(-1);
                    group.setZ(-2);

                    mGLView.setZ(1);
                }
            }

            Log.d(tag, temp_subtag + ": video_reduced_screen: 970:");
            mGLView.setZOrderOnTop(true);
            mGLView.bringToFront();
            // unlike the content-box path, this request sets backf true.
            set_background("layoutPlugin: "+temp_subtag,cmd, false, true,true);
            Log.d(tag, temp_subtag + ": video_reduced_screen: 980:");
        }
    }

    /**
     * records a background request. The id, three flags and tag are written under _mutex, and
     * set_backgnd_enabled is raised inside the same lock, so a reader that takes the lock sees the
     * flag together with its matching values. The flags are stored as given; nothing is drawn
     * here.
     */
    public void set_background(String temp_subtag, int backid, boolean backfs, boolean backch, boolean backf) {
        mRenderer._mutex.lock();
        mRenderer.backid = backid;
        mRenderer.backfs = backfs;
        mRenderer.backch = backch;
        mRenderer.backf = backf;
        mRenderer.temp_subtag = temp_subtag;
        mRenderer.set_backgnd_enabled = true;
        mRenderer._mutex.unlock();
    }

    /**
     * defaults reset_content to true, so the design path also starts a SetOverlayTask.
     */
    void set_full_screen(String temp_subtag, View layout) {
        set_full_screen(temp_subtag, layout, true);
    }

    /**
     * sizes the four edge views of layout so the video area fills the screen. With a design JSON
     * on videoPlugin, the design is scaled to cover the screen, and its inner ww by hh rectangle
     * at xx, yy becomes the video area. Without one, the video is scaled by the larger of its
     * width and height ratios, and the edges get negative margins that centre and crop it. Nothing
     * is sized when the chosen video height is 0 or less.
     */
    void set_full_screen(String temp_subtag, View layout, boolean reset_content) {
        // full-screen resets the inherited video content box to the whole screen (0, 0, 1, 1),
        // even when the height check below skips the sizing.
        video_content_x = 0;
        video_content_y = 0;
        video_content_w = 1f;
        video_content_h = 1f;

        // foreground size by default; these are the values set_video_dimension overwrites, so an
        // earlier reduced or inner layout changes the result here.
        int vidwidth = mRenderer.videoPlugin.mVideoWidth;
        int vidheight = mRenderer.videoPlugin.mVideoHeight;
        // screen aspect, compared against the video aspect in the portrait and tall-video
        // branches.
        float screen_ratio = mRenderer.mScreenWidth/mRenderer.mScreenHeight;

        if (layout == back_video_layout) {
            vidwidth = mRenderer.videoPlugin.mBackVideoWidth;
            vidheight = mRenderer.videoPlugin.mBackVideoHeight;
        }

        // only the height is checked before the divisions below.
        if (vidheight > 0) {
            float content_ratio = (float) vidwidth / (float) vidheight;
            float content_hratio = (float) mRenderer.mScreenHeight / (float) vidheight;
            float content_wratio = (float) mRenderer.mScreenWidth / (float) vidwidth;
            String layoutname = "fore";
            if (layout == back_video_layout)
                layoutname = "backgnd";

            Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": mScreenWidth:" + mRenderer.mScreenWidth + " mScreenHeight:" + mRenderer.mScreenHeight + " vid-b(w):" + mRenderer.videoPlugin.mBackVideoWidth + " vid-b(h):" + mRenderer.videoPlugin.mBackVideoHeight + " vid(w):" + mRenderer.videoPlugin.mVideoWidth + " vid(h):" + mRenderer.videoPlugin.mVideoHeight + " display-ratio:" + screen_ratio + " video-ratio:" + content_ratio + " wratio:" + content_wratio + " hratio:" + content_hratio);

            // design path. The design keys width, height, ww, hh, xx and yy must all be present
            // and numeric, or Float.parseFloat throws NumberFormatException.
            if (mRenderer.videoPlugin.design != null) {
                JSONObject val = mRenderer.videoPlugin.design;

                float width = Float.parseFloat(val.optString("width"));
                float height = Float.parseFloat(val.optString("height"));
                // each ratio is a fraction of the design size; for example, xx 500 in a design
                // 2000 wide gives leftMarginRatio 0.25.
                float wwratio = Float.parseFloat(val.optString("ww")) / width;
                float hhratio = Float.parseFloat(val.optString("hh")) / height;
                float leftMarginRatio = Float.parseFloat(val.optString("xx")) / width;
                float topMarginRatio = Float.parseFloat(val.optString("yy")) / height;
                float innerWidthRatio = Float.parseFloat(val.optString("ww")) / width;
                float innerHeightRatio = Float.parseFloat(val.optString("hh")) / height;

                // scale the design to the screen width; widen it when it falls short of the screen height
                float realScreenWidth = mRenderer.mScreenWidth;
                // example: a 1920x1080 screen and a 2000x1000 design give realScreenHeight
                // 1920*1000/2000 = 960, short of 1080. realScreenWidth then becomes 1080/1000*2000
                // = 2160, while realScreenHeight stays 960.
                float realScreenHeight = mRenderer.mScreenWidth * height / width;

                if (realScreenHeight < mRenderer.mScreenHeight) {
                    realScreenWidth = mRenderer.mScreenHeight/height*width;
                }

                // if the design is wider than the screen, crop it to the middle
                float leftMarginOffset = 0;
                float rightMarginOffset = 0;
                // in that example the 240 extra pixels give leftMarginOffset -120, which is
                // applied to the left margin and, through rightMarginOffset, to the right one.
                if (1.f*realScreenWidth > mRenderer.mScreenWidth) {
                    leftMarginOffset = -((realScreenWidth-mRenderer.mScreenWidth)/2);
                    rightMarginOffset = leftMarginOffset;
                }
                // with xx 500, yy 250, ww 1000 and hh 500 on that 2160x960 frame: leftMargin 540 -
                // 120 = 420, topMargin 240, innerWidth 1080 and innerHeight 480. These use the
                // widened width, before the clamp below.
                int leftMargin = Math.round(realScreenWidth * leftMarginRatio) + Math.round(leftMarginOffset);
                int topMargin = Math.round(realScreenHeight * topMarginRatio);
                int innerWidth = Math.round(realScreenWidth * innerWidthRatio);
                int innerHeight = Math.round(realScreenHeight * innerHeightRatio);

                Log.d(tag, temp_subtag + ": set_full_screen: design: leftMarginOffset:" + leftMarginOffset + " leftMargin:" + leftMarginRatio + " topMargin:" + topMarginRatio + " rightMarginOffset:" + rightMarginOffset + " innerWidth:" + innerWidthRatio + " innerHeight:" + innerHeightRatio + " val:" + val.toString());

                // never wider than the screen
                if (realScreenWidth > mRenderer.mScreenWidth)
                    realScreenWidth = mRenderer.mScreenWidth;

                Log.d(tag, temp_subtag + ": set_full_screen: design: adjusted: realScreenWidth:" + realScreenWidth + " realScreenHeight:" + realScreenHeight + " wwratio:" + wwratio + " hhratio:" + hhratio + "  leftMargin:" + leftMargin + " topMargin:" + topMargin + " innerWidth:" + innerWidth + " innerHeight:" + innerHeight);

                RelativeLayout topside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_top);
                RelativeLayout leftside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_left);
                RelativeLayout bottomside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_bottom);
                RelativeLayout rightside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_right);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
                // the top and bottom edges are zero-height strips as wide as the frame, and the
                // side strips are zero-width with the frame height; only their margins place the
                // video area.
                layoutParams.width = (int) (realScreenWidth);
                layoutParams.height = 0;
                layoutParams.topMargin = topMargin;
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": top:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin);
                topside.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
                layoutParams.height = (int) realScreenHeight;
                layoutParams.width = 0;
                layoutParams.leftMargin = leftMargin;
                leftside.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": left:params:width:" + layoutParams.width + " height:" + layoutParams.height + " leftMargin:" + layoutParams.leftMargin + " rightMargin:" + layoutParams.rightMargin);

                layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
                layoutParams.width = (int) (realScreenWidth);
                layoutParams.height = 0;
                // the bottom margin is what remains of the frame height below the inner rectangle:
                // -(480 + 240 - 960) = 240 in the example.
                layoutParams.bottomMargin = -(innerHeight + topMargin - (int) realScreenHeight);
                bottomside.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": bottom:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin + " bottomMargin:" + layoutParams.bottomMargin);

                layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
                layoutParams.height = (int) realScreenHeight;
                layoutParams.width = 0;
                // the same rule for the right side, measured against the clamped frame width and
                // shifted by rightMarginOffset: -(1080 + 420 - 1920) - 120 = 300 in the example.
                layoutParams.rightMargin = -(innerWidth + leftMargin - (int) realScreenWidth) + (int) rightMarginOffset;
                rightside.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": right:params:width:" + layoutParams.width + " height:" + layoutParams.height + " rightMargin:" + layoutParams.rightMargin);
                if (reset_content) {
                    // reset_content starts a SetOverlayTask with the design and the frame's share
                    // of the screen: 1.0 wide after the clamp, and 960/1080, about 0.89, high in
                    // the example.
                    new SetOverlayTask("layoutPlugin: "+temp_subtag,mRenderer, val, 0, 0, (float) realScreenWidth / mRenderer.mScreenWidth, (float) realScreenHeight / mRenderer.mScreenHeight).execute();
                }
            } else {
                // no design: cover the screen with the video, keeping its aspect. Each edge starts
                // at full screen size with zero margin and is then widened or offset by the branch
                // that matches the orientation and video size.
                RelativeLayout topside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_top);
                RelativeLayout leftside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_left);
                RelativeLayout bottomside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_bottom);
                RelativeLayout rightside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_right);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
                layoutParams.width = (int) (mRenderer.mScreenWidth);
                layoutParams.height = 0;
                layoutParams.topMargin = 0;

                // height_ratio is the larger of the two screen-to-video ratios, so scaling by it
                // covers both dimensions. For a 640x480 video on 1920x1080, wratio 3 beats hratio
                // 2.25.
                float height_ratio = content_wratio;
                if (content_wratio > content_hratio)
                    height_ratio = content_wratio;
                else
                    height_ratio = content_hratio;

                // portrait screen: a video shorter than the screen is scaled by height_ratio
                // unless its aspect equals the screen's. A taller one is fitted by screen width or
                // by content_hratio, depending on which aspect is wider, with the overflow split
                // above and below.
                if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) {
                    if (mRenderer.mScreenHeight > vidheight) {
                        if (screen_ratio != content_ratio) {
                            layoutParams.width = (int) (vidwidth * height_ratio);
                            layoutParams.topMargin = -(int) ((vidheight * height_ratio - mRenderer.mScreenHeight) / 2);
                        }
                    } else {
                        if (screen_ratio >= content_ratio) {
                            layoutParams.topMargin = -(int) ((mRenderer.mScreenWidth / content_ratio - mRenderer.mScreenHeight) / 2);
                        } else {
                            layoutParams.topMargin = -(int) ((vidheight/content_hratio - mRenderer.mScreenHeight)/2);
                            layoutParams.width = (int) (vidwidth/content_hratio);
                        }
                    }
                } else {
                    // landscape, video shorter than the screen: 640x480 scaled by 3 is 1920x1440,
                    // so the top edge gets width 1920 and topMargin -(1440 - 1080)/2 = -180,
                    // cropping 180 pixels off the top and the bottom.
                    if (mRenderer.mScreenHeight > vidheight) {
                        layoutParams.width = (int) (vidwidth * height_ratio);
                        layoutParams.topMargin = -(int) ((vidheight * height_ratio - mRenderer.mScreenHeight) / 2);
                    } else {
                        // video at least as tall as the screen. A narrower aspect is scaled to the
                        // screen width and cropped vertically. A wider one keeps full height and
                        // is widened to height times aspect, or, when the video is narrower than
                        // the screen, sized from vidwidth divided by content_hratio.
                        if (content_ratio <= screen_ratio) {
                            layoutParams.topMargin = -(int) ((vidheight * content_wratio - mRenderer.mScreenHeight) / 2);
                        } else {
                            if (mRenderer.mScreenWidth <= vidwidth)
                                layoutParams.width = (int) (mRenderer.mScreenHeight * content_ratio);
                            else {
                                layoutParams.topMargin = -(int) ((vidheight * content_wratio - mRenderer.mScreenHeight) / 2);
                                layoutParams.topMargin = -(int) ((vidheight/content_hratio - mRenderer.mScreenHeight)/2);
                                layoutParams.width = (int) (vidwidth/content_hratio);
                            }
                        }
                    }
                }
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": top:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin);
                topside.setLayoutParams(layoutParams);

                // the left edge mirrors the top: its height takes the scaled video height, and a
                // negative leftMargin centres any horizontal overflow. In the 640x480 example it
                // gets height 1440 and leftMargin -(1920 - 1920)/2 = 0.
                layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
                layoutParams.height = (int) (mRenderer.mScreenHeight);
                layoutParams.width = 0;
                layoutParams.leftMargin = 0;
                if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) {
                    if (mRenderer.mScreenHeight > vidheight) {
                        if (screen_ratio != content_ratio) {
                            layoutParams.leftMargin = -(int) ((vidwidth * height_ratio - mRenderer.mScreenWidth) / 2);
                            layoutParams.height = (int) (vidheight * height_ratio);
                        }
                    } else {
                        if (screen_ratio >= content_ratio)
                            layoutParams.height = (int) (mRenderer.mScreenWidth / content_ratio);
                        else {
                            layoutParams.height = (int) (vidheight/content_hratio);
                            layoutParams.leftMargin = -(int) ((vidwidth/content_wratio - mRenderer.mScreenWidth)/2);
                        }
                    }
                } else {
                    if (mRenderer.mScreenHeight > vidheight) {
                        layoutParams.leftMargin = -(int) ((vidwidth * height_ratio - mRenderer.mScreenWidth) / 2);
                        layoutParams.height = (int) (vidheight * height_ratio);
                    } else {
                        if (content_ratio <= screen_ratio) {
                            layoutParams.height = (int) (vidheight * content_wratio);
                        } else {
                            if (mRenderer.mScreenWidth <= vidwidth)
                                layoutParams.leftMargin = -(int) (((mRenderer.mScreenHeight * content_ratio) - mRenderer.mScreenWidth) / 2);
                            else {
                                layoutParams.height = (int) (vidheight/content_hratio);
                            }
                        }
                    }
                }
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": left:params:width:" + layoutParams.width + " height:" + layoutParams.height + " leftMargin:" + layoutParams.leftMargin);
                leftside.setLayoutParams(layoutParams);

                // the bottom edge repeats the top edge's calculation through bottomMargin, so the
                // vertical overflow is split evenly, -180 each in the example.
                layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
                layoutParams.width = (int) (mRenderer.mScreenWidth);
                layoutParams.height = 0;
                layoutParams.bottomMargin = 0;

                if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) {
                    if (mRenderer.mScreenHeight > vidheight) {
                        if (screen_ratio != content_ratio) {
                            layoutParams.width = (int) (vidwidth * height_ratio);
                            layoutParams.bottomMargin = -(int) ((vidheight * height_ratio - mRenderer.mScreenHeight) / 2);
                        }
                    } else {
                        if (screen_ratio >= content_ratio) {
                            layoutParams.bottomMargin = -(int) ((mRenderer.mScreenWidth / content_ratio - mRenderer.mScreenHeight) / 2);
                        } else {
                            layoutParams.bottomMargin = -(int) ((vidheight/content_hratio - mRenderer.mScreenHeight)/2);
                            layoutParams.width = (int) (vidwidth/content_hratio);
                        }
                    }
                } else {
                    if (mRenderer.mScreenHeight > vidheight) {
                        layoutParams.width = (int) (vidwidth * height_ratio);
                        layoutParams.bottomMargin = -(int) ((vidheight * height_ratio - mRenderer.mScreenHeight) / 2);
                    } else {
                        if (content_ratio <= screen_ratio) {
                            layoutParams.bottomMargin = -(int) ((vidheight * content_wratio - mRenderer.mScreenHeight) / 2);
                        } else {
                            if (mRenderer.mScreenWidth <= vidwidth)
                                layoutParams.width = (int) (mRenderer.mScreenHeight * content_ratio);
                            else {
                                layoutParams.bottomMargin = -(int) ((vidheight/content_hratio - mRenderer.mScreenHeight)/2);
                                layoutParams.width = (int) (vidwidth/content_hratio);
                            }
                        }
                    }
                }
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": bottom:params:width:" + layoutParams.width + " height:" + layoutParams.height + " bottomMargin:" + layoutParams.bottomMargin);
                bottomside.setLayoutParams(layoutParams);

                // the right edge repeats the left edge's calculation through rightMargin.
                layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
                layoutParams.height = (int) (mRenderer.mScreenHeight);
                layoutParams.width = 0;
                layoutParams.rightMargin = 0;

                if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) {
                    if (mRenderer.mScreenHeight > vidheight) {
                        if (screen_ratio != content_ratio) {
                            layoutParams.rightMargin = -(int) ((vidwidth * height_ratio - mRenderer.mScreenWidth) / 2);
                            layoutParams.height = (int) (vidheight * height_ratio);
                        }
                    } else {
                        if (screen_ratio >= content_ratio)
                            layoutParams.height = (int) (mRenderer.mScreenWidth / content_ratio);
                        else {
                            layoutParams.height = (int) (vidheight/content_hratio);
                            layoutParams.rightMargin = -(int) ((vidwidth/content_wratio - mRenderer.mScreenWidth)/2);
                        }
                    }
                } else {
                    if (mRenderer.mScreenHeight > vidheight) {
                        layoutParams.rightMargin = -(int) ((vidwidth * height_ratio - mRenderer.mScreenWidth) / 2);
                        layoutParams.height = (int) (vidheight * height_ratio);
                    } else {
                        if (content_ratio <= screen_ratio) {
                            layoutParams.height = (int) (vidheight * content_wratio);
                        } else {
                            if (mRenderer.mScreenWidth <= vidwidth)
                                layoutParams.rightMargin = -(int) (((mRenderer.mScreenHeight * content_ratio) - mRenderer.mScreenWidth) / 2);
                            else {
                                layoutParams.height = (int) (vidheight/content_hratio);
                            }
                        }
                    }
                }
                Log.d(tag, temp_subtag + ": set_full_screen: " + layoutname + ": right:params:width:" + layoutParams.width + " height:" + layoutParams.height + " rightMargin:" + layoutParams.rightMargin);
                rightside.setLayoutParams(layoutParams);

            }
        }
    }
    /**
     * frames the background video layout full screen, then centres and shows backgndvideoView when
     * it exists. set_full_screen also resets the content box and, when a design is present, starts
     * a SetOverlayTask.
     */
    void backgnd_video_full_screen(String temp_subtag, int cmd) {
        Log.d(tag, temp_subtag + ": backgnd_video_full_screen:");
        set_full_screen(temp_subtag, backgnd_video_layout);
        if (mRenderer.backgndvideoView != null) {
            Log.d(tag, temp_subtag + ": backgnd_video_full_screen: backvideoView:visible:" + true + " playing:" + mRenderer.backgndvideoView.isPlaying());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderer.backgndvideoView.getLayoutParams();
            center_in_parent = true;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRenderer.backgndvideoView.setLayoutParams(layoutParams);
            mRenderer.backgndvideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * switches to full-screen video: it sets video_full_screen_mode, sizes the frame, chooses
     * between the hdmi group and videoView, fixes Z order, and ends with a background request
     * whose first flag is true.
     */
    @Override
    public void video_full_screen(String temp_subtag, int cmd) {
        Log.d(tag, temp_subtag + " video_full_screen:" + cmd + ": screenmode: set video_full_screen");
        mRenderer.video_full_screen_mode = true;
        mRenderer.inner_video_mode = false;

        if (mRenderer.live_input) {
            Log.d(tag, temp_subtag + " live: video_full_screen:" + cmd + ": screenmode: screen:w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight);
            // live input is sized only once the foreground size is known. A width or height of 0
            // skips the sizing, but the rest of the method still runs.
            if ((mRenderer.videoPlugin.mVideoWidth > 0) &&
                    (mRenderer.videoPlugin.mVideoHeight > 0))
                set_full_screen(temp_subtag, mRenderer.fullvideo);
        } else {
            Log.d(tag, temp_subtag + " video_full_screen:" + cmd + ": screenmode: screen:w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight);
            set_full_screen(temp_subtag, video_layout);
        }

        // live input or streaming without video_as_live shows the hdmi group over everything: z 4,
        // then bringToFront, then fullvideo and the group both at z 5, with setZ only on API 21
        // and up.
        if ((mRenderer.live_input) || (mRenderer.stream_enable)) {
            ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
            // video_as_live only hides the group; videoView visibility is left as it was.
            if (mRenderer.video_as_live) {
                group.setVisibility(View.GONE);
            } else {
                group.setVisibility(View.VISIBLE);
                mRenderer.videoView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) group.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                group.setLayoutParams(layoutParams);

                if (Build.VERSION.SDK_INT >= 21) {
                    group.setZ(4);
                }
                group.bringToFront();
                mRenderer.fullvideo.bringToFront();
                if (Build.VERSION.SDK_INT >= 21) {
                    mRenderer.fullvideo.setZ(5);
                    group.setZ(5);
                }
            }
            if (mRealtekeHdmi != null) {
                mRealtekeHdmi.setSize(true);
            }
        } else {
            // non-live, non-stream playback: backvideoView at -2, videoView at -1 and the GL view
            // at 1, then videoView is shown and the group hidden. This branch uses backvideoView,
            // not backgndvideoView.
            if (Build.VERSION.SDK_INT >= 21) {
                mRenderer.backvideoView.setZ(-2);
                mRenderer.videoView.setZ(-1);

                mGLView.setZ(1);
            }

            ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
            group.setVisibility(View.GONE);
            mRenderer.videoView.setVisibility(View.VISIBLE);
        }

        // the GL view goes on top after the video views are arranged, so the overlay stays visible
        // in full-screen.
        mGLView.setZOrderOnTop(true);
        mGLView.bringToFront();
        set_background("layoutPlugin: "+temp_subtag,cmd, true, true,false);
    }

    /**
     * frames layout with the inherited content box (content_x, content_y, content_w, content_h,
     * each a screen fraction) and copies it into the video content box. Example on 1920x1080 with
     * box 0.1, 0.2, 0.5, 0.6: top height 216, left width 192, bottom height 1080*(1 - 0.8) = 216
     * and right width 1920*0.4 = 768, leaving a 960x648 area.
     */
    void set_video_reduce_content(String temp_subtag, View layout) {
        float x = content_x;
        float y = content_y;
        float w = content_w;
        float h = content_h;
        video_content_x = content_x;
        video_content_y = content_y;
        video_content_w = content_w;
        video_content_h = content_h;
        // the area size in pixels, used for the log and for set_video_dimension.
        float width = content_w * mRenderer.mScreenWidth;
        float height = content_h * mRenderer.mScreenHeight;

        Log.d(tag, temp_subtag + ": video_mode: screenmode: screen:w:" + mRenderer.mScreenWidth + "(" + content_w + ") h:" + mRenderer.mScreenHeight + "(" + content_h + ") content ratio:" + width / height + " w:" + width + " h:" + height);

        RelativeLayout topside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_top);
        RelativeLayout leftside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_left);
        RelativeLayout bottomside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_bottom);
        RelativeLayout rightside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_right);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
        layoutParams.height = (int) (mRenderer.mScreenHeight * content_y);
        layoutParams.width = (int) (mRenderer.mScreenWidth);
        topside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
        layoutParams.height = (int) mRenderer.mScreenHeight;
        layoutParams.width = (int) (mRenderer.mScreenWidth * content_x);
        leftside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
        layoutParams.height = (int) (mRenderer.mScreenHeight * (1f - (content_h + content_y)));
        layoutParams.width = (int) (mRenderer.mScreenWidth);
        bottomside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
        layoutParams.height = (int) mRenderer.mScreenHeight;
        layoutParams.width = (int) (mRenderer.mScreenWidth * (1f - (content_w + content_x)));
        rightside.setLayoutParams(layoutParams);
        mRenderer.inner_video_mode = false;

        // only fullvideo rewrites videoPlugin's size to the box, 960x648 in the example, which
        // later full-screen sizing reads. Live input that is not video_as_live is then marked as
        // inner video.
        if (mRenderer.fullvideo == layout) {
            set_video_dimension(width, height);
            if (mRenderer.live_input) {
                if (!mRenderer.video_as_live) {
                    mRenderer.inner_video_mode = true;
                }
            }
        }

        // the GL view is raised after the edges change.
        mGLView.setZOrderOnTop(true);
        mGLView.bringToFront();
    }

    /**
     * sizes layout for a video box taken from val (x, y, w, h as screen fractions), with the
     * design keys of the same object placing the inner rectangle. It changes no renderer state and
     * starts no overlay task. A missing x, y, w or h makes optDouble return NaN, which becomes 0
     * when cast to int. The string keys must parse as floats, or NumberFormatException is thrown.
     */
    public void set_video_content(String temp_subtag, View layout, JSONObject val) {
        float x = (float) val.optDouble("x");
        float y = (float) val.optDouble("y");
        float w = (float) val.optDouble("w");
        float h = (float) val.optDouble("h");
        // vidwidth and vidheight feed only the logged ratios; the layout comes from the design
        // keys.
        float originalHeight = Float.parseFloat(val.optString("vidheight"));
        float originalWidth = Float.parseFloat(val.optString("vidwidth"));

        Log.d(tag, temp_subtag + ": rd-screen:screenmode(r): w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight + " vid(w):" + originalWidth + " vid(h):" + originalHeight);
        float width = mRenderer.mScreenWidth * w;
        float height = mRenderer.mScreenHeight * h;
        float screen_ratio = width/height;
        float video_ratio = originalWidth / originalHeight;
        float content_wratio = width/originalWidth;
        float content_hratio = height/originalHeight;

        Log.d(tag, temp_subtag + ": rd-screen:reduced video_content_w:" + width + " video_content_h:" + height + " video_content_x:" + x + " video_content_y:" + y + " video_content_w:" + w + " video_content_h:" + h + " vid(w):" + originalWidth + " vid(h):" + originalHeight + " display-ratio:" + screen_ratio + " video-ratio:" + video_ratio + " wratio:" + content_wratio + " hratio:" + content_hratio);

        Log.d(tag, temp_subtag + ": rd-screen:reduced screen:w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight + " content ratio:" + screen_ratio + " w:" + width + " h:" + height);

        float w_design = Float.parseFloat(val.optString("width"));
        float h_design = Float.parseFloat(val.optString("height"));
        float wwratio = Float.parseFloat(val.optString("ww")) / w_design;
        float hhratio = Float.parseFloat(val.optString("hh")) / h_design;
        float leftMarginRatio = Float.parseFloat(val.optString("xx")) / w_design;
        float topMarginRatio = Float.parseFloat(val.optString("yy")) / h_design;
        float innerWidthRatio = Float.parseFloat(val.optString("ww")) / w_design;
        float innerHeightRatio = Float.parseFloat(val.optString("hh")) / h_design;

        // cover the box with the design aspect. A 960x540 box and a 1600x1200 design give
        // new_height 960*1200/1600 = 720, not below 540, so new_width stays 960. A 2000x1000
        // design gives 480, below 540, so new_width becomes 2000*540/1000 = 1080, while new_height
        // stays 480.
        float new_width = width;
        float new_height = width * h_design/w_design;

        if (new_height < height) {
            new_width = w_design * (height/h_design);
        }

        int leftMargin = Math.round(new_width * leftMarginRatio);
        int topMargin = Math.round(new_height * topMarginRatio);
        int innerWidth = Math.round(new_width * innerWidthRatio);
        int innerHeight = Math.round(new_height * innerHeightRatio);

        float wwhhratio = Float.parseFloat(val.optString("ww")) / Float.parseFloat(val.optString("hh"));

        Log.d(tag, temp_subtag + ": rd-screen: design:  leftMargin:" + leftMarginRatio + " topMargin:" + topMarginRatio + " innerWidth:" + innerWidthRatio + " innerHeight:" + innerHeightRatio + " val:" + val.toString());
        Log.d(tag, temp_subtag + ": rd-screen: design: wwratio:" + wwratio + " hhratio:" + hhratio + "  leftMargin:" + leftMargin + " topMargin:" + topMargin + " innerWidth:" + innerWidth + " innerHeight:" + innerHeight + ": vratio:" + wwhhratio);

        RelativeLayout topside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_top);
        RelativeLayout leftside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_left);
        RelativeLayout bottomside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_bottom);
        RelativeLayout rightside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_right);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
        // the top strip height comes from the box's y, while the design's topMargin shifts it; the
        // left strip likewise takes x for its width and leftMargin for its offset.
        layoutParams.height = (int) (mRenderer.mScreenHeight * y);
        layoutParams.width = (int) new_width;
        layoutParams.topMargin = topMargin;
        Log.d(tag, temp_subtag + ": set_rd_screen: top:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin);
        topside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
        layoutParams.height = (int) new_height;
        layoutParams.width = (int) (mRenderer.mScreenWidth * x);
        layoutParams.leftMargin = leftMargin;
        leftside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
        Log.d(tag, temp_subtag + ": set_rd_screen: left:params:width:" + layoutParams.width + " height:" + layoutParams.height + " leftMargin:" + layoutParams.leftMargin + " rightMargin:" + layoutParams.rightMargin);

        layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
        layoutParams.height = (int) (mRenderer.mScreenHeight * (1f - (h + y)));
        layoutParams.width = (int) new_width;
        // the bottom and right margins take what remains of the design frame after the inner
        // rectangle, as in set_full_screen but without the crop offset.
        layoutParams.bottomMargin = -(innerHeight + topMargin - (int) new_height);
        bottomside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
        Log.d(tag, temp_subtag + ": set_rd_screen: bottom:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin + " bottomMargin:" + layoutParams.bottomMargin);

        layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
        layoutParams.height = (int) new_height;
        layoutParams.width = (int) (mRenderer.mScreenWidth * (1f - (w + x)));
        layoutParams.rightMargin = -(innerWidth + leftMargin - (int) new_width);
        rightside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
        Log.d(tag, temp_subtag + ": set_rd_screen: right:params:width:" + layoutParams.width + " height:" + layoutParams.height + " rightMargin:" + layoutParams.rightMargin);
    }

    /**
     * sizes layout for the reduced box rcontent_* (screen fractions) and records it as the video
     * content box. With a design on videoPlugin, the design covers the box and a SetOverlayTask
     * gets the box. Otherwise the video is letterboxed or pillarboxed inside the box by its own
     * aspect. A portrait screen also centres videoView. The foreground video height must be
     * nonzero for the aspect ratios to be finite.
     */
    void set_video_reduced(String temp_subtag, View layout) {
        float content_ratio = (float) mRenderer.videoPlugin.mVideoWidth / mRenderer.videoPlugin.mVideoHeight;
        Log.d(tag, temp_subtag + ": rd-screen:screenmode(r): w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight + " vid(w):" + mRenderer.videoPlugin.mVideoWidth + " vid(h):" + mRenderer.videoPlugin.mVideoHeight + " ratio:" + content_ratio);

        float width = rcontent_w * mRenderer.mScreenWidth;
        float height = rcontent_h * mRenderer.mScreenHeight;
        video_content_x = rcontent_x;
        video_content_y = rcontent_y;
        // video_content_w and video_content_h equal rcontent_w and rcontent_h, recomputed through
        // the pixel size.
        video_content_w = width / mRenderer.mScreenWidth;
        video_content_h = height / mRenderer.mScreenHeight;
        float content_ratio1 = width / height;
        float content_ratio2 = (float) mRenderer.videoPlugin.mVideoWidth / (float) mRenderer.videoPlugin.mVideoHeight;
        float content_hratio = height / mRenderer.videoPlugin.mVideoHeight;
        float content_wratio = width / mRenderer.videoPlugin.mVideoWidth;

        Log.d(tag, temp_subtag + ": rd-screen:reduced video_content_w:" + width + " video_content_h:" + height + " video_content_x:" + video_content_x + " video_content_y:" + video_content_y + " video_content_w:" + video_content_w + " video_content_h:" + video_content_h + " vid(w):" + mRenderer.videoPlugin.mVideoWidth + " vid(h):" + mRenderer.videoPlugin.mVideoHeight + " display-ratio:" + content_ratio1 + " video-ratio:" + content_ratio2 + " wratio:" + content_wratio + " hratio:" + content_hratio);

        Log.d(tag, temp_subtag + ": rd-screen:reduced screen:w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight + " content ratio:" + content_ratio1 + " w:" + width + " h:" + height);

        // design branch: the same cover rule as set_video_content on the rcontent box. The overlay
        // task started at the end gets the video content box, not the design frame size.
        if (mRenderer.videoPlugin.design != null) {
            JSONObject val = mRenderer.videoPlugin.design;

            float width_design = Float.parseFloat(val.optString("width"));
            float height_design = Float.parseFloat(val.optString("height"));
            float wwratio = Float.parseFloat(val.optString("ww")) / width_design;
            float hhratio = Float.parseFloat(val.optString("hh")) / height_design;
            float leftMarginRatio = Float.parseFloat(val.optString("xx")) / width_design;
            float topMarginRatio = Float.parseFloat(val.optString("yy")) / height_design;
            float innerWidthRatio = Float.parseFloat(val.optString("ww")) / width_design;
            float innerHeightRatio = Float.parseFloat(val.optString("hh")) / height_design;

            float new_width = width;
            float new_height = width * height_design/width_design;

            if (new_height < height) {
                new_width = width_design * (height/height_design);
            }

            int leftMargin = Math.round(new_width * leftMarginRatio);
            int topMargin = Math.round(new_height * topMarginRatio);
            int innerWidth = Math.round(new_width * innerWidthRatio);
            int innerHeight = Math.round(new_height * innerHeightRatio);

            float wwhhratio = Float.parseFloat(val.optString("ww")) / Float.parseFloat(val.optString("hh"));

            Log.d(tag, temp_subtag + ": rd-screen: design:  leftMargin:" + leftMarginRatio + " topMargin:" + topMarginRatio + " innerWidth:" + innerWidthRatio + " innerHeight:" + innerHeightRatio + " val:" + val.toString());
            Log.d(tag, temp_subtag + ": rd-screen: design: wwratio:" + wwratio + " hhratio:" + hhratio + "  leftMargin:" + leftMargin + " topMargin:" + topMargin + " innerWidth:" + innerWidth + " innerHeight:" + innerHeight + ": vratio:" + wwhhratio);

            RelativeLayout topside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_top);
            RelativeLayout leftside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_left);
            RelativeLayout bottomside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_bottom);
            RelativeLayout rightside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_right);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
            layoutParams.height = (int) (mRenderer.mScreenHeight * rcontent_y);
            layoutParams.width = (int) new_width;
            layoutParams.topMargin = topMargin;
            Log.d(tag, temp_subtag + ": set_rd_screen: top:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin);
            topside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
            layoutParams.height = (int) new_height;
            layoutParams.width = (int) (mRenderer.mScreenWidth * rcontent_x);
            layoutParams.leftMargin = leftMargin;
            leftside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
            Log.d(tag, temp_subtag + ": set_rd_screen: left:params:width:" + layoutParams.width + " height:" + layoutParams.height + " leftMargin:" + layoutParams.leftMargin + " rightMargin:" + layoutParams.rightMargin);

            layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
            layoutParams.height = (int) (mRenderer.mScreenHeight * (1f - (video_content_h + rcontent_y)));
            layoutParams.width = (int) new_width;
            layoutParams.bottomMargin = -(innerHeight + topMargin - (int) new_height);
            bottomside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
            Log.d(tag, temp_subtag + ": set_rd_screen: bottom:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin + " bottomMargin:" + layoutParams.bottomMargin);

            layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
            layoutParams.height = (int) new_height;
            layoutParams.width = (int) (mRenderer.mScreenWidth * (1f - (video_content_w + content_x)));
            layoutParams.rightMargin = -(innerWidth + leftMargin - (int) new_width);
            rightside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
            Log.d(tag, temp_subtag + ": set_rd_screen: right:params:width:" + layoutParams.width + " height:" + layoutParams.height + " rightMargin:" + layoutParams.rightMargin);
            new SetOverlayTask("layoutPlugin: "+temp_subtag,mRenderer, val, video_content_x, video_content_y, video_content_w, video_content_h).execute();
        } else {
            // no design: content_ratio1 is the box aspect and content_ratio2 the video aspect.
            // Whichever is wider decides whether the slack goes to the sides or to the top and
            // bottom.
            RelativeLayout topside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_top);
            RelativeLayout leftside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_left);
            RelativeLayout bottomside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_bottom);
            RelativeLayout rightside = (RelativeLayout) layout.findViewById(com.obrito.signagelib.R.id.parent_right);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
            layoutParams.height = (int) (mRenderer.mScreenHeight * rcontent_y);
            layoutParams.topMargin = 0;
            // pillarbox when the video is relatively narrower. On 1920x1080, a 0.5 by 0.5 box is
            // 960x540 (1.78); a 4:3 video is 540*1.33 = 720 wide, so the top strip is 720 wide and
            // each side strip gains (960 - 720)/2 = 120.
            if (content_ratio2 <= content_ratio1)
                layoutParams.width = (int) (height * content_ratio2);
            else {
                // letterbox otherwise: a 2.35:1 video in the same box is 960/2.35, about 408,
                // high, so the top strip gains (540 - 408)/2, about 65, and spans the full box
                // width.
                layoutParams.width = (int) (width);
                layoutParams.height = (int) (mRenderer.mScreenHeight * rcontent_y + (height - width/content_ratio2)/2);
            }
            Log.d(tag, temp_subtag + ": rd-screen:top:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin);
            topside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
            layoutParams.width = (int) (mRenderer.mScreenWidth * rcontent_x);
            layoutParams.leftMargin = 0;
            // the side strips take the box height plus the extra 120 in the pillarbox case, or the
            // scaled video height when letterboxed.
            if (content_ratio2 <= content_ratio1) {
                layoutParams.height = (int) (height);
                layoutParams.width = (int) (mRenderer.mScreenWidth * rcontent_x + (width - height * content_ratio2)/2);
            } else
                layoutParams.height = (int) (width / content_ratio2);
            Log.d(tag, temp_subtag + ": rd-screen:left:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin + " leftMargin:" + layoutParams.leftMargin);
            leftside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
            layoutParams.height = (int) (mRenderer.mScreenHeight * (1f - (video_content_h + rcontent_y)));
            layoutParams.bottomMargin = 0;

            if (content_ratio2 <= content_ratio1)
                layoutParams.width = (int) (height * content_ratio2);
            else {
                layoutParams.width = (int) (width);
                layoutParams.height = (int) (mRenderer.mScreenHeight * (1f - (video_content_h + content_y)) + (height - width/content_ratio2)/2);
            }
            Log.d(tag, temp_subtag + ": rd-screen:bottom:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin + " leftMargin:" + layoutParams.leftMargin + " bottomMargin:" + layoutParams.bottomMargin);
            bottomside.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
            layoutParams.width = (int) (mRenderer.mScreenWidth * (1f - (video_content_w + content_x)));
            layoutParams.rightMargin = 0;
            if (content_ratio2 <= content_ratio1) {
                layoutParams.height = (int) (height);
                layoutParams.width = (int) (mRenderer.mScreenWidth * (1f - (video_content_w + content_x)) + (width - height * content_ratio2)/2);
            } else
                layoutParams.height = (int) (width / content_ratio2);
            Log.d(tag, temp_subtag + ": rd-screen:right:params:width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin + " leftMargin:" + layoutParams.leftMargin + " bottomMargin:" + layoutParams.bottomMargin + " rightMargin:" + layoutParams.rightMargin);
            rightside.setLayoutParams(layoutParams);
        }
        // on portrait screens videoView is also centred in its parent.
        if (mRenderer.mScreenWidth < mRenderer.mScreenHeight) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRenderer.videoView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRenderer.videoView.setLayoutParams(layoutParams);
        }
        // inner_video_mode is cleared after a reduced box, and the GL view is raised last.
        mRenderer.inner_video_mode = false;
        mGLView.setZOrderOnTop(true);
        mGLView.bringToFront();
    }

    /**
     * places live video in a small window at the renderer's plugin box (get_plugin_x/y/w/h),
     * moving it away from the get_cdown_* box. In non-full-screen video mode it keeps the window
     * inside the content box. It then sizes fullvideo's edges and raises the hdmi group above the
     * GL view. Here y counts from the bottom: the top strip gets H*(1 - (h + y)) and the bottom
     * strip H*y.
     */
    void set_inner_video_reduced() {
        float x = mRenderer.get_plugin_x();
        float y = mRenderer.get_plugin_y();
        float w = mRenderer.get_plugin_w();
        float h = mRenderer.get_plugin_h();

        // both boxes on the right half: with horizontal_align the window jumps to x 0.01.
        // Otherwise y moves to cdown_y + cdown_h + 0.06 when cdown_y is under 0.5, else to 0.01;
        // cdown_y 0.2 and cdown_h 0.1 give y 0.36.
        if ((x > 0.5f) && (mRenderer.get_cdown_x() > 0.5f)) {
            if ((y < mRenderer.get_cdown_y()) || (y+h > mRenderer.get_cdown_y())) {
                if (mRenderer.horizontal_align) {
                    x = 0.01f;
                } else {
                    if (mRenderer.get_cdown_y() < 0.5f)
                        y = mRenderer.get_cdown_y() + mRenderer.get_cdown_h() + 0.06f;
                    else
                        y = 0.01f;
                }
            }
        }
        // both boxes on the left half: horizontal_align moves the window to the right edge, x = 1
        // - (0.01 + w), which is 0.74 for w 0.25. The vertical rule is the same as above.
        if ((x < 0.5f) && (mRenderer.get_cdown_x() < 0.5f)) {
            if ((y < mRenderer.get_cdown_y()) || (y+h > mRenderer.get_cdown_y())) {
                if (mRenderer.horizontal_align) {
                    x = 1f - (0.01f + w);
                } else {
                    if (mRenderer.get_cdown_y() < 0.5f)
                        y = mRenderer.get_cdown_y() + mRenderer.get_cdown_h() + 0.06f;
                    else
                        y = 0.01f;
                }
            }
        }
        // content_type 1 outside full-screen keeps the window inside the content box. The
        // top-based content_y is converted to the bottom-based y used here through 1 - (content_y
        // + content_h), and the 0.001 steps keep the window just inside each edge.
        if (mRenderer.content_type == 1) { //video mode
            if (!mRenderer.video_full_screen_mode) {
                if (x < content_x)
                    x = content_x;
                if (y < 1f-(content_y+content_h))
                    y = 1f-(content_y+content_h) + 0.001f;
                if (x+w > content_x+content_w)
                    x = (content_x+content_w) - (w+0.001f);
                if ((1f-(y+h)) < content_y)
                    y = 1f-(content_y+h + 0.001f);
            }
        }

        // pixel size of the window, written into videoPlugin's size by set_video_dimension below.
        float width = mRenderer.mScreenWidth * w;
        float height = mRenderer.mScreenHeight * h;
        Log.d(tag, "video_mode: w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight + " content ratio:" + width / height + " w:" + width + " h:" + height);

        RelativeLayout topside = (RelativeLayout) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.parent_top);
        RelativeLayout leftside = (RelativeLayout) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.parent_left);
        RelativeLayout bottomside = (RelativeLayout) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.parent_bottom);
        RelativeLayout rightside = (RelativeLayout) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.parent_right);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topside.getLayoutParams();
        // with h 0.25 and y 0.05 on a screen 1080 high, the top strip is 1080*0.7 = 756 and the
        // bottom strip 54, leaving 270 for the window.
        layoutParams.height = (int) (mRenderer.mScreenHeight * (1f - (h + y)));
        layoutParams.width = (int) (mRenderer.mScreenWidth);
        topside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) leftside.getLayoutParams();
        layoutParams.height = (int) mRenderer.mScreenHeight;
        layoutParams.width = (int) (mRenderer.mScreenWidth * x);
        leftside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) bottomside.getLayoutParams();
        layoutParams.height = (int) (mRenderer.mScreenHeight * y);
        layoutParams.width = (int) (mRenderer.mScreenWidth);
        bottomside.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) rightside.getLayoutParams();
        layoutParams.height = (int) mRenderer.mScreenHeight;
        layoutParams.width = (int) (mRenderer.mScreenWidth * (1f - (w + x)));
        rightside.setLayoutParams(layoutParams);
        // the hdmi group is centred in whatever area the four edges leave.
        ViewGroup group = (ViewGroup) mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
        layoutParams = (RelativeLayout.LayoutParams) group.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        group.setLayoutParams(layoutParams);

        // marks inner video and overwrites videoPlugin's size with the window's, which a later
        // set_full_screen then reads.
        mRenderer.inner_video_mode = true;
        set_video_dimension(width, height);
        if (mRenderer.layoutPlugin.mRealtekeHdmi != null)
            mRenderer.layoutPlugin.mRealtekeHdmi.setSize(false);

        // the GL view is taken off the top here, so the hdmi group, raised with fullvideo to z 5,
        // shows above the GL view at z 1.
        mGLView.setZOrderOnTop(false);

        group.bringToFront();
        mRenderer.fullvideo.bringToFront();

        if (Build.VERSION.SDK_INT >= 21) {
            mRenderer.fullvideo.setZ(5);
            group.setZ(5);
            mGLView.setZ(1);
        }
    }

    /**
     * stores the given pixel size as the foreground video size on videoPlugin, truncated toward
     * zero (960.7 becomes 960), and mirrors it in mVideoVisibleWidth and mVideoVisibleHeight.
     * Later set_full_screen and set_video_reduced calls size from these values.
     */
    public void set_video_dimension(float width, float height) {
        Log.d(tag, "set live stream dimen: w:" + width + " h:" + height);
        mRenderer.videoPlugin.mVideoWidth = (int) width;
        mVideoVisibleWidth = mRenderer.videoPlugin.mVideoWidth;
        mRenderer.videoPlugin.mVideoHeight = (int) height;
        mVideoVisibleHeight = mRenderer.videoPlugin.mVideoHeight;
    }
}
