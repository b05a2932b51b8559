/*
 * Switches the renderer into and out of a mode that shows live HDMI input. set reads a
 * PHP-serialized array through Pherialize and acts only when the theater_mode flag changes. On
 * entry it clears the banner and scroll textures, hides the video view, puts the GL view above the
 * HDMI view group and starts the HDMI display with audio; on exit it stops that display and allows
 * layout changes again. update is called with elapsed time: while the mode is on it logs renderer
 * state about every 5 s and, once per entry, forces position, type and image 10 and blocks layout
 * changes.
 */
package com.obrito.signagecore;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obrito.signagelib.GLSignage;
import com.selnolia.test.hdmi.SelnoliaHdmiDisPlay;

import de.ailis.pherialize.Mixed;
import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

public class TheaterModePlugin {
    private String tag = "theaterModePlugin";
    public boolean theater_mode_start = false;
    public boolean theater_mode = false;
    public long theater_mode_duration = 0;
    /**
     * Elapsed milliseconds since the last state log; with 16 ms frames it passes 5000 after about
     * 313 calls and is then reset.
     */
    long debug_lapse = 0;
    public boolean show_banner_when_in_mode = false;
    public GLSignageEx mRenderer;

    public TheaterModePlugin(GLSignage mRenderer) {
        // The renderer passed in must actually be a GLSignageEx, or this cast throws
        // ClassCastException.
        this.mRenderer = (GLSignageEx) mRenderer;
    }

    public void update(long time_accumulated) {
        if (theater_mode) {
            debug_lapse += time_accumulated;
            if (debug_lapse > 5000) {
                Log.d(tag, "forced_mode:" + mRenderer.forced_mode + " position:" + mRenderer.prev_position_mode);
                debug_lapse = 0;
            }
        }
        // theater_mode_start makes the setup below run once per entry; leaving the mode in set
        // clears it so the next entry repeats the setup.
        if (theater_mode_start || !theater_mode) {
            return;
        }
        Log.d(tag, "theaterMode:");
        theater_mode_start = true;
        mRenderer.query_request_issued = false;
        theater_mode_duration = 0;
        if (mRenderer.square_mode) {
            mRenderer.square_mode = false;
        }
        mRenderer.prev_position_mode = 10;
        mRenderer.forced_type = 10;
        mRenderer.set_img(10);
        mRenderer.layout_change_enabled = false;
    }

    public void set(String info) {
        Mixed p = Pherialize.unserialize(info);
        MixedArray a = p.toArray();
        // This local hides the field; a null array, a missing key or any value other than "1" all
        // mean off.
        boolean theater_mode = false;
        if (a != null) {
            if (a.containsKey("theater_mode")) {
                String theater_mode_str = a.getString("theater_mode");
                if (theater_mode_str.equals("1")) {
                    theater_mode = true;
                }
            }
        }
        //如果影院模式为真,视频播放时暂停所有广告
        if (theater_mode && !this.theater_mode) {
            // Reached only on an off-to-on change, so repeated "1" messages change nothing.
            this.theater_mode = true;
            mRenderer.live_input = true;
            mRenderer.bannerPlugin.clear_texture();
            mRenderer.scrollPlugin.clear_texture();
            if (mRenderer.videoView != null) {
                mRenderer.videoView.setVisibility(View.GONE);
            }

            ViewGroup hdmiGroup = mRenderer.fullvideo.findViewById(com.obrito.signagelib.R.id.home_ac_hdmi);
            if (hdmiGroup == null){
                Log.d(tag, "SelnoliaHdmiDisPlay:hdmiGroup = null");
            }else {
                Log.d(tag, "SelnoliaHdmiDisPlay:hdmiGroup = ok");
            }

            // Elevation is adjusted only on API 23 and above; setZOrderOnTop and bringToFront run
            // on every version.
            if (Build.VERSION.SDK_INT >= 23) {
                hdmiGroup.setZ(-1);
                mRenderer.layoutPlugin.mGLView.setZ(1);
            }
            mRenderer.layoutPlugin.mGLView.setZOrderOnTop(true);
            mRenderer.layoutPlugin.mGLView.bringToFront();
            // A new HDMI display object is created only when none exists and stream_enable is
            // false; otherwise any existing one is started.
            if (mRenderer.layoutPlugin.mRealtekeHdmi == null && !mRenderer.stream_enable) {
                Log.d(tag, "SelnoliaHdmiDisPlay:20");
                mRenderer.layoutPlugin.mRealtekeHdmi = new SelnoliaHdmiDisPlay(mRenderer.mContext, hdmiGroup, null, 0);
            }
            if (mRenderer.layoutPlugin.mRealtekeHdmi != null) {
                mRenderer.layoutPlugin.mRealtekeHdmi.startDisPlay();
                mRenderer.layoutPlugin.mRealtekeHdmi.setAudio(true);
            }
        }
        //如果影院模式为假,关闭视频退出,并继续播放广告
        else if (!theater_mode && this.theater_mode) {
            // Reached only on an on-to-off change; the HDMI display is stopped and dropped, so the
            // next entry creates a new one.
            if (mRenderer.layoutPlugin.mRealtekeHdmi != null) {
                mRenderer.layoutPlugin.mRealtekeHdmi.exit();
            }
            mRenderer.layoutPlugin.mRealtekeHdmi = null;
            this.theater_mode = false;
            mRenderer.live_input = false;
            theater_mode_start = false;
            mRenderer.bannerPlugin.banner_duration = 0;
            mRenderer.time_accumlated = mRenderer.interval_limit;
            mRenderer.layout_change_enabled = true;

        }
    }
}
