/*
 * Plays local video files in the renderer's video views and keeps the renderer's layout, banner
 * and overlay textures in step with them. Each Play method takes a JSONObject from Message.obj and
 * resolves a file under external storage. If the file exists, it sets the error, completion and
 * prepared listeners, sets the URI and starts playback. Volume, looping and status reports are
 * applied inside onPrepared, and the error and completion callbacks reset renderer flags or
 * advance playlist indices. The fields here and on the renderer are shared state: a callback that
 * fires later reads their values at that moment, not the values from when it was registered.
 * onSettingParameterWhenDone starts a random transition on the "overlay_seed" texture, and
 * clear_overlay_texture removes that texture while holding the renderer mutex.
 */
package com.obrito.signagecore;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obrito.signagelib.SignageApplication;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.CorePlugin;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.TransitionObject;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener callbacks read these public fields when they fire, not when they are registered, so
 * a later Play call can change what an earlier player's callback reports or applies.
 */
public class VideoPlugin extends CorePlugin {
    /**
     * Passed to do_transition as the caller tag; the local variable of the same name in
     * PlaysolatbackgndVideo shadows it.
     */
    private final String tag = "videoPlugin";
    /**
     * Volume on a 0..100 scale, taken from the message in PlayforeVideo and read by that player's
     * onPrepared, where it is mapped to a logarithmic gain.
     */
    protected float video_volume = 0.0f;
    /**
     * Sent as the path in the start, stop and file_error status reports for the foreground video;
     * it holds "fileloc", while playback itself uses "file".
     */
    public String playing_media_path = "";
    public String playing_back_media_path = "";
    /**
     * Id sent with the "start" report; it stays empty when the message has no "id".
     */
    public String local_video_id = "";
    public String local_back_video_id = "";
    /**
     * Foreground size from the message, truncated to int; a missing "vidheight" gives NaN from
     * optDouble, and the int cast turns NaN into 0.
     */
    public int mVideoHeight = 0, mVideoWidth = 0;
    /**
     * Background size, which starts at 1920x1080, is set to 0x0 by stopPlaysolatbackgndVideo and
     * is reset to 1920x1080 by PlayBackgroundVideo when the message has no "width".
     */
    public int mBackVideoHeight = 1080, mBackVideoWidth = 1920;

    /**
     * Set to 5000 each time PlayforeVideo returns early without starting a video.
     */
    public float video_delay_duration = 0.0f;
    /**
     * Playlist position: -1 after a content-disabled return, and incremented after each start or
     * missing file in PlayforeVideo.
     */
    public int video_index = -1;
    public boolean video_start_enabled = false;

    /**
     * Either pause flag makes PlayBackgroundVideo pause and hide the banner; the completion
     * callback clears inner_banner_pause when the background list wraps.
     */
    public boolean inner_banner_pause = false;
    public boolean inner2_banner_pause = false;
    /**
     * Set true by the background error and completion callbacks, and when a background file is
     * skipped.
     */
    public boolean backgnd_video_completion = true;
    public boolean video_array_enabled = true;

    public JSONArray jvideo_array = null;
    /**
     * Its length sets where the background completion callback wraps back_video_index to -1, so it
     * must be set before a background video completes.
     */
    public JSONArray jbackvideo_array = null;

    GLSignageEx mRenderer;
    /**
     * The layout object of the current playback: set by each Play method, nulled by
     * clear_overlay_texture and by a PlayforeVideo message without "design", and read by the
     * banner onPrepared callback.
     */
    public JSONObject design = null;


    /**
     * Only stores the renderer; every view, texture list and flag that this plugin touches belongs
     * to that renderer.
     */
    public VideoPlugin(GLSignageEx mRenderer) {

        this.mRenderer = mRenderer;
    }

