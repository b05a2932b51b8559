package com.obrito.actifsignage;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextObject;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.signagelib.OnceServiceCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import stubs.cloud.CloudServer;

/**
 * The app as it starts against the signage-cloud stand-in, with the host's part (AppHost): the
 * cloud's data folder, the screen's renderer given its surface, frames and bounded waits.
 */
public abstract class CloudScreenTest {
    /**
     * A new folder for each test, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    File data;
    CloudServer cloud;
    AppHost host;
    Application app;
    DatabaseHandler db;

    abstract static class Cond {
        abstract boolean ok() throws Exception;
    }

    @Before
    public void startCloud() throws Exception {
        // Each test's cloud serves from its own data folder.
        data = tmp.newFolder("cloud");
        cloud = CloudServer.start(data);
        host = new AppHost();
        app = host.app;
        db = BravivexApplication.getHelper(app);
    }

    @After
    public void tearDown() {
        // a texture rebuild the screen started on its own thread ends before the screen goes
        if (host.signage != null) {
            // Taking and releasing _mutex waits for a rebuild that holds it.
            screen()._mutex.lock();
            screen()._mutex.unlock();
        }
        host.stop();
        // The cloud stops only after the app's components are gone.
        cloud.stop();
        AppState.reset();
    }

    // --- the app as it starts, and the host's part ---

    /** MainActivity, the portal's venue push, OnceService and the screen it opens */
    void startApp(String venueid, String cachedProfile, boolean seenBefore) throws Exception {
        // The cached profile is stored before launch, so the app starts with it.
        db.save_meta_data("venue", "profile", cachedProfile);
        // first_time is kept under a section named by the venue id itself.
        if (seenBefore) db.save_meta_data(venueid, "first_time", "1");
        // Today's date keeps the first-day self-restart from coming in between.
        db.save_meta_data("current", "day", String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        host.startMain();
        push("id", "7500", "meta_value", "a:1:{s:7:\"venueid\";s:" + venueid.length() + ":\"" + venueid + "\";}");
        host.openSignage();
    }

    /** an FCM data message, delivered as the FCM host does; the services get what they are started with */
    void push(String... kv) {
        Bundle b = new Bundle();
        // Arguments pair up as key, value; an odd last key is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        idle(100);
        deliver();
    }

    void deliver() {
        host.deliverService();
    }

    /** the current screen's renderer, given its surface as the GL thread would */
    GLMainSignage screen() {
        return host.screen();
    }

    void frame() {
        screen().onDrawFrame(null);
    }

    /** frames past the prayer engine's start-up (10 s) */
    void started() {
        // 120 frames at 100 ms make 12 s.
        for (int i = 0; i < 120; i++) {
            frame();
            idle(100);
        }
    }

    static void idle(long ms) {
        AppHost.idle(ms);
    }

    /**
     * draws frames (100 ms apart on the looper's clock), delivering what the app started, until
     * cond holds, 45 s at most
     */
    void waitFor(Cond cond) throws Exception {
        waitFor(cond, 100, 45000);
    }

    /** waitFor, frames step ms apart on the looper's clock, ms at most */
    void waitFor(Cond cond, long step, long ms) throws Exception {
        // The deadline runs on real time, since the looper's clock moves only by step on each
        // pass.
        long end = System.currentTimeMillis() + ms;
        while (!cond.ok()) {
            // On timeout the message lists what the cloud received.
            assertTrue("timed out; cloud saw " + cloud.requests(), System.currentTimeMillis() < end);
            frame();
            idle(step);
            deliver();
            // Gives the cloud and the app's threads time to run.
            Thread.sleep(20);
        }
    }

    /**
     * The service times its rounds with the wall clock, which Robolectric does not move for app
     * code: its stamps (the round's, the event sync's, the image and board queries') are moved
     * back instead, and its own timer does the rest.
     */
    void serviceTimePasses(long ms) throws Exception {
        for (String stamp : new String[]{"mLastTime", "last_sync_event", "refresh_image_query", "last_query_specialist"}) {
            Field last = OnceServiceCore.class.getDeclaredField(stamp);
            last.setAccessible(true);
            // Each stamp is moved back by ms, so the service sees that much time gone.
            last.setLong(host.service.get(), last.getLong(host.service.get()) - ms);
        }
    }

    String text(String id) {
        TextObject o = screen().tm.getObject(id);
        // null when the screen has no text object with that id.
        return o == null ? null : o.text;
    }

    int count(String part) {
        int n = 0;
        for (String r : cloud.requests()) if (r.contains(part)) n++;
        return n;
    }

    /** a PHP-serialized array (the portal's push payloads) of key, value pairs */
    static String php(Object... kv) {
        // kv.length / 2 pairs: php("a", 1, "b", "x") gives a:2:{s:1:"a";i:1;s:1:"b";s:1:"x";}.
        StringBuilder b = new StringBuilder("a:" + kv.length / 2 + ":{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            b.append("s:").append(kv[i].toString().length()).append(":\"").append(kv[i]).append("\";");
            // Integer values are written as i:, everything else as a string.
            if (kv[i + 1] instanceof Integer) b.append("i:").append(kv[i + 1]).append(";");
            else b.append("s:").append(kv[i + 1].toString().length()).append(":\"").append(kv[i + 1]).append("\";");
        }
        return b.append("}").toString();
    }

    // --- the cloud's data folder ---

    File uploaded(String name) {
        // Uploads land under the app's external path, not the cloud's folder.
        return new File(BravivexApplication.get_external_path(), "uploads/" + name);
    }

    /** a w x h picture of one colour at f; its size */
    static long picture(File f, int color, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless, so the quality 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The size is returned so a test can compare it with what is served or stored.
        return f.length();
    }

    void write(String path, String text) throws Exception {
        // The path is relative to the cloud's data folder.
        write(new File(data, path), text);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // The text is written as UTF-8.
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
