/*
 * Hosts a full-screen signage player: when OpenGL ES 2.0 is available it builds a GLSurf surface
 * driven by a GLMainSignage renderer, stacks several full-screen video layers under it, and hands
 * the views and this activity to the renderer's layout and setting plugins. Separately it fetches
 * the Firebase messaging token and stores it through the application's DatabaseHandler. Setup runs
 * in a fixed order: renderer links first, then the views, then today's solat count for the saved
 * LOC_CODE, then pre_init, then optionally init_vlc, and do_init last, 200 ms later. Later
 * lifecycle callbacks and getOnceService read mRenderer, so they depend on that path having run.
 */
package com.obrito.actifsignage;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.obrito.signagecore.SignageCoreActivity;
import com.obrito.signagelib.ActifEngine;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.BravivexApplication;

import java.util.Calendar;

/**
 * Fills in the inherited mGLView and mRenderer and wires them to the inherited messenger, update
 * handler and display-mode fields.
 */
public class SignageActivity extends SignageCoreActivity {
    private static final String TAG = "debug_msg";
    /**
     * Static, so the token outlives this instance; it stays empty until the asynchronous fetch in
     * onCreate succeeds.
     */
    static String deviceToken = "";
    private static final boolean USE_SURFACE_VIEW = true;
    private static final String ASSET_FILENAME = "03. specialist dierectory.mp4";
    public ActionBar actionBar;
    private final Handler mHandler = new Handler();
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private boolean stream_enable = true;
    private ActifEngine actifEngine = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // The listener runs asynchronously. On success the token goes into deviceToken and into
        // two meta-data rows: the value, and an "update" marker set to "ok". On failure it only
        // logs, leaving deviceToken and the stored rows as they were.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("token", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                deviceToken = task.getResult();