    /**
     * Does nothing unless an "overlay_seed" texture exists in the scene sprite.
     */
    @Override
    public void onSettingParameterWhenDone() {
        // trigger a random transition on the overlay texture

        TextureObject currentTexture1 = mRenderer.sceneSprite.texture_list.get("overlay_seed");
        if (currentTexture1 != null) {
            // The texture rectangle is passed as position and size, each divided by the matching
            // screen dimension.
            TransitionObject t = new TransitionObject(mRenderer, "overlay", currentTexture1, currentTexture1.x / mRenderer.mScreenWidth, currentTexture1.y / mRenderer.mScreenHeight, currentTexture1.w / mRenderer.mScreenWidth, currentTexture1.h / mRenderer.mScreenHeight);
            int animation_id = 0;
            int animation_grid_x = 0;
            int animation_grid_y = 0;
            int animation_grid_pattern_id = 0;
            int animation_grid_effect_id = 0;
            int animation_grid_background = 0;
            int curve_type = 0;
            int animation_type_id = 0;

            // Ranges: animation_id 0..3, grid x 1..12, grid y 1..10, pattern 0..4, effect 0..11,
            // background 0..5 and curve 0..1; each draw uses a new Random.
            animation_id = animation_id + new Random().nextInt(4);
            animation_grid_x = new Random().nextInt(12) + 1;
            animation_grid_y = new Random().nextInt(10) + 1;
            animation_grid_pattern_id = animation_grid_pattern_id + new Random().nextInt(5);
            animation_grid_effect_id = animation_grid_effect_id + new Random().nextInt(12);
            animation_grid_background = animation_grid_background + new Random().nextInt(6);
            curve_type = curve_type + new Random().nextInt(2);

            Log.d("videoPlugin", "onSettingParameterWhenDone: backgnd_new(" + currentTexture1.s_x + "," + currentTexture1.s_y + "," + currentTexture1.s_w + "," + currentTexture1.s_h + ")");

            // The clock sizes are reset to these defaults on every call, so the smaller portrait
            // clock lasts only until the next call with other flags.
            mRenderer.analogClock.global_clock_size = 0.28f;
            mRenderer.analogClock.global_radius_clock = 0.38f;
            mRenderer.analogClock.global_clock_size_main = 0.28f;
            // In portrait, the random grid is always replaced: 4 columns by 8 rows when neither
            // content nor global time is shown, otherwise 2 by 4. For example, with
            // display_content false and global_time true the grid is 2x4 and the clock shrinks to
            // 0.14.
            if (mRenderer.potrait_mode) {
                if (!mRenderer.display_content && !mRenderer.global_time) {
                    animation_grid_y = 8;
                    animation_grid_x = 4;
                } else {
                    if ((!mRenderer.display_content) && (mRenderer.global_time)) {
                        mRenderer.analogClock.global_clock_size = 0.14f;
                        mRenderer.analogClock.global_radius_clock = 0.2f;
                        mRenderer.analogClock.global_clock_size_main = 0.18f;
                    }
                    animation_grid_y = 4;
                    animation_grid_x = 2;
                }
            } else // landscape
            {
                // In landscape, the 8x4 grid is used only when both display_content and
                // global_time are off; otherwise the random grid is kept.
                if (!(mRenderer.display_content || (mRenderer.global_time))) {
                    animation_grid_x = 8;
                    animation_grid_y = 4;
                }
            }

            animation_type_id = animation_type_id + new Random().nextInt(4);
            // In portrait the animation id is forced to 0, so only the type, grid and the other
            // random values vary; the transition runs for 1.5.
            t.do_transition(tag, !mRenderer.potrait_mode ? animation_id : 0, animation_type_id, animation_grid_x, animation_grid_y, animation_grid_pattern_id, animation_grid_effect_id,
                    animation_grid_background, curve_type, 1.5f);
        }
    }

    /**
     * Removes the overlay texture from the transition, the texture list, the renderer file list
     * and the renderer's textures, in that order, while holding _mutex.
     */
    public void clear_overlay_texture() {
        Log.d("videoPlugin", "clear_overlay_texture: init_done:" + mRenderer.init_done);

        // The lock must be released by the unlock at the end, so any new early return in this
        // method has to unlock first.
        mRenderer._mutex.lock();
        design = null;

        if (mRenderer.videoView != null) {
            mRenderer.videoView.isPlaying();
        }
        TextureObject currentTexture = mRenderer.sceneSprite.texture_list.get("overlay_seed");
        if (currentTexture != null) {
            if (currentTexture.transitionObj != null) {
                currentTexture.transitionObj.remove_texture();
            }
            mRenderer.sceneSprite.texture_list.remove(currentTexture.id);
            mRenderer.file_list.remove(currentTexture.id);
            mRenderer.remove_texture(currentTexture.texturenr, "overlay_seed");

        }
        mRenderer._mutex.unlock();
    }

