package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextureObject;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.signagecore.SoundPoolPlayer;
import com.obrito.signagelib.OnceServiceCore;
import com.obrito.signagelib.SignageApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ConcurrentModificationException;

import stubs.cloud.CloudServer;
import stubs.queue.QueueServer;

/**
 * The queue jobs through the real chain: OnceService and the signage screen as the app starts
 * them (AppHost), the queue-server stand-in (stubs.queue.QueueServer) on 127.0.0.1, frames drawn
 * as the GL thread draws them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueueJobsTest {
    AppHost host = new AppHost();
    Application app = host.app;
    QueueServer server;
    GLMainSignage renderer;

    @Before
    public void setUp() throws Exception {
        server = new QueueServer(new File(app.getCacheDir(), "queue-server"));
        server.start();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
        BravivexApplication.set_sound_playing(false);
        AppState.reset();
    }

    /**
     * The signage screen of venue 77 as OnceService's first start opens it, the venue profile the
     * portal sent earlier already applied once; frames past the scene's start-up.
     */
    void start(String profile) throws Exception {
        DatabaseHandler db = BravivexApplication.getHelper(app);
        db.save_meta_data("venue", "profile", profile);
        db.save_meta_data("signage", "venueid", "77");
        db.save_meta_data("77", "first_time", "1");
        renderer = host.openScreen();
        voice_loaded();
        host.startedFrames(1);
    }

    /** the sound pool reports each voice clip loaded, one after the other */
    void voice_loaded() {
        if (renderer.soundPoolPlayer != null) {
            for (String e : VOICE)
                pool().notifyPathLoaded(clip(renderer.soundPoolPlayer.file_id, e), true);
        }
    }

    /** An FCM data message, delivered as the FCM host does; the service gets what it starts. */
    void push(String... data) {
        Bundle b = new Bundle();
        for (int i = 0; i + 1 < data.length; i += 2)
            b.putString(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        deliver();
    }

    /** Delivers the start commands the app asked for to the running service. */
    void deliver() {
        host.deliverService();
    }

    static final String[] VOICE = {"kaunter", "bilik", "blink", "nombor", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    static String clip(String lang, String entry) {
        return new File(BravivexApplication.get_external_path(), lang + "/" + entry + ".wav").getAbsolutePath();
    }

    ShadowSoundPool pool() {
        try {
            Field f = SoundPoolPlayer.class.getDeclaredField("soundPool");
            f.setAccessible(true);
            return Shadows.shadowOf((SoundPool) f.get(renderer.soundPoolPlayer));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void frames(int n) {
        AppHost.frames(renderer, n);
    }

    static void idle(long ms) {
        AppHost.idle(ms);
    }

    /** Idles the main looper until cond holds, at most ms. */
    static boolean until(long ms, Cond cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(20);
            if (cond.ok()) return true;
            Thread.sleep(20);
        }
        return cond.ok();
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** The first request the app sent whose text starts with prefix (the nth one), waiting up to 5 s. */
    QueueServer.Request got(final String prefix, final int nth) throws Exception {
        final QueueServer.Request[] found = new QueueServer.Request[1];
        until(5000, new Cond() {
            public boolean ok() {
                int n = 0;
                synchronized (server.received) {
                    for (QueueServer.Request r : server.received)
                        if (r.msg.Text.startsWith(prefix) && ++n == nth) found[0] = r;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    QueueServer.Request got(String prefix) throws Exception {
        return got(prefix, 1);
    }

    /** a called-number board */
    static final String QUEUE_PROFILE = "{\"queue_display_mode\":1,\"queue_sys_enabled\":1}";
    /** a ticket kiosk */
    static final String KIOSK_PROFILE = "{\"queue_display_mode\":1,\"queue_sys_enabled\":1,\"printer_display_mode\":1}";

    /**
     * A queue display: the venue profile the portal sent earlier turns queue mode on. The
     * service's timers are moved on as if 15 s had passed since its start (the cached profile is
     * applied 10 s after the start, the first login 15 s after), then TimerTick does the rest.
     * Returns when the display's listen link is up and its board is built.
     */
    void start_queue_display(String profile) throws Exception {
        start(profile);
        Field f = OnceServiceCore.class.getDeclaredField("mLastTime");
        f.setAccessible(true);
        f.setLong(host.service.get(), f.getLong(host.service.get()) - 10001);
        logged_in();
    }

    /** the service's first login, 15 s after its start; returns when the listen link is up and the board built */
    void logged_in() throws Exception {
        host.service.get().last_time_invoked -= 15001;
        assertTrue("listen link", until(5000, new Cond() {
            public boolean ok() {
                return server.listen != null && SignageApplication.connected && renderer.tm.getObject("qunit_number_1") != null;
            }
        }));
        frames(1);
    }

    void start_queue_display() throws Exception {
        start_queue_display(QUEUE_PROFILE);
    }

    static String s(String v) throws Exception {
        return "s:" + v.getBytes("UTF-8").length + ":\"" + v + "\";";
    }

    /** the /call payload: a PHP-serialized [0 => {queue_num, terminal_label, ...}] */
    static byte[] call(String num, String label) throws Exception {
        return ("a:1:{i:0;a:6:{" + s("queue_num") + s(num) + s("terminal_label") + s(label) + s("kaunter_name") + s("")
                + s("kaunter_id") + s("") + s("room") + s("") + s("section") + s("") + "}}").getBytes("UTF-8");
    }

    String text(String id) {
        return renderer.tm.getObject(id) == null ? null : renderer.tm.getObject(id).text;
    }

    /** Frames until the board's top unit shows the number and the counter (the voice plays meanwhile). */
    boolean board_shows(final String num, final String counter) throws Exception {
        return until(4000, new Cond() {
            public boolean ok() {
                AppHost.run(renderer, 200);
                return num.equals(text("qunit_number_1")) && counter.equals(text("qunit_counter_1"));
            }
        });
    }

    @Test
    public void session_login_register_server_time_keep_alive_reconnect() throws Exception {
        server.register_lines.add(QueueServer.item(null, "TX", "/server_time", "CD", "450", "TO", "Outpatients", "RM", "3600"));
        start_queue_display();
        QueueServer.Request login = got("");
        assertEquals(5, login.msg.command_id);
        assertEquals("202cb962ac59075b964b07152d234b70", login.msg.Text);
        QueueServer.Request reg = got("/!registerm");
        assertEquals(14084, reg.msg.Mode);
        assertEquals(BravivexApplication.getDeviceID(), reg.msg.To);
        assertEquals(101, got("/version").msg.command_id);
        // server time: offset for the screen's clock, department kept
        assertEquals(3600, renderer.activeSolatPlugin.offset_second);
        assertEquals("Outpatients", BravivexApplication.getHelper(app).get_meta_data("department", "name"));

        // a batch whose line is no item is passed over; the link stays and the next item applies
        server.push("no item\r\n");
        Thread.sleep(300);
        server.push(QueueServer.item(null, "TX", "/server_time", "CD", "450", "TO", "Outpatients", "RM", "7200"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() {
                return renderer.activeSolatPlugin.offset_second == 7200;
            }
        }));

        // five minutes without a word from the server: the app asks if it is alive; the answer clears it
        host.service.get().last_time_invoked -= 300001;
        assertNotNull(got("/alive"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() {
                return !SignageApplication.check_alive;
            }
        }));

        // the server drops the link: the display registers again and opens a new link
        server.drop();
        assertNotNull(got("/!registerm", 2));
        assertNotNull(got("/version", 2));

        // the link drops in the middle of an item: the display still registers again
        server.listen.getOutputStream().write("TX /server_time\r\n".getBytes("UTF-8"));
        Thread.sleep(300);
        server.drop();
        assertNotNull(got("/!registerm", 3));
    }

    // on a new install whose queue system the portal then turns on by its push 3024: the
    // board is laid out beside the content, and calls come
    @Test
    public void called_number_by_udp_and_tcp_shows_on_board_and_is_spoken() throws Exception {
        File data = new File(app.getCacheDir(), "cloud");
        new File(data, "profile").mkdirs();
        java.nio.file.Files.write(new File(data, "profile/77.json").toPath(), "{\"queue_sys_enabled\":1}".getBytes("UTF-8"));
        CloudServer cloud = CloudServer.start(data);
        try {
            renderer = host.startNew("77");
            push("id", "3024", "meta_value", "1");
            voice_loaded();
            logged_in();
            assertTrue(renderer.always_reduced_mode);
            server.send_udp(QueueServer.item(call("1234", "KAUNTER 3"), "TX", "/call", "CD", "450", "MD", "2"));
            assertTrue(board_shows("1234", "KAUNTER 3"));
            // spoken: chime, "nombor", the digits, "kaunter", the counter; the clips play on the
            // player's thread, so a look that meets a clip being added looks again
            assertTrue(until(3000, new Cond() {
                public boolean ok() {
                    idle(200);
                    try {
                        return pool().wasPathPlayed(clip("english", "nombor")) && pool().wasPathPlayed(clip("english", "4"))
                                && pool().wasPathPlayed(clip("english", "kaunter"));
                    } catch (ConcurrentModificationException e) {
                        return false;
                    }
                }
            }));
            // a packet whose payload is not a call is dropped (the receiver starts again on the next tick)
            server.send_udp(QueueServer.item("garbage".getBytes(), "TX", "/call", "CD", "450", "MD", "3"));
            Thread.sleep(1000);
            server.send_udp(QueueServer.item(call("1235", "KAUNTER 4"), "TX", "/call", "CD", "450", "MD", "4"));
            assertTrue(board_shows("1235", "KAUNTER 4"));
            // by TCP, over the listen link: the newest number goes on top
            server.push(QueueServer.item(call("2001", "BILIK 5"), "TX", "/call", "CD", "450", "MD", "1"));
            assertTrue(board_shows("2001", "BILIK 5"));
            assertEquals("1235", text("qunit_number_2"));
            assertEquals("1234", text("qunit_number_3"));
        } finally {
            cloud.stop();
        }
    }

    /** Touches the screen where the sprite id is, as the touch screen delivers it to the GL view. */
    void touch(String id) {
        TextureObject t = renderer.sceneSprite.texture_list.get(id);
        touch_at(t.x + t.w / 2, renderer.mScreenHeight - (t.y + t.h / 2));
    }

    void touch_at(float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        host.signage.get().mGLView.dispatchTouchEvent(e);
        e.recycle();
        idle(50);
    }

    // a touch asks for a ticket, and the ticket the server answers with is printed
    @Test
    public void kiosk_buttons_from_server_and_a_touch_asks_for_a_ticket() throws Exception {
        // the media host knows the click sounds
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        byte[] ticket = "TICKET A012\n".getBytes("UTF-8");
        server.replies.put("/queuemgnt", QueueServer.item(ticket, "TX", "/QPTICKET", "CD", "450", "ST", "12"));
        start_queue_display(KIOSK_PROFILE);
        server.push(QueueServer.item(null, "TX", "/service_button", "CD", "450", "RM", "A", "TO", "Registration", "FR", "main")
                + QueueServer.item(null, "TX", "/service_button", "CD", "450", "RM", "B", "TO", "Pharmacy", "FR", "main"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() throws Exception {
                frames(1);
                return renderer.sceneSprite.texture_list.get("button_A") != null && renderer.sceneSprite.texture_list.get("button_B") != null;
            }
        }));
        // the server reports the queue of B: it gives tickets now
        server.push(QueueServer.item(null, "TX", "/nqueue", "CD", "450", "RM", "B", "ST", "7", "MD", "1"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() {
                return renderer.queueDisplayPlugin.service_array.toString().contains("\"isservice\":true");
            }
        }));
        frames(1);
        assertTrue(renderer.sceneSprite.texture_list.get("button_B").visible);

        // a touch beside the buttons asks for nothing
        touch_at(5, 5);
        deliver();
        Thread.sleep(300);
        assertNull(server.await("/queuemgnt", 0));

        touch("button_B");
        deliver();
        QueueServer.Request req = got("/queuemgnt");
        assertNotNull(req);
        assertEquals("B", req.msg.Room);
        assertTrue(printed(new File(app.getFilesDir(), "printer_usb.bin"), ticket));

        // a service whose numbers take the alias L for their first two digits: a shorter number is shown as it is
        server.push(QueueServer.item(null, "TX", "/service_button L 10", "CD", "450", "RM", "C", "TO", "Lab", "FR", "main", "ST", "1"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() throws Exception {
                frames(1);
                return renderer.sceneSprite.texture_list.get("button_C") != null;
            }
        }));
        server.push(QueueServer.item(null, "TX", "/nqueue", "CD", "450", "RM", "C", "ST", "7", "MD", "1"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() throws Exception {
                frames(1);
                return "7".equals(text("nqueue_C"));
            }
        }));
    }

    @Test
    public void tickets_reach_the_printer() throws Exception {
        start_queue_display();
        final File printer = new File(app.getFilesDir(), "printer_usb.bin");
        byte[] ticket = "\u001b@TICKET 1001\n\u001dV\u0000".getBytes("UTF-8");
        server.send_udp(QueueServer.item(ticket, "TX", "/QPTICKET", "CD", "450", "ST", "1001"));
        // the same ticket sent twice is printed once
        server.send_udp(QueueServer.item(ticket, "TX", "/QPTICKET", "CD", "450", "ST", "1001"));
        assertTrue(printed(printer, ticket));
        byte[] receipt = "RECEIPT 7\n".getBytes("UTF-8");
        server.push(QueueServer.item(receipt, "TX", "/ANDROID_PRINT", "CD", "450"));
        assertTrue(printed(printer, (new String(ticket, "UTF-8") + new String(receipt, "UTF-8")).getBytes("UTF-8")));
    }

    static boolean printed(final File printer, final byte[] bytes) throws Exception {
        return until(3000, new Cond() {
            public boolean ok() throws Exception {
                return printer.exists() && java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(printer.toPath()));
            }
        });
    }

    /** a file the server holds in its data folder */
    void serve(String path, byte[] bytes) throws Exception {
        File f = new File(server.data, path);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), bytes);
    }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** the QoS setting the portal pushes (FCM 3085, meta_key qos_mode) */
    void qos_mode(String ward) throws Exception {
        push("id", "3085", "meta_key", "qos_mode", "meta_value", "a:4:{" + s("qos_mode") + s("1") + s("ward_info_mode") + s(ward)
                + s("total_rate") + s("5") + s("freeze_time") + s("1") + "}");
    }

    @Test
    public void qos_officer_profile_shown_and_rating_sent() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        serve("actif_functions/2600.json", "[{\"userid\":\"D7\",\"name\":\"Dr Aminah\",\"fileloc\":\"qos_profile/d7.png\",\"link\":\"uploads/d7.png\"}]".getBytes("UTF-8"));
        serve("uploads/d7.png", png(Color.BLUE));
        start_queue_display();
        // the server names the officer serving at this display, then the portal turns QoS on
        server.push(QueueServer.item(null, "TX", "/qosid", "CD", "450", "FR", "D7", "RM", "G1", "TO", "S1"));
        server.send_udp(QueueServer.item(call("1234", "BILIK 2"), "TX", "/call", "CD", "450", "MD", "2"));
        assertTrue(board_shows("1234", "BILIK 2"));
        qos_mode("0");
        assertTrue("profile drawn", until(5000, new Cond() {
            public boolean ok() throws Exception {
                frames(1);
                return renderer.qosPluggin.qos_mode && renderer.sceneSprite.texture_list.get("rate1") != null
                        && renderer.sceneSprite.texture_list.get("qos_profile") != null
                        && renderer.sceneSprite.texture_list.get("yes_backgnd") != null;
            }
        }));
        assertTrue(server.http.contains("/actif/actif_functions.php?id=2600&userid=D7&ward_info=false&displayid=" + SignageApplication.get_userid()));
        assertTrue(new File(BravivexApplication.get_external_path(), "uploads/qos_profile/qos.png").exists());

        // the number has blinked once (350 ms): it is the one being served; the customer rates
        // it "best", then confirms
        AppHost.run(renderer, 500);
        touch("rate1");
        frames(1);
        touch("yes_backgnd");
        deliver();
        QueueServer.Request rating = got("/queuemgnt");
        assertEquals("/queuemgnt *5.0/5.0 1234", rating.msg.Text);
        assertEquals("S1", rating.msg.Room);
        assertEquals("D7", rating.msg.To);
        // the same number cannot be rated twice
        touch("rate2");
        frames(1);
        touch("yes_backgnd");
        deliver();
        Thread.sleep(300);
        assertNull(server.await("/queuemgnt *4", 0));
    }

    @Test
    public void ward_beds_shown_in_pages() throws Exception {
        StringBuilder beds = new StringBuilder("[");
        for (int i = 1; i <= 9; i++) {
            byte[] photo = png(Color.rgb(20 * i, 100, 100));
            serve("ward/b" + i + ".png", photo);
            beds.append("{\"doc_code\":\"B").append(i).append("\",\"fsize\":").append(photo.length)
                    .append(",\"fileloc\":\"/ward/b").append(i).append(".png\",\"patient\":\"Patient ").append(i)
                    .append("\",\"ward\":\"Ward 3 Bed ").append(i).append("\",\"doctor\":\"Dr Lim\",\"status\":\"admitted\"},");
        }
        // a bed whose picture lies outside the uploads folder: not fetched, the rest still shown
        beds.append("{\"doc_code\":\"X\",\"fsize\":10,\"fileloc\":\"/../escape.png\",\"patient\":\"X\"}]");
        serve("actif_functions/2601.json", beds.toString().getBytes("UTF-8"));
        start_queue_display();
        qos_mode("1");
        assertTrue("beds", until(5000, new Cond() {
            public boolean ok() {
                return renderer.wardBedInfo.get_bed_info_page_count() == 2 && renderer.ward_info;
            }
        }));
        assertTrue(server.http.contains("/actif/actif_functions.php?id=2601&displayid=" + SignageApplication.UserID));
        assertTrue(until(3000, new Cond() {
            public boolean ok() {
                return new File(BravivexApplication.get_external_path(), "uploads/ward/b9.png").exists();
            }
        }));
        assertTrue(!new File(BravivexApplication.get_external_path(), "escape.png").exists());
        assertTrue(!server.http.contains("/../escape.png"));
        // the board shows page 1, then pages on to page 2
        assertTrue(page_shown(0));
        assertTrue(page_shown(1));
    }

    /** Frames until the board shows the page (its page picture is on screen). */
    boolean page_shown(final int page) throws Exception {
        return until(8000, new Cond() {
            public boolean ok() {
                AppHost.run(renderer, 500);
                TextureObject seed = renderer.sceneSprite.texture_list.get("live_info_seed");
                return seed != null && seed.visible && renderer.wardBedInfo.page_index == page;
            }
        });
    }

    @Test
    public void relays_and_device_command() throws Exception {
        start_queue_display();
        push("id", "5000", "meta_value", "appt:A12 2024-05-01");
        push("id", "7000", "meta_value", "sms:STATUS");
        QueueServer.Request appt = got("/registerappt");
        assertEquals(4086, appt.port);
        assertEquals("appt:A12 2024-05-01", new String(appt.msg.ByteArray.toByteArray(), "UTF-8"));
        assertEquals("sms:STATUS", new String(got("/register_command").msg.ByteArray.toByteArray(), "UTF-8"));
        push("id", "4000", "meta_value", "+60123456789", "meta_data", "ROOM1");
        QueueServer.Request verify = got("/verifyphone");
        assertEquals(4086, verify.port);
        assertEquals("+60123456789", verify.msg.To);
        assertEquals("ROOM1", verify.msg.Room);

        // the server's /device_cmd is a command for the service (3027: the display's login id)
        server.push(QueueServer.item("{\"id\":3027,\"meta_value\":\"LOBBY2\",\"meta_key\":\"login_id\"}".getBytes("UTF-8"),
                "TX", "/device_cmd", "CD", "450"));
        assertTrue(until(3000, new Cond() {
            public boolean ok() {
                deliver();
                return "LOBBY2".equals(BravivexApplication.getHelper(app).get_meta_data("client", "userid"));
            }
        }));
        // a command that is not JSON is dropped; the link stays up
        server.push(QueueServer.item("not json".getBytes("UTF-8"), "TX", "/device_cmd", "CD", "450"));
        idle(300);
        assertTrue(SignageApplication.connected);
    }
}