                Log.d(TAG, "new method:" + deviceToken);
                DatabaseHandler handler = BravivexApplication.getHelper(SignageActivity.this);
                handler.save_meta_data("token", "value", deviceToken);
                handler.save_meta_data("token", "update", "ok");
            }
        });
        actifEngine = new ActifEngine();

        // All view and renderer setup needs GLES 2.0; without it this method only fetches the
        // token and creates the engine, and it never assigns mRenderer.
        if (hasGLES20()) {

            getWindow().setFlags(1024, 1024);

            View decorView = getWindow().getDecorView();

            // Stops the display from sleeping while this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // hide the navigation bar and go full screen
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

            mGLView = new GLSurf(this);
            // Requests 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil; the alpha channel and the translucent holder format let transparent GL
            // pixels show the layers beneath.
            mGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

            mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

            mRenderer = new GLMainSignage(this,"");
            // Messenger and display modes are set before setRenderer starts the GL thread, so the
            // renderer has them from its first call.
            mRenderer.mMessenger = mMessenger;
            mRenderer.potrait_mode = potrait_mode ;
            mRenderer.queue_display_mode = queue_display_mode;
            mGLView.mRenderer = mRenderer;
            mGLView.setRenderer(mRenderer);
            mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);


            // The plugins get the GL view and this activity so they can place and control the
            // content views added below.
            mRenderer.mMsgHandler = mUpdateHandler;
            mRenderer.layoutPlugin.mGLView = mGLView;
            mRenderer.layoutPlugin.mActivity = this;
            mRenderer.settingPlugin.mActivity = this;

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout.LayoutParams vlcView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // setZOrderOnTop lifts the GL surface above the whole window. Every layer added
            // afterwards therefore sits beneath it and shows only where the GL scene is
            // transparent.
            addContentView(mGLView, vlcView);
            mGLView.setZOrderOnTop(true);
            // first video layout
            {
                // The same video_layout is inflated three times (foreground, back and always-on
                // background). Each copy's video_view goes to a different renderer field, so the
                // three play independently.
                mRenderer.layoutPlugin.video_layout = inflater.inflate(R.layout.video_layout, null);
                mRenderer.videoView = mRenderer.layoutPlugin.video_layout.findViewById(R.id.video_view);

                RelativeLayout.LayoutParams videoView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                addContentView(mRenderer.layoutPlugin.video_layout, videoView);
            }

            //Selnolia hdmi video view
            {
                mRenderer.fullvideo = inflater.inflate(R.layout.video_view_layout, null);
                android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
                addContentView(mRenderer.fullvideo, params);

                // Only checks that the HDMI container and its inner view exist and logs the
                // result; nothing further is attached here.
                ViewGroup home_ac_video_hdmi_textureView = mRenderer.fullvideo.findViewById(R.id.home_ac_hdmi);
                if (home_ac_video_hdmi_textureView != null) {
                    Log.d("SelnoliaHdmiDisPlay", "fullvideo:2");

                    RelativeLayout innerVideoView = home_ac_video_hdmi_textureView.findViewById(R.id.home_ac_video_hdmi_textureView2);
                    if (innerVideoView == null)
                        Log.d("SelnoliaHdmiDisPlay", "fullvideo:3 rooView null");
                    else
                        Log.d("SelnoliaHdmiDisPlay", "fullvideo:3 rooView ok");
                }
            }


            //background video layout
            {
                mRenderer.layoutPlugin.back_video_layout = inflater.inflate(R.layout.video_layout, null);
                mRenderer.backvideoView = mRenderer.layoutPlugin.back_video_layout.findViewById(R.id.video_view);

                RelativeLayout.LayoutParams backView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                addContentView(mRenderer.layoutPlugin.back_video_layout, backView);
            }


            //Background video layout (always on)
            {
                mRenderer.layoutPlugin.backgnd_video_layout = inflater.inflate(R.layout.video_layout, null);
                mRenderer.backgndvideoView = mRenderer.layoutPlugin.backgnd_video_layout.findViewById(R.id.video_view);
                RelativeLayout.LayoutParams backgnd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                addContentView(mRenderer.layoutPlugin.backgnd_video_layout, backgnd);
            }

            //background video surface layout
            {
                // Adds one more full-screen layer from backvideo_layout; no reference to it is
                // kept.
                View my_view = inflater.inflate(R.layout.backvideo_layout, null);
                RelativeLayout.LayoutParams backvideoView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                addContentView(my_view, backvideoView);
            }

            // Builds today's date as year-month-day with zero-padded parts, e.g. month index 2
            // becomes 3 and then "03", and day 5 becomes "05". It is used to count the renderer's
            // solat rows for the stored location code; an unset LOC_CODE is passed as an empty
            // string.
            String loc_code = PreferenceManager.getDefaultSharedPreferences(this).getString("LOC_CODE", "");
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = (now.get(Calendar.MONTH) + 1);
            int day = now.get(Calendar.DAY_OF_MONTH);
            String smonth = String.valueOf(month);
            if (smonth.length() < 2)
                smonth = "0" + smonth;

            String sday = String.valueOf(day);
            if (sday.length() < 2)
                sday = "0" + sday;

            String filter_date = String.valueOf(year) + "-" + smonth + "-" + sday;
            mRenderer.solat_count = mRenderer.mOpenHelper.getSolatTimeCount(loc_code, filter_date);


            // pre_init runs synchronously before any streaming starts; do_init is deferred until
            // the timer below finishes.
            mRenderer.settingPlugin.pre_init();

            if (mRenderer.stream_enable)
                init_vlc();
            // finish the setting initialisation after a short delay
            new CountDownTimer(200, 1000) {

                @Override
                public void onTick(long l) {
                }

                // The total of 200 ms is shorter than the 1000 ms interval, so only completion
                // matters: do_init runs once, on the thread that started the timer, about 200 ms
                // after onCreate.
                @Override
                public void onFinish() {
                    mRenderer.settingPlugin.do_init();

                }
            }.start();
        }
    }

    @Override
    public Intent getOnceService() {
        // Uses the renderer's context, so this works only after onCreate has created mRenderer.
        return new Intent(mRenderer.mContext, OnceService.class);
    }

    @Override
    public void activity_handleMessage(Message msg) {
        // The base class sees every message first. Here code 406 only adds a log line, and any
        // exception thrown inside the switch is caught and dropped.
        super.activity_handleMessage(msg);
        try {
            switch (msg.what) {
                case 406: {
                    Log.d(TAG, "change size");
                    break;
                }

            }
        } catch (Exception e) {


        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void live_input_frame_setting() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads mRenderer, so this assumes onCreate took the GLES 2.0 path.
        Log.d("init_vlc", "onStarted: stream_enable:" + mRenderer.stream_enable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the listener from the renderer's video surface and clears the field, so a later
        // stop does not remove it again.
        if (mOnLayoutChangeListener != null) {
            mRenderer.layoutPlugin.mVideoSurface.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
    }

}