    /**
     * Zeroes the background size even when nothing plays; the view is stopped and hidden only if
     * it is playing at that moment.
     */
    public void stopPlaysolatbackgndVideo(String caller) {
        mBackVideoWidth = 0;
        mBackVideoHeight = 0;
        if (mRenderer.backvideoView != null) {
            Log.d("videoPlugin", "stopPlaysolatbackgndVideo: " + caller);
            if (mRenderer.backvideoView.isPlaying()) {
                Log.d("videoPlugin", "stopPlaysolatbackgndVideo: stop:" + caller);
                mRenderer.backvideoView.stopPlayback();
                mRenderer.backvideoView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Unlike the background stop, this hides videoView even when it is not playing.
     */
    public void stopPlayBannerVideo(String caller) {
        if (mRenderer.videoView != null) {
            Log.d("videoPlugin", "stopPlaysolatbackgndVideo: " + caller);
            if (mRenderer.videoView.isPlaying()) {
                Log.d("videoPlugin", "stopPlaysolatbackgndVideo: stop:" + caller);
                mRenderer.videoView.stopPlayback();
            }
            mRenderer.videoView.setVisibility(View.GONE);
        }
    }

    /**
     * Plays a banner video in videoView from a message whose JSON becomes design; nothing happens
     * when Message.obj is null.
     */
    public void PlayBannerbackgndVideo(final String func, Message msg) {
        JSONObject jo = (JSONObject) msg.obj;
        if (jo != null) {
            design = jo;
            TextureObject textureObjectex = mRenderer.sceneSprite.texture_list.get("backgnd_new");

            // An existing "backgnd_new" texture is hidden through its transition; without one,
            // background mode 401 is set up first.
            if (textureObjectex != null) {
                if (textureObjectex.transitionObj != null) {
                    textureObjectex.transitionObj.hide_texture();
                }
            } else {
                int background_mode = 0;
                background_mode = 401;
                mRenderer.layoutPlugin.__set_background(func, background_mode, true, true, true);
            }
            final String func2 = design.optString("subtag");
            Log.d("videoPlugin", "PlayBannerbackgndVideo:" + func2 + ": " + design.toString());
            // The layout and playback run only when "vidwidth" is present.
            if (design.has("vidwidth")) {
                double dwidth = jo.optDouble("vidwidth");
                double dheight = jo.optDouble("vidheight");
                mVideoWidth = (int) dwidth;
                mVideoHeight = (int) dheight;
                mRenderer.layoutPlugin.set_video_content("videoPlugin: " + func2, mRenderer.layoutPlugin.video_layout, design);
                String file_path = "";
                File f = SignageApplication.get_external_path();
                String fileloc = design.optString("fileloc");
                // The path is built by plain concatenation, so "fileloc" must begin with a
                // separator: "/a.mp4" gives "uploads/a.mp4", and "a.mp4" gives "uploadsa.mp4".
                file_path = "uploads" + fileloc;
                File file1 = new File(f, file_path);
                Log.d("videoPlugin", "PlayBannerbackgndVideo: " + func2 + ": file:" + file1.getAbsolutePath());
                String path = file1.getAbsolutePath();
                if (file1.exists()) {
                    Log.d("videoPlugin", func2 + ": file-found:" + path);
                    // Stops any current playback first so that the new URI and listeners apply to
                    // a fresh start.
                    if (mRenderer.videoView.isPlaying()) {
                        mRenderer.videoView.stopPlayback();
                    }
                    mRenderer.videoView.setVisibility(View.VISIBLE);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener; the view is only hidden.
                    mRenderer.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            mRenderer.videoView.setVisibility(View.GONE);
                            return true;
                        }
                    });
                    mRenderer.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            Log.d("videoPlugin", "PlayBannerbackgndVideo:" + func2 + ": 401: get_content: onCompletion video player!");
                        }
                    });
                    mRenderer.videoView.setVideoURI(Uri.fromFile(file1));
                    mRenderer.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Reads design at prepare time, which a later Play call may have
                            // replaced; jo is used only if design was cleared in the meantime.
                            JSONObject d = design != null ? design : jo;
                            if (d.has("video_duration")) {
                                double video_duration = d.optDouble("video_duration");

                                // Looping is off only when "video_duration" is present and equals
                                // 0; any other value, or no key, loops the video.
                                if (video_duration == 0) {
                                    mp.setLooping(false);
                                } else {
                                    mp.setLooping(true);
                                }
                            } else {
                                mp.setLooping(true);
                            }
                            float volume = 0.0f;
                            if (d.has("volume")) {
                                volume = (float) d.optInt("volume");
                            }
                            Log.d("videoPlugin", "PlayBannerbackgndVideo:" + func2 + ": volume:" + volume);

                            // The volume maps to gain = 1 - ln(100 - v) / ln(100), with v capped
                            // at 99. Examples: v=0 gives 100, then 1 - 1 = 0 (silent); v=90 gives
                            // 10, then 1 - 0.5 = 0.5; v=100 gives 1, then 1 - 0 = 1 (full).
                            volume = 100 - (volume >= 100 ? 99 : volume);
                            float log1 = (float) (1 - (Math.log(volume) / Math.log(100)));
                            mp.setVolume(log1, log1);
                        }
                    });
                    mRenderer.videoView.start();
                }
            }

        }
    }

    /**
     * Plays a full-screen, looping, silent background video in backvideoView from the message
     * JSON.
     */
    public void PlaysolatbackgndVideo(Message msg) {
        JSONObject jo = (JSONObject) msg.obj;
        if (jo != null) {
            String tag = "";
            design = jo;
            if (jo.has("subtag")) {
                tag = design.optString("subtag");
            }
            Log.d("videoPlugin", "PlaysolatbackgndVideo: " + tag + ": " + design.toString());
            if (design.has("vidwidth")) {
                double dwidth = jo.optDouble("vidwidth");
                double dheight = jo.optDouble("vidheight");
                mBackVideoWidth = (int) dwidth;
                mBackVideoHeight = (int) dheight;
                try {
                    // Forces the design rectangle to the whole screen in normalized units; a
                    // JSONException leaves the design as it was.
                    design.put("x", (double) 0);
                    design.put("y", (double) 0);
                    design.put("w", (double) 1);
                    design.put("h", (double) 1);
                } catch (JSONException err) {
                }
                mRenderer.layoutPlugin.set_full_screen("videoPlugin: PlaysolatbackgndVideo: " + tag, mRenderer.layoutPlugin.back_video_layout, false);
                String file_path = "";
                File f = SignageApplication.get_external_path();
                String fileloc = design.optString("fileloc");
                // Same path rule as the banner: "fileloc" needs a leading separator.
                file_path = "uploads" + fileloc;
                File file1 = new File(f, file_path);
                Log.d("videoPlugin", "PlaysolatbackgndVideo: " + tag + ": file:" + file1.getAbsolutePath());
                String path = file1.getAbsolutePath();
                if (file1.exists()) {

                    Log.d("videoPlugin", "PlaysolatbackgndVideo: " + tag + ": file-found:" + path);
                    if (mRenderer.backvideoView.isPlaying()) {
                        mRenderer.backvideoView.stopPlayback();
                    }
                    mRenderer.backvideoView.setVisibility(View.VISIBLE);
                    // Returning true swallows the error, so the completion listener is not called
                    // and the view stays visible.
                    mRenderer.backvideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {

                            return true;
                        }
                    });
                    mRenderer.backvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            Log.d("videoPlugin", "PlaysolatbackgndVideo: " + (design.has("subtag") ? design.optString("subtag") : "") + ":  401: get_content: onCompletion video player!");
                        }
                    });
                    mRenderer.backvideoView.setVideoURI(Uri.fromFile(file1));
                    mRenderer.backvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // The volume here is fixed at 0, which maps through the formula to 100
                            // and then to a gain of 1 - 1 = 0, so the background video is muted.
                            mp.setLooping(true);
                            float dvolume = 0.0f;
                            dvolume = 100 - (dvolume >= 100 ? 99 : dvolume);
                            float log1 = (float) (1 - (Math.log(dvolume) / Math.log(100)));
                            mp.setVolume(log1, log1);
                        }
                    });
                    mRenderer.backvideoView.start();
                } else {
                    Log.d("videoPlugin", "PlaysolatbackgndVideo: " + tag + ": file-not-found:" + path);

                }

            }

        }
    }

    /**
     * Plays the foreground video in videoView, chooses a full or reduced layout from the renderer
     * flags and reports start, stop and error status for local videos.
     */
    public void PlayforeVideo(final String func, Message msg) {

        JSONObject jo = (JSONObject) msg.obj;

        if (jo.has("width")) {
            double dwidth = jo.optDouble("width");
            double dheight = jo.optDouble("height");


            mVideoWidth = (int) dwidth;
            mVideoHeight = (int) dheight;
        }
        // A "design" value that is not a JSON object makes design null, the same as a missing key.
        if (jo.has("design")) {
            JSONObject mDesign = null;
            try {
                mDesign = jo.getJSONObject("design");
            } catch (JSONException e) {
                mDesign = null;
            }
            design = mDesign;
        } else
            design = null;

        // The banner texture is cleared before any early return unless banner_hold is set.
        if (!mRenderer.bannerPlugin.banner_hold)
            mRenderer.bannerPlugin.clear_texture();

        Log.d("videoPlugin", "PlayforeVideo: " + func + " mode_set:" + mRenderer.mode_set + " full_screen_mode:" + mRenderer.video_full_screen_mode + " reduce_flag:" + mRenderer.content_reduced_flag + " content_type:" + mRenderer.content_type + " disable_content:" + mRenderer.disable_content);
        // Each early return clears query_request_issued and sets the 5000 delay; the first two
        // also reset video_index to -1, while the already-playing case leaves it.
        if ((mRenderer.disable_content)) {
            // The background is reset only when both queue and printer display modes are on.
            if (mRenderer.queue_display_mode && mRenderer.printer_display_mode) {
                mRenderer.content_reduced_flag = false;
                mRenderer.layoutPlugin._set_background(func, msg.what, false, false, false);
            }
            mRenderer.query_request_issued = false;
            Log.d("videoPlugin", "PlayforeVideo: " + func + " query_request_issued:" + mRenderer.query_request_issued + " 23:");
            mRenderer.videoPlugin.video_delay_duration = 5000f;
            mRenderer.videoPlugin.video_index = -1;
            return;
        }
        if (!mRenderer.live_input && !mRenderer.display_content) {
            mRenderer.query_request_issued = false;
            Log.d("videoPlugin", "PlayforeVideo: " + func + " query_request_issued:" + mRenderer.query_request_issued + " 24:");
            mRenderer.videoPlugin.video_delay_duration = 5000f;
            mRenderer.videoPlugin.video_index = -1;
            return;
        }
        if (mRenderer.videoView.isPlaying()) {
            mRenderer.query_request_issued = false;
            Log.d("videoPlugin", "PlayforeVideo: " + func + " query_request_issued:" + mRenderer.query_request_issued + " 25:");
            mRenderer.videoPlugin.video_delay_duration = 5000f;
            return;
        }
        // Only content_type 1 plays; other types return without starting a video, after design and
        // the banner have already been updated.
        if (mRenderer.content_type == 1) {
            File f = BravivexApplication.get_external_path();
            String fileloc = "";
            String id = "";
            fileloc = jo.optString("fileloc");
            if (jo.has("id")) {
                id = jo.optString("id");
            }
            // Playback uses the "file" key under the external path, while "fileloc" is only
            // recorded for status reports.
            File file = new File(f, jo.optString("file"));
            video_volume = (float) jo.optDouble("volume");
            Log.d("videoPlugin", "PlayforeVideo: " + func + " prepare:" + file.getAbsolutePath());
            if (file.exists() && !mRenderer.videoView.isPlaying()) {
                if (!mRenderer.live_input)
                    mRenderer.specialistPlugin.clear_texture();
                // mode_set is cleared just before it is tested, so the layout choice below always
                // runs.
                mRenderer.mode_set = false;
                if (!mRenderer.mode_set) {
                    // Without float mode, reduced_mode or reduced_permanent gives full screen in
                    // portrait and reduced screen in landscape; with neither, the video is full
                    // screen.
                    if (!mRenderer.float_enabled) {
                        if (mRenderer.reduced_mode) {
                            Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 11:");
                            if (mRenderer.potrait_mode)
                                mRenderer.layoutPlugin.video_full_screen("videoPlugin: " + func, msg.what);
                            else
                                mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: " + func + ": PlayforeVideo:", msg.what);
                        } else {
                            if (mRenderer.reduced_permanent) {
                                Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 12:");
                                if (mRenderer.potrait_mode)
                                    mRenderer.layoutPlugin.video_full_screen("videoPlugin: " + func + ": PlayforeVideo:", msg.what);
                                else
                                    mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: " + func + ": PlayforeVideo:", msg.what);
                            } else {
                                Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 13:");
                                mRenderer.layoutPlugin.video_full_screen("videoPlugin: " + func + ": PlayforeVideo:", msg.what);

                            }
                        }
                    } else if (mRenderer.content_reduced_flag) {
                        if (mRenderer.live_input && mRenderer.video_as_live) {
                            Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 1:");
                            mRenderer.layoutPlugin.video_reduced_screen("videoPluginPlayforeVideo: " + func, msg.what);

                        } else {
                            Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 2:");
                            if (mRenderer.potrait_mode) {

                                mRenderer.layoutPlugin.video_full_screen("videoPlugin: PlayforeVideo: " + func, msg.what);

                            } else {


                                mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: PlayforeVideo: " + func, msg.what);
                            }
                        }

                    } else {
                        if (mRenderer.reduced_permanent) {
                            if (mRenderer.live_input && mRenderer.video_as_live) {
                                Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 3:");
                                mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: PlayforeVideo: " + func, msg.what);
                            } else {
                                Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 4:");
                                if (mRenderer.potrait_mode) {
                                    mRenderer.layoutPlugin.video_full_screen("videoPlugin: PlayforeVideo " + func, msg.what);
                                } else {

                                    mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: PlayforeVideo " + func, msg.what);
                                }
                            }
                        } else {
                            Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 5:");

                            if (mRenderer.potrait_mode) {
                                mRenderer.layoutPlugin.video_full_screen("videoPlugin: PlayforeVideo: " + func, msg.what);
                            } else {

                                mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: PlayforeVideo: " + func, msg.what);
                            }

                        }
                    }
                }
                Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.arg1 + ". set volume:" + video_volume + " file:" + file.getAbsolutePath());
                // The banner texture is removed and made invisible unless live input is on without
                // streaming.
                if ((!mRenderer.live_input) || (mRenderer.stream_enable)) {
                    TextureObject tex = mRenderer.sceneSprite.texture_list.get(mRenderer.bannerPlugin.banner_id);
                    if (tex != null) {
                        if (tex.transitionObj != null)
                            tex.transitionObj.remove_texture();
                        tex.setInvisible();
                    }
                }
                // Live input not shown as live overrides the earlier layout: both branches apply
                // the reduced screen, then the inner video is set reduced.
                if (mRenderer.live_input && !mRenderer.video_as_live) {
                    if (mRenderer.video_full_screen_mode) {
                        Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 6:");
                        mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: " + func, msg.what);
                    }
                    else {
                        Log.d("videoPlugin", "PlayforeVideo: " + func + ": " + msg.what + ": video_mode: 7:");
                        mRenderer.layoutPlugin.video_reduced_screen("videoPlugin: PlayforeVideo: " + func, msg.what);
                    }
                    mRenderer.layoutPlugin.set_inner_video_reduced();
                    mRenderer.videoView.setVisibility(View.VISIBLE);

                }
                playing_media_path = fileloc;
                local_video_id = id;
                mRenderer.videoView.setVisibility(View.VISIBLE);
                // Error handler: it clears the overlay and reports a file_error for local videos
                // only when extra is MEDIA_ERROR_MALFORMED or MEDIA_ERROR_IO. It always clears
                // query_request_issued and returns true, so no completion callback follows.
                mRenderer.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        String file_type = "";
                        mRenderer.videoPlugin.clear_overlay_texture();
                        if (jo.has("file_type")) {
                            file_type = jo.optString("file_type");
                        }
                        boolean ret = false;
                        if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                            Log.d("videoPlugin", "PlayforeVideo: get_content: on back play error:MediaPlayer.MEDIA_ERROR_SERVER_DIED | MEDIA_ERROR_MALFORMED");
                            ret = true;
                        } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                            ret = true;
                            Log.d("videoPlugin", "PlayforeVideo: get_content: on back play error:MediaPlayer.MEDIA_ERROR_IO");
                        }
                        Log.d("videoPlugin", "PlayforeVideo: query_request_issued:" + mRenderer.query_request_issued + " 26: file_type:" + file_type);
                        if (ret) {
                            if (file_type.equals("local_video")) {
                                ChkServer chkserver = new ChkServer(mRenderer.mContext, "https://www.signage-portal.example/", "apps");
                                chkserver.thread_safe = true;
                                chkserver.TAG = "videoPlugin: " + func;
                                // The report text packs the path and both error codes, e.g.
                                // "path:/a.mp4 what:1+ extra:-1007".
                                file_type = "path:" + playing_media_path + " what:" + what + "+ extra:" + extra;
                                chkserver.report_status("file_error", file_type, playing_media_path);
                                Log.d("videoPlugin", "PlayforeVideo: 401: get_content: onError!" + file_type);
                            }
                        }
                        mRenderer.query_request_issued = false;
                        return true;
                    }
                });
                // Completion clears the request flag and the overlay, then reports "stop" with the
                // path current at completion time.
                mRenderer.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        String file_type = "";
                        mRenderer.query_request_issued = false;
                        mRenderer.videoPlugin.clear_overlay_texture();
                        if (jo.has("file_type")) {
                            file_type = jo.optString("file_type");
                        }
                        Log.d("videoPlugin", "PlayforeVideo: query_request_issued:" + mRenderer.query_request_issued + " 22: file_type:" + file_type);
                        if (file_type.equals("local_video")) {
                            ChkServer chkserver = new ChkServer(mRenderer.mContext, "https://www.signage-portal.example/", "apps");
                            chkserver.thread_safe = true;
                            chkserver.TAG = "videoPlugin: " + func;
                            chkserver.report_status("stop", "", playing_media_path);
                        }
                        Log.d("videoPlugin", "PlayforeVideo: 401: get_content: onCompletion video player!");
                    }
                });
                Log.d("videoPlugin", "PlayforeVideo: 401: get_content: 2. set path:" + file.getAbsolutePath());
                mRenderer.videoView.setVideoURI(Uri.fromFile(file));
                mRenderer.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            String file_type = "";
                            if (jo.has("file_type")) {
                                file_type = jo.optString("file_type");
                            }
                            Log.d("videoPlugin", "PlayforeVideo: 401: get_content: 2. set volume:" + video_volume + " file_type:" + file_type);
                            if (mp.isPlaying()) {
                                Log.d("videoPlugin", "PlayforeVideo: 401: is playing...");
                            }
                            // Foreground videos never loop; the gain uses the same log mapping as
                            // the banner, e.g. a volume of 50 gives 1 - ln(50)/ln(100), about
                            // 0.15.
                            float vol = video_volume;
                            mp.setLooping(false);
                            vol = 100 - (vol >= 100 ? 99 : vol);
                            float log1 = (float) (1 - (Math.log(vol) / Math.log(100)));
                            mp.setVolume(log1, log1);
                            if (file_type.equals("local_video")) // track this
                            {
                                ChkServer chkserver = new ChkServer(mRenderer.mContext, "https://www.signage-portal.example/", "apps");
                                chkserver.thread_safe = true;
                                chkserver.TAG = "videoPlugin: " + func;
                                // Reads local_video_id and playing_media_path when the player is
                                // prepared, so a newer PlayforeVideo call before then changes what
                                // is reported.
                                chkserver.report_status("start", local_video_id, playing_media_path);
                            }
                            mRenderer.mode_set = false;
                            // Clears mode_set again and rearranges the screen frame in mode 401
                            // after preparation.
                            mRenderer.layoutPlugin.arrange_screen_frame("videoPlugin", 401);
                        } catch (Exception crab) {
                            Log.d("videoPlugin", "PlayforeVideo: error:" + crab.getMessage());
                        }
                    }
                });

                mRenderer.videoView.start();

                // The index advances once per start, and a missing file also advances it and frees
                // the request flag so that the next item can be requested.
                video_index++;
            } else {
                Log.d("videoPlugin", "PlayforeVideo: file not exist:" + file.getAbsolutePath());
                video_index++;
                mRenderer.query_request_issued = false;
            }
        }
    }

    /**
     * Plays a background video in backgndvideoView, but only when live input is on and both float
     * mode and video-as-live are set. It advances back_video_index on completion, on error and on
     * a skip.
     */
    public void PlayBackgroundVideo(final String func, Message msg) {
        JSONObject jo = null;
        if (mRenderer.live_input) {
            jo = (JSONObject) msg.obj;
            // The source size is taken before the "width" and "height" keys are overwritten with
            // screen values below.
            if (jo.has("width")) {
                double dwidth = jo.optDouble("width");
                double dheight = jo.optDouble("height");
                mBackVideoWidth = (int) dwidth;
                mBackVideoHeight = (int) dheight;
            } else {
                mBackVideoWidth = 1920;
                mBackVideoHeight = 1080;
            }
            try {
                // Rewrites the message as a full-screen layout: normalized x, y, w, h of 0, 0, 1,
                // 1, and pixel rectangle xx, yy, ww, hh set to the screen size. A JSONException
                // stops the remaining puts.
                jo.put("x", (double) 0);
                jo.put("y", (double) 0);
                jo.put("w", (double) 1);
                jo.put("h", (double) 1);
                jo.put("vidwidth", mRenderer.mScreenWidth);
                jo.put("vidheight", mRenderer.mScreenHeight);
                jo.put("width", mRenderer.mScreenWidth);
                jo.put("height", mRenderer.mScreenHeight);
                jo.put("xx", 0);
                jo.put("yy", 0);
                jo.put("ww", mRenderer.mScreenWidth);
                jo.put("hh", mRenderer.mScreenHeight);
            } catch (JSONException err) {
            }
            if (mRenderer.float_enabled && mRenderer.video_as_live) {
                // The banner is paused while an inner pause or the specialist toggle is active;
                // otherwise a held banner is resumed.
                if (inner_banner_pause || inner2_banner_pause || mRenderer.specialistPlugin.specialist_toggle_start) {
                    mRenderer.bannerPlugin.pauseBanner();

                } else {
                    if (mRenderer.bannerPlugin.banner_hold) {
                        mRenderer.bannerPlugin.resumeBanner();
                    }
                }

                File f = BravivexApplication.get_external_path();

                String fileloc = jo.optString("fileloc");
                String id = "";
                if (jo.has("id")) {
                    id = jo.optString("id");
                }
                File file = new File(f, jo.optString("file"));
                Log.d("videoPlugin", "file:" + file.getAbsolutePath());

                float volume = (float) jo.optDouble("volume");
                // The file must exist, be a regular file, and backgndvideoView must not be
                // playing; otherwise the else branch skips to the next index.
                if ((file.exists()) && (file.isFile()) && (!mRenderer.backgndvideoView.isPlaying())) {
                    Log.d("videoPlugin", "file2:" + file.getAbsolutePath());
                    if (inner_banner_pause || inner2_banner_pause)
                        mRenderer.bannerPlugin.hide_texture();
                    mRenderer.layoutPlugin.set_video_content("videoPlugin: " + func, mRenderer.layoutPlugin.backgnd_video_layout, jo);
                    Log.d("videoPlugin", "file3:" + file.getAbsolutePath());
                    playing_back_media_path = fileloc;
                    local_back_video_id = id;
                    mRenderer.backgndvideoView.setVisibility(View.VISIBLE);
                    // Final copies of jo and the volume are captured for the listener callbacks.
                    final JSONObject jbobj = jo;
                    final float tvolume = volume;
                    mRenderer.backgndvideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            String file_type = "";
                            if (jbobj.has("file_type")) {
                                file_type = jbobj.optString("file_type");
                            }
                            boolean ret = false;
                            if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                                Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back play error:MediaPlayer.MEDIA_ERROR_SERVER_DIED | MEDIA_ERROR_MALFORMED");
                                ret = true;
                            } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                                Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back play error:MediaPlayer.MEDIA_ERROR_IO");
                                ret = true;
                            }
                            Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back play error extra:" + extra + " what:" + what + " file_type:" + file_type);
                            if (ret) {
                                if (file_type.equals("local_video")) {
                                    ChkServer chkserver = new ChkServer(mRenderer.mContext, "https://www.signage-portal.example/", "apps");
                                    chkserver.thread_safe = true;
                                    chkserver.TAG = "videoPlugin: " + func;
                                    chkserver.report_status("file_error", "path:" + playing_back_media_path + " what:" + what + "+ extra:" + extra, playing_back_media_path);
                                }
                            }
                            // Errors always advance the index and mark the background as
                            // completed, while the status report is sent only for malformed or I/O
                            // errors on local videos.
                            mRenderer.back_video_index++;
                            mRenderer.videoPlugin.backgnd_video_completion = true;
                            return true;
                        }
                    });
                    mRenderer.backgndvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            mRenderer.back_video_index++;
                            // Wraps at the end of jbackvideo_array: with 3 entries, index 1
                            // becomes 2, and 2 + 1 >= 3 resets it to -1 and clears
                            // inner_banner_pause.
                            if ((mRenderer.back_video_index + 1) >= mRenderer.videoPlugin.jbackvideo_array.length()) {
                                mRenderer.back_video_index = -1;
                                mRenderer.videoPlugin.inner_banner_pause = false;
                            }
                            mRenderer.videoPlugin.backgnd_video_completion = true;
                            SignageApplication.getConnectionStatus();
                            Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back  onCompletion back video player! back_video_index:" + mRenderer.back_video_index);
                        }
                    });
                    Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back setVideoPath begin:" + file.getAbsolutePath());
                    mRenderer.backgndvideoView.setVideoURI(Uri.fromFile(file));
                    // The URL is used only for logging. substring(8) drops the first 8 characters
                    // of "file"; a shorter string is used as it is.
                    String url = "http://" + SignageApplication.serverIpAddress + "/" + (jo.optString("file").length() >= 8 ? jo.optString("file").substring(8) : jo.optString("file"));
                    Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back video url:" + url + " vol:" + volume);
                    // Spaces are shown as %20 so that the logged URL reads as it would be
                    // requested.
                    Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back video url:" + url.replace(" ", "%20") + " :" + jo.toString());
                    mRenderer.backgndvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                float vol = tvolume;
                                String file_type = "";
                                if (jbobj.has("file_type")) {
                                    file_type = jbobj.optString("file_type");
                                }
                                Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back video 2. set volume:" + tvolume + " file_type:" + file_type);
                                if (mp.isPlaying()) {
                                    Log.d("videoPlugin", func + ": PlayBackgroundVideo: is playing...");
                                }
                                // Background clips do not loop, because completion must fire to
                                // advance the index.
                                mp.setLooping(false);
                                vol = 100 - (vol >= 100 ? 99 : vol);
                                float log1 = (float) (1 - (Math.log(vol) / Math.log(100)));
                                mp.setVolume(log1, log1);
                                Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back video 3. set volume:" + log1);
                                if (file_type.equals("local_video")) {
                                    ChkServer chkserver = new ChkServer(mRenderer.mContext, "https://www.signage-portal.example/", "apps");
                                    chkserver.thread_safe = true;
                                    chkserver.TAG = "videoPlugin: " + func;
                                    chkserver.report_status("start_back", local_back_video_id, playing_back_media_path);
                                }
                                // The frame is rearranged in mode 413 only if video_as_live is
                                // still set when the player is prepared.
                                if (mRenderer.video_as_live)
                                    mRenderer.layoutPlugin.arrange_screen_frame(func, 413);

                            } catch (Exception crab) {
                                crab.printStackTrace();
                            }
                        }
                    });
                    Log.d("videoPlugin", func + ": PlayBackgroundVideo: get_content: on back start play");
                    mRenderer.backgndvideoView.start();
                } else {
                    // Also taken when backgndvideoView is already playing, so that case advances
                    // the index as well, not only a missing file.
                    mRenderer.back_video_index++;
                    mRenderer.videoPlugin.backgnd_video_completion = true;

                    Log.d("videoPlugin", "file not found:" + file.getAbsolutePath());
                }
            }
        }
    }

}
