package com.obrito.actifsignage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.bravivex.lib.BravivexApplication;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way a user does, under Robolectric as the host: Robolectric creates the
 * Application (SignageApp) from the manifest; the launcher starts MainActivity, delivers the
 * portal's venue-binding push, starts the OnceService that MainActivity then asks for, opens the
 * SignageActivity that the service's first start asks for, and draws frames as the GL thread would. It does the
 * host's part only (idles the main looper, delivers the started components, calls the renderer's
 * surface and frame callbacks), writes a PNG of MainActivity's window and stops by itself. The
 * app's log goes to stdout (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static final String TAG = "Launcher";
    static final int FRAMES = 50;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = Shadows.shadowOf(app);
        // the TV box supports OpenGL ES 2.0
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        Log.i(TAG, "MainActivity shown, device id " + BravivexApplication.getDeviceID());

        writePng(main.get().getWindow().getDecorView(), new File("target/MainActivity.png"));

        // Behind the activation gate the screen waits for the portal: it binds the display to a
        // venue with an FCM push (id 7500), delivered as the FCM host does. The venue stays
        // unactivated, so the signage screen shows the activation overlay.
        Bundle push = new Bundle();
        push.putString("id", "7500");
        push.putString("meta_value", "a:1:{s:7:\"venueid\";s:" + app.getString(R.string.SHARED_VENUE).length()
                + ":\"" + app.getString(R.string.SHARED_VENUE) + "\";}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        idle(100);

        Intent started = host.getNextStartedService();
        if (started == null) {
            Log.i(TAG, "no service was started");
            return;
        }
        ServiceController<OnceService> service = Robolectric.buildService(OnceService.class, started).create();
        // a bindService to OnceService gets the service's own binder
        host.setComponentNameAndServiceForBindService(new ComponentName(app, OnceService.class), service.get().onBind(started));
        service.startCommand(0, 1);
        idle(500);

        Intent opened = host.getNextStartedActivity();
        while (opened != null && !SignageActivity.class.getName().equals(opened.getComponent().getClassName()))
            opened = host.getNextStartedActivity();
        if (opened == null) {
            Log.i(TAG, "the service opened no signage screen");
        } else {
            ActivityController<SignageActivity> signage = Robolectric.buildActivity(SignageActivity.class, opened).setup();
            GLMainSignage renderer = (GLMainSignage) signage.get().mRenderer;
            // the GL thread's part
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1920, 1080);
            for (int i = 0; i < FRAMES; i++) {
                renderer.onDrawFrame(null);
                idle(40);
            }
            Log.i(TAG, "signage screen drew " + FRAMES + " frames, " + renderer.sceneSprite.texture_list.size() + " sprites");
            signage.pause().stop().destroy();
        }
        service.destroy();
        main.pause().stop().destroy();
        idle(100);
    }

    static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void writePng(View view, File file) throws Exception {
        int w = view.getWidth() > 0 ? view.getWidth() : 1920;
        int h = view.getHeight() > 0 ? view.getHeight() : 1080;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Log.i(TAG, "wrote " + file.getAbsolutePath());
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Launcher.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
