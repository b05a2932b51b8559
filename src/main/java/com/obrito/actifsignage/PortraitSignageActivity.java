/*
 * Opens a fullscreen portrait signage screen. When the device supports OpenGL ES 2.0, it creates a
 * GLSurf with a GLMainSignage renderer set to portrait and queue display mode. It then adds the GL
 * surface, a video layout whose VideoView goes to the renderer, and a full-screen video view.
 * Finally it loads today's solat time count for the stored location code. Messages from the
 * renderer reach activity_handleMessage through UpdateHandler.
 */
package com.obrito.actifsignage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obrito.signagelib.ActifEngine;
import com.bravivex.lib.GLSurf;

import java.util.Calendar;

public class PortraitSignageActivity extends AppCompatActivity  {
	public ActionBar actionBar;
	private boolean full_screen=true;
	public GLSurf mGLView=null;
	public View video_layout=null;

	public GLMainSignage mRenderer=null;
	protected UpdateHandler mUpdateHandler = new UpdateHandler();

	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mVideoSarNum = 0;
	private int mVideoSarDen = 0;

	private ActifEngine actifEngine=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar=this.getSupportActionBar();
		// The action bar is configured and then hidden right away, so it is never shown.
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (actionBar != null)
			actionBar.hide();

		setContentView(R.layout.signage_layout);

		actifEngine=new ActifEngine();

		// Without ES 2.0 support, none of the setup runs and mGLView and mRenderer stay null.
		if(hasGLES20()){
			if(full_screen)this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			mGLView=new GLSurf(this);

			// Requests 8 bits for each RGBA channel, a 16-bit depth buffer and no stencil; the
			// translucent holder format gives the surface an alpha channel.
			mGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			mRenderer=new GLMainSignage(this,"");
			// ActivationPlugin.init_texture sets this flag again from the screen size, so portrait
			// here may be replaced.
			mRenderer.potrait_mode=true;
			mRenderer.queue_display_mode=true;

			mGLView.mRenderer=mRenderer;
			mGLView.setRenderer(mRenderer);
			mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			// The renderer posts its messages through this handler to the activity.
			mRenderer.mMsgHandler=mUpdateHandler;

			LinearLayout top_layout=(LinearLayout)findViewById(R.id.top_layout);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			addContentView(mGLView,params);
			// setZOrderOnTop puts the GL surface above the video views added after it.
			mGLView.setZOrderOnTop(true);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			video_layout=inflater.inflate(R.layout.video_layout, null);
			mRenderer.videoView=(VideoView)video_layout.findViewById(R.id.video_view);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			addContentView(video_layout, params);


			mRenderer.fullvideo=inflater.inflate(R.layout.video_view_layout, null);
			addContentView(mRenderer.fullvideo,new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(PortraitSignageActivity.this);
			String loc_code = mPrefs.getString("LOC_CODE", "");
			Calendar calendar = Calendar.getInstance();

			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1; padding then gives the form YYYY-MM-DD,
			// so month 3 and day 7 become "03" and "07".
			int month = (calendar.get(Calendar.MONTH) + 1);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			String smonth= String.valueOf(month);
			if(smonth.length()<2){
				smonth="0"+smonth;
			}

			String sday= String.valueOf(day);
			if(sday.length()<2){
				sday="0"+sday;
			}

			String lapse = String.valueOf(year) + "-" + smonth + "-" + sday;
			// A missing LOC_CODE is passed as an empty string.
			mRenderer.solat_count=mRenderer.mOpenHelper.getSolatTimeCount(loc_code,lapse);
			init_vlc();
			new CountDownTimer(200, 1000) {

				public void onTick(long millisUntilFinished) {}

				public void onFinish() {
				}
			}.start();

		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	protected void activity_handleMessage(Message msg) {
	}
	public void init_vlc(){

	}
	public boolean hasGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 means ES 2.0.
		return info.reqGlEsVersion >= 0x20000;
	}
	/**
	 * The no-argument Handler uses the looper of the thread that builds the activity, so messages
	 * are handled on that thread.
	 */
	class UpdateHandler extends Handler {
		public void handleMessage(Message msg) {
			activity_handleMessage(msg);
		}
	}
}
