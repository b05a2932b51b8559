/*
 * Hosts the signage renderer. It reads portrait and queue-display flags from the venue profile,
 * binds the service and registers its Messenger with it, and sends each incoming Message and local
 * broadcast to a plugin held by mRenderer. The Messenger built on UpdateHandler carries both the
 * renderer's posted codes and the service's replies into activity_handleMessage. Broadcasts go
 * through DataUpdateReceiver, and SERVICE_UPDATE goes on into service_update. A subclass sets
 * mRenderer before onStart, or that start does not bind, and names the service through
 * getOnceService. It also owns a libVLC player for the live stream, made on first use and released
 * on destroy.
 */
package com.obrito.signagecore;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravivex.lib.BaseService;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.GLSurf;
import com.obrito.signagelib.GenerateTexture;
import com.obrito.signagelib.OnceServiceCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.util.ArrayList;

/**
 * Base of the signage screen: binds the service, hands the renderer its Messenger link, and routes
 * the renderer's messages, the service's messages and the local broadcasts (SERVICE_UPDATE,
 * DOWNLOAD_PROGRESS, the Quran player's) to the plugins. The subclass creates the renderer and the
 * GL view and names the service.
 */
public abstract class SignageCoreActivity extends AppCompatActivity {
    private static final String TAG = "signageCoreActivity";

    public GLSignageEx mRenderer = null;
    public GLSurf mGLView = null;
    /**
     * Set from the profile's potrait_mode key; the name is used as it stands.
     */
    public boolean potrait_mode = false;
    /**
     * Chooses REGISTER_DISPLAY_TERMINAL over MSG_CONTINUE_LOGIN after a login; update 3024 changes
     * it later.
     */
    public boolean queue_display_mode = false;
    /** true while the live stream plays */
    public boolean isStarted = false;

    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so messages
     * are handled on the main thread.
     */
    protected UpdateHandler mUpdateHandler = new UpdateHandler();
    /**
     * Given as replyTo on register, unregister and send_service, so the service's replies reach
     * UpdateHandler.
     */
    public Messenger mMessenger = new Messenger(mUpdateHandler);

