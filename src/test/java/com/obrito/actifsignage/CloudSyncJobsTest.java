package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.signagelib.OnceServiceCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.cloud.CloudServer;

/**
 * The jobs that sync from the signage cloud, run through the app as it starts (MainActivity, the
 * venue push, OnceService, SignageActivity and its renderer) against the cloud stand-in, which
 * answers from files this test writes into its data folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File data;
    private CloudServer cloud;
    private AppHost host;
    private Application app;
    private DatabaseHandler db;
    private OnceService service;

    abstract static class Cond {
        abstract boolean ok() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("cloud");
        cloud = CloudServer.start(data);
        host = new AppHost();
        app = host.app;
        db = BravivexApplication.getHelper(app);
        // the media framework knows the length of each voice clip the screen unpacks
        for (String lang : new String[]{"malay", "english"}) {
            ZipInputStream zip = new ZipInputStream(app.getResources().openRawResource(app.getResources().getIdentifier(lang, "raw", app.getPackageName())));
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                ShadowMediaMetadataRetriever.addMetadata(new File(BravivexApplication.get_external_path(), lang + "/" + e.getName()).getAbsolutePath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
            zip.close();
        }
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        cloud.stop();
        // what the app still has on the way to the cloud fails now, and ends in this test rather
        // than in the next one
        waitFor(new Cond() {
            boolean ok() {
                return !FileAsync.bloading && !cloudWork();
            }
        });
        AppState.reset();
    }

    // --- the portal's activation key and token ---

    /** The key request reaches the cloud, which refuses it; the display stays behind the gate */
    @Test
    public void activationIsRefusedAndTheOverlayStays() throws Exception {
        write("profile/shared.json", "{\"name\":\"Hall\",\"venue_activated\":\"1\"}");
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return db.get_meta_data("venue", "profile").contains("Hall");
            }
        });
        // the overlay asks again through the screen (message 7505) 20 s on, then each 30 s
        waitFor(new Cond() {
            boolean ok() {
                return count("function_id=20001") >= 2;
            }
        }, 1000);
        assertEquals("", db.get_meta_data("signage", "venue_activated"));
        assertFalse(screen().is_activate);
        assertFalse(screen().activation_received);
        TextureObject overlay = (TextureObject) screen().sceneSprite.texture_list.get("activation_back");
        assertNotNull(overlay);
        assertTrue(overlay.visible);
    }

    /** A new FCM token goes to the portal with the device id; "ok" only once the portal took it */
    @Test
    public void tokenIsRegistered() throws Exception {
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onNewToken("token-1");
        waitFor(new Cond() {
            boolean ok() {
                return db.get_meta_data("token", "update").equals("ok");
            }
        });
        assertEquals(1, count("function_id=20002&token=token-1&venueid=&deviceid=" + BravivexApplication.getDeviceID()));

        // a mistake: the portal is down; the token stays stored, not marked as sent
        cloud.stop();
        fcm.onNewToken("token-2");
        waitFor(new Cond() {
            boolean ok() {
                return logged("www.signage-portal.example/apps/sc_functions.php failed", 1);
            }
        });
        assertEquals("token-2", db.get_meta_data("token", "venueid"));
        assertEquals("", db.get_meta_data("token", "update"));
    }

    // --- the portal's pushes ---

    /**
     * On a new install: once the venue's first profile has restarted the screen with the
     * service, the portal's "sync now" (3020) reaches the cloud, and the settings it pushes reach
     * the service and the screen
     */
    @Test
    public void pushesReachTheCloudAndTheScreenOnANewInstall() throws Exception {
        write("profile/shared.json", "{\"name\":\"Hall\"}");
        host.startNew("shared");
        waitFor(new Cond() {
            boolean ok() {
                return count("function_id=161") > 0 && downloadsIdle();
            }
        });
        syncNow();
        // 3052: the board's voice muted; 3000: Imsak off, kept by the service too
        push("3052", "1");
        push("3000", "0");
        assertTrue(screen().queueDisplayPlugin.mute_voice);
        assertFalse(screen().ImsakEnabled);
        assertEquals("0", db.get_meta_data("venueid", "imsak_enable"));
    }

    // --- the venue profile ---

    /** The venue profile is stored, sets location, modes and queue server, and reaches the screen */
    @Test
    public void venueProfileIsSyncedAndApplied() throws Exception {
        write("profile/shared.json", "{\"name\":\"Masjid Hall\",\"country_code\":\"MY\",\"lat\":\"3.2\",\"lng\":\"101.5\",\"gmt\":\"8\","
                + "\"queue_svr_ip\":\"127.0.0.2\",\"login_id\":\"display7\",\"theme_color\":\"#336699\",\"mute_voice\":1}");
        startApp("{\"name\":\"cached\"}");
        assertEquals("cached", screen().venue_name);
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return screen().venue_name.equals("Masjid Hall");
            }
        });
        assertEquals(1, count("www.vendor.example/apps/sc_functions.php function_id=6&venueid=shared"));
        assertEquals("Masjid Hall", new JSONObject(db.get_meta_data("venue", "profile")).optString("name"));
        assertEquals("3.2", PreferenceManager.getDefaultSharedPreferences(app).getString("LAT", ""));
        assertEquals("101.5", PreferenceManager.getDefaultSharedPreferences(app).getString("LONG", ""));
        assertEquals("127.0.0.2", db.get_meta_data("client", "ipaddress"));
        assertEquals("display7", db.get_meta_data("client", "userid"));
        assertEquals(0x33 / 255f, screen().top_backgnd_color[0], 0.01f);
    }

    /** A mistake: the cloud has no profile for the venue; the display keeps the one it had */
    @Test
    public void missingProfileKeepsTheCachedOne() throws Exception {
        startApp("{\"name\":\"cached\",\"lat\":\"1.5\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return logged("www.vendor.example/apps/sc_functions.php status:404", 1);
            }
        });
        AppHost.run(screen(), 1000);
        assertEquals("{\"name\":\"cached\",\"lat\":\"1.5\"}", db.get_meta_data("venue", "profile"));
        assertEquals("cached", screen().venue_name);
        assertEquals(0, count("function_id=161"));
    }

    // --- events and their files ---

    /**
     * New and changed events are stored and their files downloaded; a mistake: a reply that
     * is not a list changes nothing
     */
    @Test
    public void eventsAreSyncedAndTheirFilesDownloaded() throws Exception {
        final long banner = png("banner1.png", Color.BLUE, 320);
        final byte[] clip = new byte[20000];
        write("files/media/clip1.mp4", new String(clip, "ISO-8859-1"));
        write("profile/shared.json", "{\"name\":\"Hall\"}");
        writeEvents(image("e1", "2024-01-01 10:00:00", "banner1.png", banner, "Opening"),
                video("e2", "2024-01-01 10:00:01", "clip1.mp4", clip.length, "video"));
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("banner1.png").length() == banner && uploaded("clip1.mp4").length() == clip.length;
            }
        });
        assertEquals("[e1 Opening, e2 video]", events());

        // the cloud answers with an error page: the stored events and the sync date stay
        write("events/shared.json", "<html>busy</html>");
        syncNow();
        waitFor(new Cond() {
            boolean ok() {
                return logged("cannot be converted to JSONArray", 1) && logged("sync_event: SERVICE_UPDATE:1", 2);
            }
        });
        assertEquals("[e1 Opening, e2 video]", events());
        assertEquals("2024-01-01 10:00:01", db.get_meta_data("sync_date", "shared"));

        // an event changes and a new one comes: the next round asks for and syncs only those
        final long banner2 = png("banner2.png", Color.RED, 320);
        writeEvents(image("e1", "2024-01-02 09:00:00", "banner1.png", banner, "Opening day"),
                video("e2", "2024-01-01 10:00:01", "clip1.mp4", clip.length, "video"),
                image("e3", "2024-01-02 09:00:01", "banner2.png", banner2, "Closing"));
        syncNow();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("banner2.png").length() == banner2;
            }
        });
        assertEquals("[e1 Opening day, e2 video, e3 Closing]", events());
        assertTrue(cloud.requests().toString(), count("function_id=161&venueid=shared&deviceid=" + BravivexApplication.getDeviceID() + "&sync_date=2024-01-01+10%3A00%3A01") >= 2);
        assertEquals(1, count("GET www.signage-server.example/media/clip1.mp4"));
    }

    /** A mistake: a file that comes cut short is not taken, the copy already there stays, and its event is not counted as synced */
    @Test
    public void cutShortDownloadIsNotCountedAsSynced() throws Exception {
        write("files/media/clip1.mp4", new String(new byte[10000], "ISO-8859-1"));
        write("profile/shared.json", "{\"name\":\"Hall\"}");
        writeEvents(video("e1", "2024-01-01 10:00:00", "clip1.mp4", 10000, "video"));
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("clip1.mp4").length() == 10000 && downloadsIdle();
            }
        });

        // the clip grows to 20000 bytes, but only the first 10000 come
        writeEvents(video("e1", "2024-01-02 09:00:00", "clip1.mp4", 20000, "video"));
        syncNow();
        waitFor(new Cond() {
            boolean ok() {
                return count("GET www.signage-server.example/media/clip1.mp4") == 2 && downloadsIdle();
            }
        });
        assertEquals(10000, uploaded("clip1.mp4").length());
        assertEquals("2024-01-01 10:00:00", db.get_meta_data("sync_date", "shared_venue"));
    }

    /** A download's progress reaches the screen's progress disc while it runs, and leaves it after */
    @Test
    public void downloadProgressIsShown() throws Exception {
        final byte[] clip = new byte[40960];
        write("files/media/clip1.mp4", new String(clip, "ISO-8859-1"));
        write("profile/shared.json", "{\"name\":\"Hall\"}");
        writeEvents(video("e1", "2024-01-01 10:00:00", "clip1.mp4", clip.length, "video"));
        // a slow link: the first 4 KB come, the rest waits
        cloud.hold();
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return progressText().equals("10%");
            }
        });
        assertTrue(((TextureObject) screen().sceneSprite.texture_list.get("progress_backgnd")).visible);
        assertTrue(screen().tm.getObject("progress_text").visible);

        cloud.release();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("clip1.mp4").length() == clip.length && progressText().equals("");
            }
        });
    }

    // --- plugin data ---

    /** The doctor-list plugin's records come from the cloud; a mistake: a reply that is not a list keeps them */
    @Test
    public void pluginDataIsSynced() throws Exception {
        write("profile/shared.json", "{\"name\":\"Hall\",\"doctor_listing\":1}");
        write("plugins/doctor_list.json", "[{\"id\":\"d1\",\"name\":\"Dr Aminah\",\"userid\":\"u1\",\"venueid\":\"shared\","
                + "\"active_status\":\"1\",\"availability\":\"1\",\"update_sync\":\"2024-01-01 10:00:00\"}]");
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return db.get_meta_data("sync_date", "shared_specialist").startsWith("2024");
            }
        });
        assertEquals("[d1 Dr Aminah]", specialists());
        assertTrue(cloud.requests().toString(), count("www.signage-host.example/apps/sc_functions.php function_id=167&keyid=doctor_list&venueid=shared") >= 1);

        // the screen asks for the doctor list again and the cloud answers with an error page
        write("plugins/doctor_list.json", "<html>busy</html>");
        final int before = count("function_id=167&keyid=doctor_list&venueid=shared");
        screen().contentPlugin.queryContent("test", 140, true);
        waitFor(new Cond() {
            boolean ok() {
                return count("function_id=167&keyid=doctor_list&venueid=shared") > before && logged("cannot be converted to JSONArray", 1);
            }
        });
        idle(100);
        assertEquals("[d1 Dr Aminah]", specialists());
        assertEquals("2024-01-01 10:00:00", db.get_meta_data("sync_date", "shared_specialist"));
    }

    // --- what the synced events show ---

    /**
     * The synced banners are shown one after the other (told apart by their picture's width);
     * a mistake: a banner whose file the cloud does not have is left out
     */
    @Test
    public void bannersAreShownInTurn() throws Exception {
        long b1 = png("banner1.png", Color.BLUE, 320);
        long b2 = png("banner2.png", Color.RED, 640);
        write("profile/shared.json", "{\"name\":\"Hall\"}");
        writeEvents(image("e1", "2024-01-01 10:00:00", "banner1.png", b1, "One"), image("e2", "2024-01-01 10:00:01", "banner2.png", b2, "Two"),
                image("e3", "2024-01-01 10:00:02", "banner3.png", 5000, "Three"));
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("banner2.png").exists() && downloadsIdle();
            }
        });
        // the screen asks for its banners again a minute later
        ask(126, new Cond() {
            boolean ok() {
                return screen().bannerPlugin.jbanner_array != null && screen().bannerPlugin.jbanner_array.length() == 2;
            }
        });
        final List<Integer> shown = new ArrayList<Integer>();
        waitFor(new Cond() {
            boolean ok() {
                TextureObject b = (TextureObject) screen().sceneSprite.texture_list.get("banner");
                if (b != null && b.visible && (shown.isEmpty() || shown.get(shown.size() - 1) != (int) b.s_ww))
                    shown.add((int) b.s_ww);
                return shown.size() >= 3;
            }
        }, 1000);
        assertTrue(shown.toString(), shown.contains(320) && shown.contains(640));
        assertFalse(uploaded("banner3.png").exists());
        assertTrue(count("GET www.signage-server.example/media/banner3.png") >= 1);
    }

    /**
     * The synced videos play, and the play of a local video is reported to the portal; a
     * foreground video event that comes later is what the screen plays then
     */
    @Test
    public void videosPlayAndAreReported() throws Exception {
        write("files/media/clip1.mp4", "cloud video bytes");
        write("profile/shared.json", "{\"name\":\"Hall\"}");
        writeEvents(video("e1", "2024-01-01 10:00:00", "local1.mp4", 18, "local_video"),
                video("e2", "2024-01-01 10:00:01", "clip1.mp4", 17, "video"));
        // the local video came from the queue server earlier
        write(uploaded("local1.mp4"), "local video bytes!");
        startApp("{\"name\":\"cached\"}");
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("clip1.mp4").exists() && downloadsIdle();
            }
        });
        ask(125, new Cond() {
            boolean ok() {
                return screen().videoPlugin.jvideo_array != null && screen().videoPlugin.jvideo_array.length() == 2;
            }
        });
        play("uploads/local1.mp4", "uploads/clip1.mp4");
        waitFor(new Cond() {
            boolean ok() {
                return count("function_id=20003&status=stop") == 1;
            }
        });
        assertEquals(1, count("www.signage-portal.example/apps/sc_functions.php function_id=20003&status=start&info="));
        assertEquals(2, count("&media=%2Flocal1.mp4&venueid=shared"));

        // a foreground event (backgnd 0) comes with its file
        write("files/media/fore1.mp4", "foreground video");
        writeEvents(video("e1", "2024-01-01 10:00:00", "local1.mp4", 18, "local_video"),
                video("e2", "2024-01-01 10:00:01", "clip1.mp4", 17, "video"),
                event("e3", "2024-01-01 10:00:02", "video", "fore1.mp4", 16, "video").put("backgnd", 0));
        syncNow();
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("fore1.mp4").exists() && downloadsIdle();
            }
        });
        ask(125, new Cond() {
            boolean ok() {
                return screen().videoPlugin.jvideo_array != null && screen().videoPlugin.jvideo_array.toString().contains("fore1.mp4");
            }
        });
        play("uploads/fore1.mp4");
    }

    /** The venue's scrolling text is drawn on screen line by line, and the text events reach the scroll */
    @Test
    public void scrollingTextIsShown() throws Exception {
        write("profile/shared.json", "{\"name\":\"Hall\",\"scroll_text\":\"Welcome to the hall\\nPrayer at one\\nFriday talk\"}");
        writeEvents(new JSONObject().put("count", 1).put("eventid", "t1").put("last_sync", "2024-01-01 10:00:00").put("venueid", "shared")
                .put("event_status", "ACTIVE").put("event_category", "permanent").put("start_date", "2024-01-01 00:00:00")
                .put("end_date", "2099-01-01 00:00:00").put("file_type", "text").put("event_name", "Notice").put("scroll_text", "Prayer at one"));
        startApp("{\"name\":\"cached\"}");
        assertFalse(screen().sceneSprite.texture_list.containsKey("line0"));
        firstRound();
        waitFor(new Cond() {
            boolean ok() {
                return events().equals("[t1 Notice]");
            }
        });
        // the screen asks for its videos again (and with them the text events) a minute later
        ask(125, new Cond() {
            boolean ok() {
                return screen().scrollPlugin.vert_scroll_array != null && screen().scrollPlugin.vert_scroll_array.length() > 0;
            }
        });
        // the scroll is drawn again when the screen's layout turns, 90 s at most
        waitFor(new Cond() {
            boolean ok() {
                return screen().sceneSprite.texture_list.containsKey("line0");
            }
        }, 1000);
        // one line texture for each line of the venue's text
        assertTrue(screen().sceneSprite.texture_list.containsKey("line2"));
        assertFalse(screen().sceneSprite.texture_list.containsKey("line3"));
        assertEquals("Prayer at one", screen().scrollPlugin.vert_scroll_array.getJSONObject(0).optString("scroll_text"));
    }

    // --- the app as it starts, and the host's part ---

    /** MainActivity, the portal's venue push, OnceService and the screen it opens; the display ran before with cachedProfile */
    private void startApp(String cachedProfile) throws Exception {
        db.save_meta_data("venue", "profile", cachedProfile);
        db.save_meta_data("shared", "first_time", "1");
        db.save_meta_data("current", "day", String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        host.startMain();
        push("7500", "a:1:{s:7:\"venueid\";s:6:\"shared\";}");
        service = host.deliverService();
        host.openSignage();
    }

    /** a push from the portal, as the FCM host delivers it, and the service start it makes */
    private void push(String id, String metaValue) throws Exception {
        Bundle push = new Bundle();
        push.putString("id", id);
        push.putString("meta_value", metaValue);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        idle(100);
        if (host.service != null) host.deliverService();
    }

    /**
     * The service's first round starts 10 s after it did, on the wall clock, which Robolectric
     * does not move for app code: its start stamp is moved back instead, and its own timer does
     * the rest.
     */
    private void firstRound() throws Exception {
        Field last = OnceServiceCore.class.getDeclaredField("mLastTime");
        last.setAccessible(true);
        last.setLong(service, last.getLong(service) - 11000);
    }

    /**
     * The portal's "sync now" push (3020). The service takes it on its next tick only when no
     * download or request is on; otherwise it drops it, and the portal pushes again.
     */
    private void syncNow() throws Exception {
        final int before = count("function_id=161");
        waitFor(new Cond() {
            long next = 0;

            boolean ok() throws Exception {
                if (count("function_id=161") > before) return true;
                if (System.currentTimeMillis() > next && downloadsIdle()) {
                    push("3020", "");
                    next = System.currentTimeMillis() + 2000;
                }
                return false;
            }
        });
    }

    /**
     * The screen asks the service for content (what) until cond holds: the service drops an ask
     * that comes while it is still answering another.
     */
    private void ask(final int what, final Cond cond) throws Exception {
        waitFor(new Cond() {
            int n = 0;

            boolean ok() throws Exception {
                if (cond.ok()) return true;
                if (n++ % 10 == 0) screen().contentPlugin.queryContent("test", what, true);
                return false;
            }
        });
    }

    /** plays each video the screen starts to its end, as the media framework does, until files have played */
    private void play(final String... files) throws Exception {
        final List<String> played = new ArrayList<String>();
        waitFor(new Cond() {
            boolean ok() {
                ShadowVideoView view = Shadows.shadowOf(screen().videoView);
                if (view.getCurrentVideoState() == ShadowVideoView.START && view.getVideoURIString() != null
                        && !played.contains(view.getVideoURIString())) {
                    played.add(view.getVideoURIString());
                    // the media framework's part: the file is ready, and later it has played to the end
                    view.getOnPreparedListener().onPrepared(new MediaPlayer());
                    view.getOnCompletionListener().onCompletion(new MediaPlayer());
                    screen().videoView.stopPlayback();
                }
                for (String f : files)
                    if (!played.toString().contains(f)) return false;
                return true;
            }
        });
    }

    /** the current screen's renderer, given its surface as the GL thread would */
    private GLMainSignage screen() {
        return host.screen();
    }

    private static void idle(long ms) {
        AppHost.idle(ms);
    }

    private void waitFor(Cond cond) throws Exception {
        waitFor(cond, 100);
    }

    /**
     * Draws frames, step ms apart on the looper's clock, until cond holds; the app's network
     * threads get a few ms of the wall clock between frames, 20 s at most.
     */
    private void waitFor(Cond cond, long step) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.ok()) {
            assertTrue("timed out; cloud saw " + cloud.requests(), System.currentTimeMillis() < end);
            if (host.signage != null) screen().onDrawFrame(null);
            idle(step);
            Thread.sleep(5);
        }
    }

    private boolean downloadsIdle() {
        return !FileAsync.bloading;
    }

    /** an app thread is still at a cloud request, a download or a query */
    private static boolean cloudWork() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement f : stack)
                if (f.getClassName().matches("com\\.bravivex\\.lib\\.(ChkServer|FileAsync|JSONfunctions).*|com\\.obrito\\.signagelib\\.OnceServiceCore\\$.*"))
                    return true;
        return false;
    }

    private int count(String part) {
        int n = 0;
        for (String r : cloud.requests()) if (r.contains(part)) n++;
        return n;
    }

    /** the app's log has part n times */
    private static boolean logged(String part, int n) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if ((item.tag + ": " + item.msg).contains(part) && --n == 0) return true;
        return false;
    }

    private File uploaded(String name) {
        return new File(BravivexApplication.get_external_path(), "uploads/" + name);
    }

    private String progressText() {
        TextObject text = screen().tm.getObject("progress_text");
        return text == null ? "-" : text.text;
    }

    /** "eventid event_name" of the stored events, by eventid */
    private String events() {
        return rows("select eventid, event_name from events order by eventid");
    }

    private String specialists() {
        return rows("select specialistid, name from specialist order by specialistid");
    }

    private String rows(String sql) {
        Cursor c = db.getReadableDB().rawQuery(sql, null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
        c.close();
        return rows.toString();
    }

    // --- the cloud's data folder ---

    private void write(String path, String text) throws Exception {
        write(new File(data, path), text);
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    /** a 16:9 picture width px wide in the cloud's media folder; its size */
    private long png(String name, int color, int width) throws Exception {
        return CloudScreenTest.picture(new File(data, "files/media/" + name), color, width, width * 9 / 16);
    }

    private void writeEvents(JSONObject... events) throws Exception {
        JSONArray all = new JSONArray();
        for (JSONObject e : events) all.put(e);
        write("events/shared.json", all.toString());
    }

    /** an event with its file on the cloud's media host; pictures are shown 1 s each */
    static JSONObject event(String id, String lastSync, String type, String file, long size, String name) throws Exception {
        String location = "a:4:{s:15:\"signage_display\";s:1:\"1\";s:8:\"filesize\";s:" + String.valueOf(size).length() + ":\"" + size
                + "\";s:8:\"filetime\";s:10:\"1700000000\";s:14:\"event_duration\";s:1:\"1\";}";
        return new JSONObject().put("count", 1).put("eventid", id).put("last_sync", lastSync).put("venueid", "shared")
                .put("event_status", "ACTIVE").put("event_category", "permanent").put("start_date", "2024-01-01 00:00:00")
                .put("end_date", "2099-01-01 00:00:00").put("file_type", type).put("event_name", name).put("fileloc", "/" + file)
                .put("file", "https://www.signage-server.example/media/" + file).put("event_location", location);
    }

    static JSONObject image(String id, String lastSync, String file, long size, String name) throws Exception {
        return event(id, lastSync, "image", file, size, name);
    }

    /** a video played in the content area (backgnd 1 is what the service lists) */
    private static JSONObject video(String id, String lastSync, String file, long size, String type) throws Exception {
        return event(id, lastSync, type, file, size, type).put("backgnd", 1);
    }
}
