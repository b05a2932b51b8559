/*
 * Stand-in for the TV box vendor's HDMI-input display (com.selnolia.test.hdmi), which ships with
 * the device and no registry serves. The real one shows the box's HDMI-in picture inside the
 * given ViewGroup. Only the members the project calls; it shows nothing and only keeps its state.
 */
package com.selnolia.test.hdmi;

import android.content.Context;
import android.view.TextureView;
import android.view.ViewGroup;

public class SelnoliaHdmiDisPlay {
    private final Context context;
    private final ViewGroup group;
    private boolean started = false;
    private boolean audio = false;
    private boolean fullScreen = false;

    // callers pass null and 0 for the last two; the view type follows the layout's
    // home_ac_video_hdmi_textureView2
    public SelnoliaHdmiDisPlay(Context context, ViewGroup group, TextureView view, int index) {
        this.context = context;
        this.group = group;
    }

    public void startDisPlay() {
        started = true;
    }

    public void setAudio(boolean on) {
        audio = on;
    }

    // false: in its window, true: full screen
    public void setSize(boolean full) {
        fullScreen = full;
    }

    public void exit() {
        started = false;
        audio = false;
    }
}
