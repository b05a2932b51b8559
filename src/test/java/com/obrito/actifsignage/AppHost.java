package com.obrito.actifsignage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLRenderer;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;

/**
 * The host's part for tests, as Android does it: delivers the components the app starts, hands a
 * bound service its binder, and calls the renderer as the GL thread would.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication host = Shadows.shadowOf(app);
    public ActivityController<MainActivity> main;
    public ServiceController<OnceService> service;
    public ActivityController<SignageActivity> signage;
    int startId = 0;

    public AppHost() {
        // the TV box supports OpenGL ES 2.0
        ConfigurationInfo gl = new ConfigurationInfo();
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
                break;
            }
        }
        idle(100);
        return main.get();
    }

    /** delivers every start of OnceService the app asked for, in order (null when none) */
    public OnceService deliverService() {
        Intent started;
        boolean any = false;
        while ((started = host.getNextStartedService()) != null) {
            if (!OnceService.class.getName().equals(started.getComponent().getClassName())) continue;
            if (service == null) {
                service = Robolectric.buildService(OnceService.class, started).create();
                host.setComponentNameAndServiceForBindService(new ComponentName(app, OnceService.class), service.get().onBind(started));
            }
            service.get().onStartCommand(started, 0, ++startId);
            any = true;
            idle(100);
        }
        return any ? service.get() : null;
    }

    /** opens the SignageActivity the service asked for, and draws its first frames */
    public SignageActivity openSignage() {
        Intent opened = host.getNextStartedActivity();
        while (opened != null && !SignageActivity.class.getName().equals(opened.getComponent().getClassName()))
            opened = host.getNextStartedActivity();
        if (opened == null) return null;
        signage = Robolectric.buildActivity(SignageActivity.class, opened).setup();
        idle(300);
        GLRenderer renderer = signage.get().mRenderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        frames(renderer, 5);
        return signage.get();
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
        BravivexApplication.getHelper(app).save_meta_data("current", "day", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DATE)));
        app.startService(new Intent(app, OnceService.class));
        deliverService();
        return (GLMainSignage) openSignage().mRenderer;
    }

    /** past the prayer engine's 5 s start-up, then n frames */
    public void startedFrames(int n) {
        idle(5001);
        frames(signage.get().mRenderer, n + 1);
    }

    /** frames at 10 per second for ms of the host's clock */
    public static void run(GLRenderer renderer, long ms) {
        for (long t = 0; t < ms; t += 100) {
            renderer.onDrawFrame(null);
            idle(100);
        }
    }

    public void stop() {
        if (signage != null) signage.pause().stop().destroy();
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
        signage = null;
        service = null;
        main = null;
        idle(10);
    }
}
