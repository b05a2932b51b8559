package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.signagelib.DownloadQuran;
import com.obrito.signagelib.OnceServiceCore;
import com.obrito.signagelib.PlayQuran;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.cloud.CloudServer;
import stubs.queue.QueueServer;

/**
 * Quran recitation, the information boards (doctors, committee, boards the portal pushes) and
 * the square view's pages, run through the app as it starts (MainActivity, the venue push,
 * OnceService and the signage screen) with their data from the cloud stand-in and, where the app
 * asks the queue server, its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoBoardsTest extends CloudScreenTest {

    /**
     * Started only by the tests that need the queue server, so it stays null elsewhere and the
     * teardown skips it.
     */
    QueueServer queue;
    /**
     * Every DownloadQuran service that deliver built, each from its own intent; all are destroyed
     * after the test.
     */
    final List<ServiceController<DownloadQuran>> downloads = new ArrayList<ServiceController<DownloadQuran>>();
    /**
     * One PlayQuran service is built on the first intent for it, and every later intent goes to
     * that same instance.
     */
    ServiceController<PlayQuran> player;
    /** what the app's own threads threw (on a device, a crash of the app) */
    final List<Throwable> crashes = new ArrayList<Throwable>();
    /** the recitation clips the media framework was given, in order ("reciter entry") */
    final List<String> played = new ArrayList<String>();

    @Before
    public void mediaFramework() throws Exception {
        // Each clip PlayQuran unpacks holds "audio <entry name>", as zip wrote it. Matching the
        // data source against both reciters' cache files tells which reciter spoke.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // PlayQuran unpacks each clip to quran_<reciter>.mp3 in the cache folder
                for (String voice : new String[]{"alafasy", "en_sahih"}) {
                    File clip = new File(app.getCacheDir(), "quran_" + voice + ".mp3");
                    if (source.equals(DataSource.toDataSource(clip.getAbsolutePath()))) {
                        try {
                            // The file bytes "audio 001001.mp3" become "001001.mp3", so the entry
                            // recorded is "alafasy 001001.mp3".
                            played.add(voice + " " + new String(Files.readAllBytes(clip.toPath()), "UTF-8").substring("audio ".length()));
                        } catch (java.io.IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // Every data source reports a 400 ms clip with no preparation delay, so the 100 ms
                // steps in recite move through the verses within a few steps each.
                return new ShadowMediaPlayer.MediaInfo(400, 0);
            }
        });
        // App threads report what they throw here instead of ending the run. The list is locked
        // because several threads may throw at once, and recite asserts it is empty.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (crashes) {
                    crashes.add(e);
                }
            }
        });
        // the board queries' two-minute limit is kept in a static, as a new process starts with none
        last_query().setLong(null, 0);
    }

    @After
    public void stopPlayers() throws Exception {
        // The default handler is reset last, so a throw during teardown still lands in this test's
        // list and not in a later test's.
        if (player != null) player.destroy();
        for (ServiceController<DownloadQuran> d : downloads) d.destroy();
        if (queue != null) queue.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Before Asar the screen recites the sura it was set to: DownloadQuran fetches its text
     * and audio from the cloud, PlayQuran plays the verses in order with their translations, and
     * the screen shows each verse and its translation.
     */
    @Test
    public void quranIsDownloadedAndRecitedVerseByVerse() throws Exception {
        // Only this test gives translation audio. It has no 001000 entry, so the bismillah is
        // recited only by alafasy.
        zip("quran/audio/en_sahih/001.zip", "001001.mp3", "001002.mp3", "001003.mp3");
        List<String> shown = recite();
        // Each fetch happens exactly once: the sura list, both sizes, both downloads and the text.
        assertEquals(1, count("function_id=154&"));
        assertEquals(1, count("get_file_size.php reciter=alafasy&fileid=001.zip"));
        assertEquals(1, count("download_voice.php?reciter=alafasy&fileid=001.zip"));
        assertEquals(1, count("function_id=155&userid=&DatabaseID=1&suraID=1&TranslationID=200"));
        assertEquals(1, count("download_voice.php?reciter=en_sahih&fileid=001.zip"));
        // Database 1 holds the Arabic and 200 holds the translation, which is the
        // translation_language pushed in recite.
        assertEquals("[ayat 1, ayat 2, ayat 3]", verses(1));
        assertEquals("[verse 1, verse 2, verse 3]", verses(200));
        // the bismillah, then each verse and its translation, in order
        assertEquals("[alafasy 001000.mp3, alafasy 001001.mp3, en_sahih 001001.mp3, alafasy 001002.mp3, en_sahih 001002.mp3, "
                + "alafasy 001003.mp3, en_sahih 001003.mp3]", played.toString());
        // Verse 0 is the bismillah. It is shown as a verse and has no translation step.
        assertEquals("[0 verse, 1 verse, 1 translation, 2 verse, 2 translation, 3 verse, 3 translation]", shown.toString());
        assertTrue(screen().sceneSprite.texture_list.containsKey("quran_capture_1_1"));
        assertTrue(screen().sceneSprite.texture_list.containsKey("quran_translate"));
    }

    /** A mistake: the cloud has no translation audio; the verses are still recited in order */
    @Test
    public void quranWithoutTranslationAudioIsStillRecited() throws Exception {
        // With no en_sahih zip, its size is asked for once and no download follows.
        List<String> shown = recite();
        assertEquals(1, count("get_file_size.php reciter=en_sahih&fileid=001.zip"));
        assertEquals(0, count("download_voice.php?reciter=en_sahih"));
        assertEquals("[alafasy 001000.mp3, alafasy 001001.mp3, alafasy 001002.mp3, alafasy 001003.mp3]", played.toString());
        assertEquals("[0 verse, 1 verse, 2 verse, 3 verse]", shown.toString());
    }

    /**
     * Sura 1 (three verses here) in the cloud, recitation set by the portal for the coming Asar,
     * and the screen's own prayer simulation run until PlayQuran has read to the sura's end.
     * Returns what the screen showed: each verse, then its translation.
     */
    List<String> recite() throws Exception {
        // One sura with three verses, so the reading place reaches sura 2 after verse 3.
        write("quran/suras.json", new JSONArray().put(new JSONObject().put("SuraID", 1).put("count", 3).put("name", "Al-Fatihah")).toString());
        JSONArray text = new JSONArray();
        for (int v = 1; v <= 3; v++)
            text.put(new JSONObject().put("DatabaseID", 1).put("SuraID", 1).put("VerseID", v).put("AyahText", "ayat " + v)
                    .put("Translation", "verse " + v).put("Bismillah", "In the name of God"));
        // The file name pairs sura 1 with translation 200, the one the pushed setting selects.
        write("quran/text/1_200.json", text.toString());
        // 001000.mp3 is the bismillah, played before verse 1.
        zip("quran/audio/alafasy/001.zip", "001000.mp3", "001001.mp3", "001002.mp3", "001003.mp3");
        startApp("masjid", "{\"name\":\"Masjid\"}", true);
        started();
        // The first push turns on recitation and translation 200. The second marks today's Asar
        // for automatic recitation.
        push("id", "3085", "meta_key", "quran_setting", "meta_value", php("enable_play_quran", "1", "display_translation", "1", "translation_language", "200"));
        // Asar is slot 2 of the day
        push("id", "3085", "meta_key", "quran_setting", "meta_value", php("auto", "auto_" + screen().solatcalc.day_index + "_2_1"));

        // the screen's own prayer simulation: Asar 260 s away, inside the 20 minutes of recitation
        screen().solatcalc.simulate_time_type = 5;
        // The simulation starts only after both settings are in, so the coming Asar already
        // carries the recitation.
        screen().solatcalc.simulate_enabled = true;
        List<String> shown = new ArrayList<String>();
        // The loop gives up after 30 s on the wall clock.
        long end = System.currentTimeMillis() + 30000;
        // PlayQuran keeps the reading place: at the sura's end it is the next sura
        while (!db.get_meta_data("read_whole_chapter", "sura").equals("2")) {
            assertTrue("cloud saw " + cloud.requests(), System.currentTimeMillis() < end);
            // Each round is one frame, then ten 100 ms looper steps. Each step delivers the
            // services the app started, and the 10 ms sleep lets the download and player threads
            // move.
            frame();
            for (int k = 0; k < 10; k++) {
                idle(100);
                deliver();
                Thread.sleep(10);
                // The label is the current verse and whether its translation is the part on
                // screen.
                String now = screen().quranPlugin.verseID + (screen().quranPlugin.translation_only ? " translation" : " verse");
                // A state is recorded only while in Quran mode and only when it changed, so
                // repeated frames of one verse count once.
                if (screen().quranPlugin.play_quran_mode && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now))) shown.add(now);
            }
        }
        // the Quran screen's background (with the sura's name) was drawn without a crash
        assertEquals("[]", crashes.toString());
        return shown;
    }

    /**
     * The venue's doctor directory comes from the cloud with the doctors' photos and is shown
     * in pages; each doctor's availability is the live one the queue server reports (a mistake:
     * none reported for the second doctor, shown "NOT AVAILABLE").
     */
    @Test
    public void doctorDirectoryShowsLiveAvailability() throws Exception {
        png("dr1.png", Color.GREEN);
        png("dr2.png", Color.BLUE);
        // doctor_listing turns on the doctor board for this venue.
        write("profile/klinik.json", "{\"name\":\"Klinik\",\"doctor_listing\":1}");
        write("plugins/doctor_list.json", new JSONArray().put(doctor("d1", "u1", "Aminah", "dr1.png", "Cardiology"))
                .put(doctor("d2", "u2", "Badrul", "dr2.png", "Paediatrics")).toString());
        startQueueServer();
        startApp("klinik", "{\"name\":\"cached\"}", true);
        // the portal turns on the floating panels and the link to the queue server
        push("id", "3085", "meta_key", "option_setting", "meta_value", php("float_enabled", "1", "enable_local_login", "1"));
        // Service time moves 11 s on, so its first rounds run, the venue profile among them.
        serviceTimePasses(11000);
        // The keep-alive round is due 15 s after the last one on the wall clock. Moving its last
        // run back 15001 ms makes it due now, and that round opens the listen link.
        host.service.get().last_time_invoked -= 15001;
        waitFor(new Cond() {
            boolean ok() {
                // The wait also needs no file download in flight and the listen link open, or the
                // availability push below would have no link to go over.
                return uploaded("docprofile/dr2.png").length() > 0 && !FileAsync.bloading && queue.listen != null;
            }
        });
        // Availability is pushed for u1 only, so u2 has none reported.
        queue.push(QueueServer.item(null, "TX", "/extrainfo AVAILABLE", "CD", "450", "FR", "u1", "RM", "memo"));
        // The board query runs again now that the availability is in.
        boardsAskedAgain();
        waitFor(new Cond() {
            boolean ok() {
                return screen().specialistPlugin.sp_array != null;
            }
        });
        JSONArray docs = screen().specialistPlugin.doc_array;
        assertEquals("Dr Aminah Cardiology Room d1, Dr Badrul Paediatrics Room d2", docs.getJSONObject(0).optString("name") + " " + docs.getJSONObject(0).optString("subclinic")
                + " " + docs.getJSONObject(0).optString("room_label") + ", " + docs.getJSONObject(1).optString("name") + " " + docs.getJSONObject(1).optString("subclinic")
                + " " + docs.getJSONObject(1).optString("room_label"));
        JSONObject page = screen().specialistPlugin.sp_array.getJSONObject(0);
        // Both doctors fit on one page: docid1 u1, docid2 u2, two in total.
        assertEquals("u1 u2 2", page.optString("docid1") + " " + page.optString("docid2") + " " + page.optInt("total_doctor"));
        assertTrue(new File(page.optString("file")).length() > 0);
        // the panel comes up after its four minutes and shows each doctor's status
        for (int i = 0; i < 300 && text("specialist_available_2") == null; i++) {
            frame();
            idle(1000);
        }
        assertEquals("AVAILABLE", text("specialist_available_1"));
        assertEquals("NOT AVAILABLE", text("specialist_available_2"));
    }

    /**
     * On a new install: the venue pauses for prayer times, so after its clock pages the
     * screen turns to the square view, whose vertical pages show the venue's text event and then
     * the hadith of the day, both from the cloud.
     */
    @Test
    public void squareViewPagesShowTextEventAndHadith() throws Exception {
        write("profile/masjid.json", "{\"name\":\"Masjid\",\"solat_time_pause\":1}");
        // The text event is permanent and runs from 2024 to 2099, so it is active on any test day.
        write("events/masjid.json", new JSONArray().put(new JSONObject().put("count", 1).put("eventid", "t1").put("last_sync", "2024-01-01 10:00:00")
                .put("venueid", "masjid").put("event_status", "ACTIVE").put("event_category", "permanent").put("start_date", "2024-01-01 00:00:00")
                .put("end_date", "2099-01-01 00:00:00").put("file_type", "text").put("event_name", "Notice").put("scroll_text", "Kuliah Maghrib malam ini"))
                .toString());
        hadith("Senyum itu sedekah");
        // startNew is a new install, so no earlier data is cached.
        host.startNew("masjid");
        assertEquals(2, squarePages(2).size());
        // The order comes from the scroll plugin's log, which is the order the pages were made.
        assertEquals("[Kuliah Maghrib malam ini, Senyum itu sedekah]", pageTexts().toString());
        frame();
        assertTrue(screen().square_mode && screen().sceneSprite.texture_list.get("page0").visible);
    }

    /**
     * On a new install, at a venue without a doctor list that shows two posters and pauses for
     * prayer times: the committee list with its duty roster comes from the cloud, the members'
     * photos from the queue server; the screen gets today's imam and bilal, then every member two
     * to a page (a mistake: a member not on duty is on no roster); after a playlist the square
     * view shows the hadith and the committee on duty, who leads the next prayer, with his photo;
     * it ends, and a committee page comes on screen.
     */
    @Test
    public void committeeAndDutyRosterAreShownWithoutADoctorList() throws Exception {
        startQueueServer();
        // With DAY_OF_MONTH duties set to today's day, the imam and the bilal are both on duty
        // today.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // The imam's photo is pure green, which greenPixels later finds on the square page.
        picture(new File(queue.data, "actif/committee_list/imam.png"), Color.GREEN, 200, 200);
        picture(new File(queue.data, "actif/committee_list/bilal.png"), Color.BLUE, 200, 200);
        picture(new File(queue.data, "actif/committee_list/chair.png"), Color.RED, 200, 200);
        // the imam leads every prayer of the week
        List<String> imam = new ArrayList<String>(Arrays.asList("duty_enable", "1", "category", "IMAM", "duty_type", "DAY_OF_MONTH", "duty_option", today));
        for (String day : new String[]{"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"})
            for (String prayer : new String[]{"subuh", "zohor", "asar", "maghrib", "isyak"}) {
                // php takes flat key/value pairs: 7 days × 5 prayers gives 35 "DAY_prayer", "1"
                // pairs.
                imam.add(day + "_" + prayer);
                imam.add("1");
            }
        write("plugins/committee_list.json", new JSONArray()
                .put(member("1", "Ustaz Ali", "/imam.png", php(imam.toArray())))
                .put(member("2", "Encik Abu", "/bilal.png", php("duty_enable", "1", "category", "BILAL", "duty_type", "DAY_OF_MONTH", "duty_option", today)))
                .put(member("3", "Haji Osman", "/chair.png", php("duty_enable", "0"))).toString());
        write("profile/masjid.json", "{\"name\":\"Masjid\",\"solat_time_pause\":1}");
        write("events/masjid.json", new JSONArray().put(poster("p1", Color.YELLOW)).put(poster("p2", Color.CYAN)).toString());
        hadith("Senyum itu sedekah");
        host.startNew("masjid");
        push("id", "3085", "meta_key", "committee_display", "meta_value", php("enable_committee_display", "1", "committe_display_max_time", "5", "committee_delay_counter_max", 0));
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("committee_list/imam.png").length() > 0 && uploaded("committee_list/chair.png").length() > 0 && !FileAsync.bloading;
            }
        });
        // The list may be asked for more than once, so only "at least one" is checked.
        assertTrue(count("function_id=2000&keyid=committee_list&venueid=masjid") > 0);
        // the square view's pages: the hadith, then the committee on duty; then, after the square
        // view, a committee page
        waitForRounds(new Cond() {
            boolean ok() {
                return screen().square_mode;
            }
        });
        // The square pages are captured now, before the layout moves on and they are replaced.
        List<Bitmap> square = squarePages(2);
        waitForRounds(new Cond() {
            boolean ok() {
                TextureObject page = screen().sceneSprite.texture_list.get("specialist1");
                return !screen().square_mode && page != null && page.visible && "committee_list".equals(screen().plugginid);
            }
        });
        JSONArray pages = screen().specialistPlugin.sp_array;
        List<String> people = new ArrayList<String>();
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            // js1 and js2 each hold a member's record as a JSON string. A page with one member has
            // no js2.
            people.add(name(page.optString("js1")) + (page.has("js2") ? " & " + name(page.optString("js2")) : ""));
            assertTrue(new File(page.optString("file")).length() > 0);
        }
        // First come today's imam and bilal, one page each. Then come all three members two to a
        // page: 3 members give pages of 2 and 1.
        assertEquals("[Ustaz Ali, Encik Abu, Ustaz Ali & Encik Abu, Haji Osman]", people.toString());
        // the hadith, then the committee on duty (505 px wide) with the imam's photo
        assertEquals("Senyum itu sedekah", pageTexts().get(0));
        // 505 px is the width of the committee-on-duty page.
        assertEquals(505, square.get(1).getWidth());
        // The 200×200 photo has 40000 green pixels. More than 10000 of exact Color.GREEN means the
        // photo is drawn and not just a sliver of it.
        assertTrue(greenPixels(square.get(1)) > 10000);
    }

    /**
     * On a new install: the portal pushes a board's definition; the board syncs from the
     * queue server, as its sync link says, and is shown; when the queue server resets the
     * displays, the screen restarts with its service, and the board is shown again.
     */
    @Test
    public void pushedBoardIsShownAndKeptAfterARestart() throws Exception {
        startQueueServer();
        write(new File(queue.data, "actif_functions/4000/prices.json"), new JSONArray().put(new JSONObject().put("id", "1").put("item", "Beras").put("price", "2.60"))
                .put(new JSONObject().put("id", "2").put("item", "Gula").put("price", "2.85")).toString());
        write("profile/pasar.json", "{\"name\":\"Pasar\"}");
        host.startNew("pasar");
        // the portal turns on the link to the queue server and pushes the board
        push("id", "3085", "meta_key", "option_setting", "meta_value", php("enable_local_login", "1"));
        push("id", "3085", "meta_key", "pluggin_setting", "meta_value", php("keyid", "prices", "enable", "1", "parentkey", "", "cmdid", "12",
                "syncid", "id", "title", "Harga", "side_caption", "", "draw_style", "2", "file_field", "", "line1_field", "item", "line1_label", "",
                "line2_field", "price", "line2_label", "", "line3_field", "", "line3_label", "", "status_field", "", "status_value", "",
                "enlarge_scale", "1", "limit_count", "8", "duration", "5"));
        boardsShown();
        assertEquals("prices", screen().plugginid);
        assertTrue(new File(screen().specialistPlugin.sp_array.getJSONObject(0).optString("file")).length() > 0);
        // The request carries cmdid 12 as subid and the board's keyid.
        assertTrue(queue.http.toString(), queue.http.toString().contains("/actif/actif_functions.php?id=4000&subid=12&keyid=prices&venueid=pasar"));

        // the queue server resets the displays over the listen link (which the service's
        // keep-alive round, 15 s on the wall clock, opens; again should the link have been made
        // anew meanwhile): the screen restarts itself with its service
        final GLMainSignage before = screen();
        final OnceService service = host.service.get();
        // Makes the 15 s keep-alive round due now, so the listen link opens.
        service.last_time_invoked -= 15001;
        waitFor(new Cond() {
            long next = 0;

            boolean ok() {
                // /resetall is sent again every 5 s at most while the old screen is still up, in
                // case the link it went over was replaced.
                if (screen() == before && queue.listen != null && System.currentTimeMillis() > next) {
                    try {
                        queue.push(QueueServer.item(null, "TX", "/resetall", "CD", "450"));
                    } catch (java.io.IOException e) {
                        // the link closed: the next one
                    }
                    next = System.currentTimeMillis() + 5000;
                }
                // Done only when a new screen runs with a new, bound service and has started its
                // prayer plugin.
                return screen() != before && host.service != null && host.service.get() != service && screen().mService != null
                        && screen().activeSolatPlugin.active_solat_started;
            }
        });
        boardsShown();
        assertEquals("prices", screen().plugginid);
    }

    /** the screen asks for its boards until it has one; the boards take turns, one per query */
    void boardsShown() throws Exception {
        // At most five queries, each followed by ten 100 ms steps. The loop stops as soon as a
        // board is drawn, because the boards take turns and this one may not be first.
        for (int i = 0; i < 5 && screen().specialistPlugin.sp_array == null; i++) {
            boardsAskedAgain();
            for (int k = 0; k < 10; k++) {
                frame();
                idle(100);
                deliver();
                Thread.sleep(20);
            }
        }
    }

    /**
     * waitFor, the service's half-hourly round coming whenever the screen has played out its
     * list. The screen picks its layout at random at the end of each list, so this waits through
     * many lists: frames 500 ms apart on the looper's clock, 120 s at most.
     */
    void waitForRounds(final Cond cond) throws Exception {
        waitFor(new Cond() {
            boolean ok() throws Exception {
                // The 30-minute round is pushed only when the screen is showing content and its
                // list is empty, so a list in progress is not cut short.
                if (screen().display_content && screen().play_list.isEmpty()) serviceTimePasses(30 * 60000 + 1);
                return cond.ok();
            }
        }, 500, 120000);
    }

    /** the hadith of the day in the cloud (the app fetches it after its first event sync) */
    void hadith(String text) throws Exception {
        write("hadith/MY.json", new JSONArray().put(new JSONObject().put("id", "77")
                .put("mutiara", java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8")))).toString());
    }

    /**
     * Frames until the square view has drawn n vertical pages; returns each page's picture as the
     * renderer is handed it ("seed_page"), in order.
     */
    List<Bitmap> squarePages(final int n) throws Exception {
        final List<Bitmap> pages = new ArrayList<Bitmap>();
        waitFor(new Cond() {
            boolean ok() {
                // A copy of the list is scanned, so the renderer changing it during the scan does
                // no harm. contains keeps one bitmap from being counted twice.
                for (BitmapTexture t : new ArrayList<BitmapTexture>(screen().bitmap_list))
                    if (t.ServiceID.equals("seed_page") && !pages.contains(t.bmp)) pages.add(t.bmp);
                return pages.size() >= n;
            }
        });
        return pages;
    }

    /** the texts of the square view's text pages so far, in order, as the scroll plugin logs them */
    static List<String> pageTexts() {
        List<String> texts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("scrollPlugin"))
            if (item.msg.startsWith("gen_scroll: 6.3:")) texts.add(item.msg.substring("gen_scroll: 6.3:".length()));
        return texts;
    }

    /** the pixels of a picture in pure green (the imam's photo) */
    static int greenPixels(Bitmap bmp) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (bmp.getPixel(x, y) == Color.GREEN) n++;
        return n;
    }

    static String name(String member) throws Exception {
        return new JSONObject(member).optString("committee_name");
    }


    /** a poster of one colour in the cloud's media folder, as the venue's event (shown 1 s) */
    JSONObject poster(String id, int color) throws Exception {
        long size = picture(new File(data, "files/media/" + id + ".png"), color, 640, 360);
        // last_sync takes its last digit from the id: "p1" gives "2024-01-01 10:00:01".
        return CloudSyncJobsTest.image(id, "2024-01-01 10:00:0" + id.substring(1), id + ".png", size, id).put("venueid", "masjid");
    }

    static JSONObject member(String id, String name, String photo, String details) throws Exception {
        // last_sync ends with the id, so "1" gives "10:00:01". Only single-digit ids give a valid
        // time.
        return new JSONObject().put("id", id).put("committee_name", name).put("filename", photo).put("details", details).put("venueid", "masjid")
                .put("last_sync", "2024-01-01 10:00:0" + id);
    }

    /** a doctor record as the cloud keeps it: the record and its details in one object */
    static JSONObject doctor(String id, String userid, String name, String photo, String clinic) throws Exception {
        // update_sync takes the digit after the id's first letter: "d1" gives "10:00:01".
        return new JSONObject().put("docprofile", photo).put("subclinic", clinic).put("title", "Dr").put("expertise", clinic + " specialist")
                .put("room_label", "Room " + id).put("profile_url", "https://www.signage-server.example/media/" + photo)
                .put("id", id).put("userid", userid).put("name", name).put("venueid", "klinik").put("user_type", "doctor")
                .put("active_status", "ACTIVE").put("availability", "AVAILABLE").put("update_sync", "2024-01-01 10:00:0" + id.substring(1));
    }

    /** delivers what the app started: the service's commands, the downloader and the player */
    @Override
    void deliver() {
        // The service's own commands go first, then the other services the app started.
        host.deliverService();
        for (Intent started : host.others) {
            String name = started.getComponent().getClassName();
            if (name.equals(DownloadQuran.class.getName())) {
                // Each DownloadQuran intent gets a service of its own, started with start id 1.
                downloads.add(Robolectric.buildService(DownloadQuran.class, started).create().startCommand(0, 1));
            } else if (name.equals(PlayQuran.class.getName())) {
                if (player == null) player = Robolectric.buildService(PlayQuran.class, started).create();
                player.get().onStartCommand(started, 0, 1);
            }
        }
        // The intents are cleared once handled, so the next call does not deliver them again.
        host.others.clear();
    }

    /** two minutes later (the service's wall-clock limit for board queries) the screen asks for its boards again */
    void boardsAskedAgain() throws Exception {
        // Moves the last query 121 s back, one second past the two-minute limit, so the next query
        // is not refused.
        last_query().setLong(null, last_query().getLong(null) - 121000);
        screen().contentPlugin.queryContent("test", 136, true);
    }

    static Field last_query() throws Exception {
        // A private static field: reflection reaches it, and a null receiver reads or writes it.
        Field f = OnceServiceCore.class.getDeclaredField("last_query_specialist");
        f.setAccessible(true);
        return f;
    }

    void startQueueServer() throws Exception {
        // Each test gets a new folder for the queue server's files.
        queue = new QueueServer(tmp.newFolder("queue"));
        queue.start();
    }

    // --- the app as it starts, and the host's part ---

    /** the sura 1 verses stored for a database id (1 Arabic, 200 the translation) */
    String verses(int dbid) {
        Cursor c = BravivexApplication.getQuranDB(app).getReadableDB()
                .rawQuery("select AyahText from quran where DatabaseID=? and SuraID=1 and VerseID>0 order by VerseID", new String[]{String.valueOf(dbid)});
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) rows.add(c.getString(0));
        c.close();
        return rows.toString();
    }

    // --- the cloud's data folder ---

    /** a picture in the cloud's media folder */
    void png(String name, int color) throws Exception {
        picture(new File(data, "files/media/" + name), color, 200, 200);
    }

    /** a zip in the cloud's data folder with one small entry per name */
    void zip(String path, String... entries) throws Exception {
        File f = new File(data, path);
        // Parent folders are made, since nested cloud paths such as quran/audio/<reciter> may not
        // exist yet.
        f.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (String e : entries) {
            out.putNextEntry(new ZipEntry(e));
            // Each entry holds "audio <entry name>", which the media provider reads back to tell
            // the clips apart.
            out.write(("audio " + e).getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
    }

}