    /**
     * Guards against binding twice and against unbinding without a bind.
     */
    private boolean bound = false;
    private DataUpdateReceiver dataUpdateReceiver = null;
    /**
     * Null until init_vlc and again after vlc_release.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    /** the service this screen binds to */
    public abstract Intent getOnceService();

    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            activity_handleMessage(msg);
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stored on the renderer so the plugins can send to the service; registering with
            // replyTo lets the service answer here.
            mRenderer.mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, BaseService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mRenderer.mService.send(msg);
            } catch (RemoteException e) {
                Log.d(TAG, "register failed:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With mService null, send_service and the pluggin_setting send return early.
            mRenderer.mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the venue profile decides the screen's modes before the renderer is made
        String profile = BravivexApplication.getHelper(this).get_meta_data("venue", "profile");
        // An empty profile keeps the defaults; only the JSONObject constructor can throw, so bad
        // JSON leaves both flags false.
        if (profile.length() > 0) {
            try {
                JSONObject obj = new JSONObject(profile);
                // optInt returns 0 for a missing key, so only the value 1 turns a flag on.
                potrait_mode = obj.optInt("potrait_mode") == 1;
                queue_display_mode = obj.optInt("queue_display_mode") == 1;
            } catch (JSONException e) {
            }
        }
        // Registered with LocalBroadcastManager, so only in-process broadcasts of these four
        // actions arrive; onDestroy unregisters it.
        dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter filter = new IntentFilter("SERVICE_UPDATE");
        filter.addAction("DOWNLOAD_PROGRESS");
        filter.addAction("PLAY_QURAN");
        filter.addAction("PLAY_TRANSLATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(dataUpdateReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // bound takes bindService's result, so a failed bind is tried again on the next start.
        if (mRenderer != null && !bound)
            bound = bindService(getOnceService(), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GL view pauses and resumes with the activity.
        if (mGLView != null) mGLView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGLView != null) mGLView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the service before unbinding, then drops the receiver, stops and
        // releases the player, and calls super last.
        unbind_service();
        if (dataUpdateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dataUpdateReceiver);
        vlc_media_stop();
        vlc_release();
        super.onDestroy();
    }

    /**
     * Does nothing unless bound. The unregister message uses the same replyTo so the service drops
     * this Messenger; a RemoteException is ignored because unbinding goes ahead anyway.
     */
    void unbind_service() {
        if (!bound) return;
        if (mRenderer.mService != null) {
            try {
                Message msg = Message.obtain(null, BaseService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mRenderer.mService.send(msg);
            } catch (RemoteException e) {
            }
        }
        unbindService(mConnection);
        mRenderer.mService = null;
        bound = false;
    }

    public boolean hasGLES20() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is OpenGL ES
        // 2.0.
        return info.reqGlEsVersion >= 0x20000;
    }

    /** hook: the live or HDMI frame changed size */
    public void live_input_frame_setting() {
    }

    /**
     * The renderer's messages (PostMessage codes) and the service's replies.
     */
    public void activity_handleMessage(Message msg) {
        // Messages that arrive before the subclass sets the renderer are dropped.
        if (mRenderer == null) return;
        // Chattext messages are queue-server traffic and never reach the switch. Example:
        // LOGIN_START with loginok in queue mode sends REGISTER_DISPLAY_TERMINAL, and without
        // queue mode sends MSG_CONTINUE_LOGIN; SET_DONE_REGISTER_TERM always sends
        // MSG_CONTINUE_LOGIN.
        if (msg.obj instanceof Chattext) {
            // the queue server took the login: register the display (queue mode) or open the
            // listen link; a finished registration opens the listen link
            if ((msg.what == BaseService.LOGIN_START && BravivexApplication.loginok) || msg.what == BaseService.SET_DONE_REGISTER_TERM)
                send_service(msg.what == BaseService.LOGIN_START && queue_display_mode ? OnceServiceCore.REGISTER_DISPLAY_TERMINAL : OnceServiceCore.MSG_CONTINUE_LOGIN);
            // a queue-server command passed on by the service
            mRenderer.queueDisplayPlugin.processQueueMessage(msg);
            return;
        }
        // Any exception from a plugin is logged below and swallowed, so one bad message does not
        // stop the handler.
        try {
            switch (msg.what) {
                case 202:
                    mRenderer.quranPlugin.display_quran_text(msg);
                    break;
                case 205:
                    // the restart: the service is told "stop" and stopped; its 1080 makes both again
                    mRenderer.service_restart = true;
                    startService(getOnceService().putExtra("stop", true));
                    // Unbinding comes before stopService: a service bound with BIND_AUTO_CREATE is
                    // not destroyed while that binding remains.
                    unbind_service();
                    stopService(getOnceService());
                    break;
                case 395:
                    mRenderer.contentPlugin.checkContentStatus(TAG, msg);
                    break;
                case 396:
                    // the background the renderer asked for
                    mRenderer._mutex.lock();
                    // Cleared under the renderer's _mutex, the same lock that guards bitmap_list,
                    // before the background is set.
                    mRenderer.set_backgnd_enabled = false;
                    mRenderer._mutex.unlock();
                    // Uses the values the renderer stored before posting 396.
                    mRenderer.layoutPlugin._set_background(mRenderer.temp_subtag, mRenderer.backid, mRenderer.backfs, mRenderer.backch, mRenderer.backf);
                    break;
                case 398:
                case 399:
                    // entering the square view, as LayoutCore.changeLayout does: a new banner round
                    mRenderer.bannerPluginresetBanner(TAG + ":-1");
                    mRenderer.video_index(-1);
                // 398 and 399 fall through here after the banner and video reset, so all three
                // clear mode_set and rearrange the frame with their own code.
                case 397:
                    mRenderer.mode_set = false;
                    mRenderer.layoutPlugin.arrange_screen_frame(TAG, msg.what);
                    break;
                case 401:
                    mRenderer.videoPlugin.PlayforeVideo(TAG, msg);
                    break;
                case 402:
                case 403:
                    // Both codes end the current content item through the same call.
                    mRenderer.contentPlugin.DonePlaycontent(TAG, msg);
                    break;
                case 404:
                    mRenderer.layoutPlugin.AfterBannerDone(TAG, msg);
                    break;
                case 406:
                    live_input_frame_setting();
                    break;
                case 407:
                    mRenderer.bannerPlugin.getNextBanner(TAG, msg);
                    break;
                case 409:
                    mRenderer.scrollPlugin.getMoreScrollText(TAG, msg);
                    break;
                case 410:
                    mRenderer.layoutPlugin.changeLayout(TAG, msg);
                    break;
                case 411:
                    mRenderer.scrollPlugin.generateScroll(TAG, msg);
                    break;
                case 413:
                    mRenderer.videoPlugin.PlayBackgroundVideo(TAG, msg);
                    break;
                case 415:
                    mRenderer.liveDisplayBoard.startLiveBoardDisplay(TAG, msg);
                    break;
                case 417:
                case 418:
                case 419:
                    // All three codes ask for the next specialist; the plugin gets msg and can
                    // tell them apart.
                    mRenderer.specialistPlugin.getNextSpecialist(TAG, msg);
                    break;
                case 423:
                    mRenderer.videoPlugin.PlaysolatbackgndVideo(msg);
                    break;
                case 425:
                    mRenderer.videoPlugin.PlayBannerbackgndVideo(TAG, msg);
                    break;
                case 429:
                    mRenderer.scrollPlugin.genNextScrollPage(TAG, msg);
                    break;
                // Touches posted by GLSurf go to the ticket plugin.
                case GLSurf.MSG_TOUCH:
                    mRenderer.qTicketPlugin.TouchScreenResponse(TAG, msg);
                    break;
                case 7505:
                    // ask the portal for an activation key; it answers with SERVICE_UPDATE 20001
                    ChkServer chk = new ChkServer(this, "https://www.signage-host.example/", "apps");
                    chk.thread_safe = true;
                    // The stored token is sent with the key request.
                    chk.get_activation_key(BravivexApplication.getHelper(this).get_meta_data("token", "value"));
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "message " + msg.what + " failed:" + e);
        }
    }

    /**
     * Does nothing while the service is unbound or disconnected; replyTo is set so an answer comes
     * back here.
     */
    void send_service(int what) {
        if (mRenderer.mService == null) return;
        try {
            Message msg = Message.obtain(null, what);
            msg.replyTo = mMessenger;
            mRenderer.mService.send(msg);
        } catch (RemoteException e) {
            Log.d(TAG, "send " + what + " failed:" + e.getMessage());
        }
    }

    /**
     * The service's SERVICE_UPDATE broadcasts, download progress and the Quran player's verses.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the renderer exists are dropped.
            if (mRenderer == null) return;
            String action = intent.getAction();
            if (action.equals("DOWNLOAD_PROGRESS")) {
                mRenderer.progressPlugin.downloadProgress(intent);
                return;
            }
            if (action.equals("PLAY_QURAN") || action.equals("PLAY_TRANSLATION")) {
                mRenderer.quranPlayPlugin.playQuranNow(intent);
                return;
            }
            // A missing update_type reads as 0, which matches no case and no range in
            // service_update, so nothing happens.
            int update_type = intent.getIntExtra("update_type", 0);
            Log.d(TAG, "SERVICE_UPDATE:" + update_type);
            // JSON, number-format and other exceptions from the handlers are logged here instead
            // of escaping onReceive.
            try {
                service_update(update_type, intent);
            } catch (Exception e) {
                Log.d(TAG, "update " + update_type + " failed:" + e);
            }
        }
    }

    /**
     * Most cases return. Only 3024 breaks out of the switch, and it reaches the profile re-apply
     * at the end together with the unmatched types that lie in the listed ranges.
     */
    void service_update(int update_type, Intent intent) throws JSONException {
        // May be null; the cases that read it check it or compare it with "1".equals.
        String meta_value = intent.getStringExtra("meta_value");
        switch (update_type) {
            case 1:
                mRenderer.settingPlugin.reconfigure(intent, TAG);
                return;
            // These types share request code 126; the original type goes along, e.g. type 6 calls
            // queryContentDone(TAG, 126, 6, intent).
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                mRenderer.contentPlugin.queryContentDone(TAG, 126, update_type, intent);
                return;
            case 3:
            case 33:
                mRenderer.contentPlugin.queryContentDone(TAG, 145, update_type, intent);
                return;
            case 25:
                mRenderer.contentPlugin.queryContentDone(TAG, 144, update_type, intent);
                return;
            case 26:
                mRenderer.contentPlugin.queryContentDone(TAG, 143, update_type, intent);
                return;
            case 320:
                // the officer's profile picture is ready: QoS mode with its rating prompt (as the
                // ward board's start does), and the atlas drawn again
                mRenderer.qosPluggin.qos_mode = true;
                mRenderer.qTicketPlugin.gen_prompt_interface();
                // The atlas is generated on a new thread, off the main thread.
                new Thread(new GenerateTexture(mRenderer, 27)).start();
                return;
            case 321:
                mRenderer.contentPlugin.queryContentDone(TAG, 142, update_type, intent);
                return;
            case 133:
                // the prayer intervals are stored now: read them again
                mRenderer.activeSolatPlugin.init();
            // 133 falls through here after init, so it is also passed on with 133 as both codes.
            case 83:
            case 161:
            case 167:
                mRenderer.contentPlugin.queryContentDone(TAG, update_type, update_type, intent);
                return;
            case 10:
                mRenderer.queueDisplayPlugin.doDisplayNumber(intent);
                return;
            case 200:
                // the Hijri month lengths were refreshed: the prayer engine reloads them
                mRenderer.reload_hijri = true;
                return;
            case 124:
                // parseInt throws on a missing or non-numeric extra; onReceive logs it and the
                // offset keeps its old value.
                mRenderer.activeSolatPlugin.offset_second = Integer.parseInt(intent.getStringExtra("offset_second"));
                return;
            case 125:
                mRenderer.qTicketPlugin.genTicketService(TAG, intent);
                return;
            case 331:
                // The JSONArray constructor throws JSONException on bad text, and service_update
                // declares it.
                mRenderer.scrollPlugin.vert_scroll_array = new JSONArray(intent.getStringExtra("jarray"));
                return;
            case 3000:
                // A missing extra counts as enabled, as does 3001 below.
                mRenderer.ImsakEnabled = intent.getBooleanExtra("enable", true);
                return;
            case 3001:
                mRenderer.dhuha_enabled = intent.getBooleanExtra("enable", true);
                return;
            case 3085:
                set_setting(intent.getStringExtra("meta_key"), meta_value);
                return;
            case 3024:
                // Both the activity's and the renderer's flags change; break, not return, so the
                // stored profile is applied again below.
                queue_display_mode = mRenderer.queue_display_mode = "1".equals(meta_value);
                break;
            case 3051:
                mRenderer.printer_display_mode = "1".equals(meta_value);
                return;
            case 3052:
                mRenderer.queueDisplayPlugin.mute_voice = "1".equals(meta_value);
                return;
            case 3086:
                mRenderer.queueDisplayPlugin.initial_voice = "1".equals(meta_value);
                return;
            case 3003:
                mRenderer.language = intent.getStringExtra("language");
                return;
            case 1080:
                // the service stopped for the restart: started again, and this screen made again
                startService(getOnceService().putExtra("start", true));
                // startService runs before recreate, so the service is already starting when the
                // new instance binds in onStart.
                recreate();
                return;
            case 7500:
                // the portal bound a venue to this display
                if (meta_value != null) {
                    // Pherialize parses PHP-serialized text; only the presence of venueid matters
                    // here.
                    MixedArray ma = Pherialize.unserialize(meta_value).toArray();
                    if (ma != null && ma.containsKey("venueid")) mRenderer.confirm_received = true;
                }
                return;
            case 7501:
                if (meta_value != null) {
                    MixedArray ma = Pherialize.unserialize(meta_value).toArray();
                    // keyid is both stored and flagged as received.
                    if (ma != null && ma.containsKey("keyid")) {
                        mRenderer.activation_key = ma.getString("keyid");
                        mRenderer.activation_received = true;
                    }
                }
                return;
            case 7510:
                mRenderer.venue_activated = intent.getStringExtra("venue_activated");
                // A missing or empty value leaves the venue not activated.
                mRenderer.is_activate = mRenderer.venue_activated != null && mRenderer.venue_activated.length() > 0;
                return;
            case 20001:
                // The portal's answer to the 7505 request; only a "key" field sets the activation
                // key.
                String json = intent.getStringExtra("json");
                if (json != null) {
                    JSONObject jobj = new JSONObject(json);
                    if (jobj.has("key")) {
                        mRenderer.activation_key = jobj.optString("key");
                        mRenderer.activation_received = true;
                    }
                }
                return;
        }
        // Example: 3035 has no case and lies in a range, so it reaches the re-apply; 3051 and 3052
        // return in their cases and lie outside every range anyway; 3062 matches nothing and is
        // ignored.
        if (update_type == 3024 || (update_type >= 3029 && update_type <= 3050) || (update_type >= 3053 && update_type <= 3061)
                || (update_type >= 3070 && update_type <= 3084)) {
            // the service has saved the changed key into the venue profile (3024: the flags set above): apply it
            // again, with the queue board that it builds
            Intent profile = new Intent();
            // The stored venue profile is passed to reconfigure under the "json" extra.
            profile.putExtra("json", BravivexApplication.getHelper(this).get_meta_data("venue", "profile"));
            mRenderer.settingPlugin.reconfigure(profile, TAG);
        }
    }

    /**
     * A setting pushed with its meta key: saved for the venue and applied at once.
     */
    void set_setting(String meta_key, String meta_value) {
        // A null key or value is ignored, as is an unknown key. Each setting key except
        // theater_mode calls its settingPlugin setter with true; theater_mode goes to
        // theaterModePlugin.set.
        if (meta_key == null || meta_value == null) return;
        if (meta_key.equals("option_setting")) mRenderer.settingPlugin.set_option_setting(meta_value, true);
        else if (meta_key.equals("clock_setting")) mRenderer.settingPlugin.set_clock_setting(meta_value, true);
        else if (meta_key.equals("quran_setting")) mRenderer.settingPlugin.set_quran_setting(meta_value, true);
        else if (meta_key.equals("solat_time_setting")) mRenderer.settingPlugin.set_solat_time_setting(meta_value, true);
        else if (meta_key.equals("count_down_setting")) mRenderer.settingPlugin.set_count_down_setting(meta_value, true);
        else if (meta_key.equals("committee_display")) mRenderer.settingPlugin.set_committee_display(meta_value, true);
        else if (meta_key.equals("qos_mode")) mRenderer.settingPlugin.qos_mode_setting(meta_value, true);
        else if (meta_key.equals("hadith")) mRenderer.settingPlugin.set_hadith_setting(meta_value, true);
        else if (meta_key.equals("theater_mode")) mRenderer.theaterModePlugin.set(meta_value);
        else if (meta_key.equals("pluggin_setting")) {
            // a board definition: kept for loadPluggin and handed to the service (138)
            MixedArray ma = Pherialize.unserialize(meta_value).toArray();
            // Saved before the connection check, so the board definition is kept even when nothing
            // is sent.
            BravivexApplication.getHelper(this).save_meta_data("pluggin_keyid", ma.getString("keyid"), meta_value);
            if (mRenderer.mService == null) return;
            try {
                // arg1 is 1 only when enable is "1"; the parsed array goes along as obj.
                mRenderer.mService.send(Message.obtain(null, OnceServiceCore.MSG_SET_PLUGGIN, "1".equals(ma.getString("enable")) ? 1 : 0, 0, ma));
            } catch (RemoteException e) {
                Log.d(TAG, "send 138 failed:" + e.getMessage());
            }
        }
    }

    /**
     * Prepares the live-stream player (libVLC) and its surface.
     */
    public void init_vlc() {
        // Builds the player only once. network-caching is the libVLC buffer in milliseconds.
        if (mLibVLC != null) return;
        ArrayList<String> options = new ArrayList<String>();
        options.add("--network-caching=1500");
        mLibVLC = new LibVLC(this, options);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // A full-screen SurfaceView is added only when the layout plugin has none, and it is
        // stored as both its video surface and video view.
        if (mRenderer.layoutPlugin.mVideoSurface == null) {
            SurfaceView surface = new SurfaceView(this);
            addContentView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mRenderer.layoutPlugin.mVideoSurface = surface;
            mRenderer.layoutPlugin.mVideoView = surface;
        }
        mMediaPlayer.getVLCVout().setVideoView(mRenderer.layoutPlugin.mVideoSurface);
        // Attaching the views binds the player's output to the surface.
        mMediaPlayer.getVLCVout().attachViews();
    }

    /**
     * Plays the venue's live link (the second link when the first is empty).
     */
    public void init_live_stream() {
        // Example: an empty live_link with live_link2 set plays live_link2; when both are empty it
        // returns before any player is made.
        String link = mRenderer.settingPlugin.live_link;
        if (link == null || link.length() == 0) link = mRenderer.settingPlugin.live_link2;
        if (link == null || link.length() == 0) return;
        init_vlc();
        Media media = new Media(mLibVLC, Uri.parse(link));
        mMediaPlayer.setMedia(media);
        // The local Media handle is released once it has been handed to the player.
        media.release();
        // The surface is shown before play starts, and isStarted is set once play is called.
        mRenderer.layoutPlugin.mVideoSurface.setVisibility(View.VISIBLE);
        mMediaPlayer.play();
        isStarted = true;
    }

    public void vlc_media_stop() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
        // Cleared even when no player exists.
        isStarted = false;
    }

    private void vlc_release() {
        if (mMediaPlayer == null) return;
        // The views are detached before the player is released, and the player before the library;
        // nulling both lets init_vlc build them again.
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        mLibVLC.release();
        mMediaPlayer = null;
        mLibVLC = null;
    }
}
