package com.obrito.actifsignage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLRenderer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.signagelib.OnceServiceCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for tests, as Android does it: delivers the components the app starts, hands a
 * bound service its binder, and calls the renderer as the GL thread would.
 */
public class AppHost {
    /**
     * The app's process-wide Application, which Robolectric provides.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the services and activities the app starts and stops, and takes bind results.
     */
    public final ShadowApplication host = Shadows.shadowOf(app);
    public ActivityController<MainActivity> main;
    public ServiceController<OnceService> service;
    public ActivityController<SignageActivity> signage;
    /**
     * Counts onStartCommand ids from 1 up, across every start delivered.
     */
    int startId = 0;
    /** the renderer the GL thread has given its surface */
    GLRenderer surfaced;
    /** the starts of the app's other services, in order, for whoever hosts them */
    public final List<Intent> others = new ArrayList<Intent>();

    public AppHost() {
        // the TV box supports OpenGL ES 2.0
        ConfigurationInfo gl = new ConfigurationInfo();
        // The major version sits in the upper 16 bits: 0x20000 is 2.0.
        gl.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // on a device Firebase's init provider starts it with the process
        FirebaseApp.initializeApp(app);
        // the media framework reads the voice clips' durations (the placeholder clips are 0.2 s
        // tones); Robolectric's retriever is told them
        for (String clip : new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "blink", "nombor", "kaunter", "bilik"})
            ShadowMediaMetadataRetriever.addMetadata(new File(BravivexApplication.get_external_path(), "english/" + clip + ".wav").getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
    }

