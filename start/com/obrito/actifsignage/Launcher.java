package com.obrito.actifsignage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLRenderer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.cloud.CloudServer;

/**
 * Starts the app the way a user does, under Robolectric as the host, with the signage-cloud
 * stand-in serving a small sample venue that this run writes (a banner picture, a video, scroll
 * texts). Robolectric creates the Application (SignageApp) from the manifest; the launcher starts
 * MainActivity, writes a PNG of its window, delivers the portal's venue-binding push, starts the
 * OnceService that MainActivity then asks for, opens the SignageActivity that the service's first
 * start asks for, and draws frames as the GL thread would while the service syncs the venue. It
 * does the host's part only (AppHost) and stops by itself. The app's log goes to stdout
 * (-Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static final String TAG = "Launcher";
    /** wall-clock run time: the service syncs the venue 10 s after it starts */
    static final long RUN_MS = 20000;

    /**
     * Written as a JUnit test so Robolectric's runner provides the Android environment. main()
     * runs it without a build tool.
     */
    @Test
    public void start() throws Exception {
        // A fresh temporary folder, so every run serves only the sample venue written below.
        File data = Files.createTempDirectory("cloud").toFile();
        AppHost host = new AppHost();
        // The venue id comes from the app's own resources, so the cloud's files and the push name
        // the same venue.
        String venue = host.app.getString(R.string.SHARED_VENUE);
        sample_venue(data, venue);
        // Started before the app so it is serving from the first screen on. The finally block
        // stops it even when the run throws.
        CloudServer cloud = CloudServer.start(data);
        try {
            MainActivity main = host.startMain();
            AppHost.idle(1000);
            Log.i(TAG, "MainActivity shown, device id " + BravivexApplication.getDeviceID());
            writePng(main.getWindow().getDecorView(), new File("target/MainActivity.png"));

            // Behind the activation gate the screen waits for the portal: it binds the display to
            // a venue with an FCM push (id 7500), delivered as the FCM host does. The venue stays
            // unactivated, so the signage screen shows the activation overlay.
            Bundle push = new Bundle();
            push.putString("id", "7500");
            // Worked example: for venue "12" this gives a:1:{s:7:"venueid";s:2:"12";}. The 7 is
            // the length of "venueid".
            push.putString("meta_value", "a:1:{s:7:\"venueid\";s:" + venue.length() + ":\"" + venue + "\";}");
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
            AppHost.idle(100);
            // If either call returns null, the run ends quietly instead of failing.
            if (host.deliverService() == null || host.openSignage() == null) {
                Log.i(TAG, "the signage screen was not opened");
                return;
            }
            GLRenderer renderer = host.signage.get().mRenderer;
            int frames = 0;
            for (long end = System.currentTimeMillis() + RUN_MS; System.currentTimeMillis() < end; frames++) {
                // Compared by identity: a new renderer object means the screen was rebuilt.
                if (host.signage.get().mRenderer != renderer) {
                    // the screen restarted itself with the service: the GL thread gives the new
                    // renderer its surface
                    renderer = host.signage.get().mRenderer;
                    // Same order as GLSurfaceView: surface created, then changed to 1920x1080.
                    renderer.onSurfaceCreated(null, null);
                    renderer.onSurfaceChanged(null, 1920, 1080);
                }
                renderer.onDrawFrame(null);
                AppHost.idle(100);
                host.deliverService();
                Thread.sleep(20);
            }
            Log.i(TAG, "signage screen drew " + frames + " frames, " + renderer.sceneSprite.texture_list.size()
                    + " sprites; the cloud answered " + cloud.requests().size() + " requests");
            // Reached only when the loop ends normally; an early return or an exception skips it.
            host.stop();
        } finally {
            cloud.stop();
        }
    }

    /** the sample venue in the cloud's data folder: profile, a banner, a video and scroll texts */
    static void sample_venue(File data, String venue) throws Exception {
        new File(data, "profile").mkdirs();
        new File(data, "events").mkdirs();
        new File(data, "files/media").mkdirs();
        // File names follow CloudServer's layout: profile/<venue>.json answers function 6 and
        // events/<venue>.json answers function 161.
        write(new File(data, "profile/" + venue + ".json"), new JSONObject().put("name", "Sample Hall")
                .put("scroll_text", "Welcome to the sample hall").toString());
        // A solid 640x360 picture. The quality argument of 100 has no effect on lossless PNG.
        Bitmap banner = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        banner.eraseColor(Color.rgb(30, 90, 160));
        File png = new File(data, "files/media/banner.png");
        FileOutputStream out = new FileOutputStream(png);
        banner.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File video = new File(data, "files/media/clip.mp4");
        // Plain text, not MP4 data.
        write(video, "sample video bytes");
        JSONArray events = new JSONArray();
        events.put(event(venue, "e1", "image", png, "Banner").put("fileloc", "/banner.png"));
        events.put(event(venue, "e2", "video", video, "Video").put("fileloc", "/clip.mp4").put("backgnd", 1));
        // A text event has no file, so it gets no file or event_location keys.
        events.put(event(venue, "t1", "text", null, "Notice").put("scroll_text", "Friday prayer at one"));
        write(new File(data, "events/" + venue + ".json"), events.toString());
    }

    static JSONObject event(String venue, String id, String type, File file, String name) throws Exception {
        // last_sync is compared as a string against the sync_date the cloud receives. A request
        // with no sync_date gets every event, since any non-empty string sorts after "".
        JSONObject e = new JSONObject().put("count", 1).put("eventid", id).put("last_sync", "2024-01-01 10:00:00")
                .put("venueid", venue).put("event_status", "ACTIVE").put("event_category", "permanent")
                .put("start_date", "2024-01-01 00:00:00").put("end_date", "2099-01-01 00:00:00")
                .put("file_type", type).put("event_name", name);
        if (file != null) {
            String size = String.valueOf(file.length());
            // CloudServer serves unmatched paths from files/<path>, so /media/banner.png maps to
            // files/media/banner.png.
            e.put("file", "https://www.signage-server.example/media/" + file.getName()).put("event_location",
                    "a:3:{s:15:\"signage_display\";s:1:\"1\";s:8:\"filesize\";s:" + size.length() + ":\"" + size
                            + "\";s:8:\"filetime\";s:10:\"1700000000\";}");
        }
        return e;
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static void writePng(View view, File file) throws Exception {
        // Before layout the view measures 0, so the PNG falls back to 1920x1080.
        int w = view.getWidth() > 0 ? view.getWidth() : 1920;
        int h = view.getHeight() > 0 ? view.getHeight() : 1080;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Log.i(TAG, "wrote " + file.getAbsolutePath());
    }

    /**
     * Prints every failure's trace and exits with 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Launcher.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