    /**
     * Moves the main looper's clock on by ms and runs every task that falls due.
     */
    public static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** MainActivity as launched, once it has decided its screen (after the FCM token's answer) */
    public MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // the token's answer comes from Firebase's own thread; the screen is decided after it
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && BravivexApplication.getHelper(app).get_meta_data("signage", "venueid").length() == 0; ) {
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and the screen is taken as it is.
                break;
            }
        }
        idle(100);
        return main.get();
    }

    /**
     * delivers every start of OnceService the app asked for, in order, then a stop it asked for
     * (null when no start)
     */
    public OnceService deliverService() {
        Intent started;
        boolean any = false;
        // Drains every queued start; other services' starts are kept in others and never run.
        while ((started = host.getNextStartedService()) != null) {
            if (!OnceService.class.getName().equals(started.getComponent().getClassName())) {
                others.add(started);
                continue;
            }
            // A single controller serves all starts, since a service is created once and each
            // start only calls onStartCommand.
            if (service == null) {
                // its binder (its Messenger's) goes to whoever binds while its creation runs the
                // main thread's queue
                service = Robolectric.buildService(OnceService.class, started);
                host.setComponentNameAndServiceForBindService(new ComponentName(app, OnceService.class), service.get().onBind(started));
                service.create();
            }
            service.get().onStartCommand(started, 0, ++startId);
            any = true;
            // Runs the work each start posts before the next start is handed over.
            idle(100);
        }
        // Only one queued stop is looked at per call; a stop with no live service is taken off the
        // queue and dropped.
        if (host.getNextStoppedService() != null && service != null) {
            // (not the controller's destroy, which runs the main thread's queue after it) a start
            // asked for meanwhile, on the service's last broadcast, comes before what the main
            // thread does next
            service.get().onDestroy();
            service = null;
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            while (host.peekNextStartedService() == null && !main.isIdle()) main.runOneTask();
            return deliverService();
        }
        // null when this call delivered no start, even if a service already lives.
        return any ? service.get() : null;
    }

    /** opens the SignageActivity the service asked for, and draws its first frames */
    public SignageActivity openSignage() {
        Intent opened = host.getNextStartedActivity();
        // Other started activities, such as MainActivity, are taken off the queue and skipped.
        while (opened != null && !SignageActivity.class.getName().equals(opened.getComponent().getClassName()))
            opened = host.getNextStartedActivity();
        // null when the service never asked for the screen.
        if (opened == null) return null;
        signage = Robolectric.buildActivity(SignageActivity.class, opened).setup();
        idle(300);
        frames(screen(), 5);
        return signage.get();
    }

    /** the current screen's renderer, given its surface as the GL thread would (after a restart too) */
    public GLMainSignage screen() {
        GLRenderer r = signage.get().mRenderer;
        // A restarted screen has a new renderer, so identity decides; each renderer gets its 1920
        // x 1080 surface only once.
        if (r != surfaced) {
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, 1920, 1080);
            surfaced = r;
        }
        return (GLMainSignage) r;
    }

    /**
     * A new install as a user starts it: MainActivity, the portal's venue push (FCM 7500),
     * OnceService and the screen it opens. Each service's first round, 10 s after its start on the
     * wall clock (which Robolectric does not move for app code), is moved up. The venue's first
     * profile and the screen's first day each restart the screen with the service; returns the
     * screen that runs on, once the service has handed it the stored profile.
     */
    public GLMainSignage startNew(String venueid) throws Exception {
        startMain();
        Bundle push = new Bundle();
        push.putString("id", "7500");
        // PHP-serialised: the key "venueid" is s:7, and a venue id "V77" would be s:3.
        push.putString("meta_value", "a:1:{s:7:\"venueid\";s:" + venueid.length() + ":\"" + venueid + "\";}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        idle(100);
        deliverService();
        openSignage();
        // Private fields of OnceServiceCore: the round's time stamp and the flag set once the
        // server has been checked.
        Field last = OnceServiceCore.class.getDeclaredField("mLastTime"), done = OnceServiceCore.class.getDeclaredField("bCheckServer");
        last.setAccessible(true);
        done.setAccessible(true);
        OnceService timed = null;
        // Bounded to 60 s of real time, with a 20 ms sleep between passes for the app's own
        // threads.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not settle");
            OnceService s = service == null ? null : service.get();
            // Each new service instance, including one made by a restart, is moved back 11 s once,
            // which is past the 10 s round.
            if (s != null && s != timed) {
                last.setLong(s, last.getLong(s) - 11000);
                timed = s;
            }
            GLMainSignage r = screen();
            // Settled means the server has been checked, the prayer plugin has started, no restart
            // is pending, and the renderer is bound.
            if (s != null && done.getBoolean(s) && r.activeSolatPlugin.active_solat_started && !r.need_restart && r.mService != null) break;
            r.onDrawFrame(null);
            idle(100);
            deliverService();
        }
        idle(100);
        return screen();
    }

    public static void frames(GLRenderer renderer, int n) {
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(null);
            idle(40);
        }
    }

    /**
     * The signage screen as OnceService's first start opens it, on a device that has already seen
     * today (so the first day's self-restart does not come in between).
     */
    public GLMainSignage openScreen() {
        // Calendar.DATE is the day of the month.
        BravivexApplication.getHelper(app).save_meta_data("current", "day", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DATE)));
        app.startService(new Intent(app, OnceService.class));
        deliverService();
        return (GLMainSignage) openSignage().mRenderer;
    }

    /** past the prayer engine's 5 s start-up, then n frames */
    public void startedFrames(int n) {
        // One millisecond past the 5 s start-up.
        idle(5001);
        frames(signage.get().mRenderer, n + 1);
    }

    /** frames at 10 per second for ms of the host's clock */
    public static void run(GLRenderer renderer, long ms) {
        // ms is rounded up to whole 100 ms steps: run(r, 150) draws 2 frames.
        for (long t = 0; t < ms; t += 100) {
            renderer.onDrawFrame(null);
            idle(100);
        }
    }

    public void stop() {
        // The screen goes before the service it is bound to, then the launcher.
        if (signage != null) signage.pause().stop().destroy();
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
        signage = null;
        service = null;
        main = null;
        // Runs what the teardown posts.
        idle(10);
    }
}
