package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.icu.util.IslamicCalendar;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.cloud.CloudServer;

/**
 * Prayer times, the hadith and Hijri calendar, per-prayer wallpapers, themes and the important-date
 * countdown, run through the app as it starts (MainActivity, the venue push, OnceService and the
 * signage screen) with their data from the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoJobsTest extends CloudScreenTest {

    /**
     * A fixed UTC+8 with no daylight saving, so the venue's days and times do not depend on the
     * machine's zone.
     */
    static final TimeZone VENUE_TZ = new SimpleTimeZone(8 * 3600000, "venue");
    /**
     * NAMES and BOARD run in the same order: index i is the same prayer in both and in the times
     * arrays.
     */
    static final String[] NAMES = {"Imsak", "Subuh", "Syuruk", "Dhuha", "Zohor", "Asar", "Maghrib", "Isyak"};
    static final String[] BOARD = {"imsak_value", "fajr_value", "syuruk_value", "dhuha_value", "zohor_value", "asar_value", "maghrib_value", "isyak_value"};

    /** what the media framework was asked to load, in order (on this screen only the prayer chime) */
    final List<String> media = new ArrayList<String>();

    @Before
    public void mediaFramework() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The list is locked because the app's threads add to it while the test thread
                // reads its size.
                synchronized (media) {
                    media.add(source.toString());
                }
                // Every data source reports a 400 ms clip with no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(400, 0);
            }
        });
    }

    /** The venue's place from its profile gives the day's times, the next prayer and its countdown */
    @Test
    public void prayerTimesAreCalculatedForTheVenuesPlace() throws Exception {
        write("profile/masjid.json", "{\"name\":\"Masjid Kota\",\"country_code\":\"MY\",\"lat\":\"5.98\",\"lng\":\"116.07\",\"gmt\":\"8\"}");
        // a venue seen for the first time: its first profile restarts the screen, which then
        // calculates for the place the profile gave
        startApp("masjid", "{\"name\":\"cached\"}", false);
        // The first screen is kept to tell when the profile has made the screen again.
        final GLMainSignage first = screen();
        serviceTimePasses(11000);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the looper runs, with no frames, until the profile's latitude is stored.
        waitIdle(new Cond() {
            boolean ok() {
                return prefs.getString("LAT", "").equals("5.98");
            }
        });
        waitFor(new Cond() {
            boolean ok() {
                return screen() != first;
            }
        });
        started();

        long[][] days = new long[2][];
        // Times are taken for today and tomorrow, because after today's Isyak the countdown names
        // tomorrow's Imsak. The angles are 18° for Fajr and 17° for Isha.
        for (int d = 0; d < 2; d++) days[d] = calculated(5.98, 116.07, 18, 17, d);
        assertBoard(days);
    }


    /** A zone's official table downloaded from the cloud is what the board shows */
    @Test
    public void prayerTimesComeFromTheZoneTable() throws Exception {
        // Seven columns with no Dhuha. The board shows Dhuha 28 minutes after Syuruk.
        String[] table = {"04:40", "04:50", "06:05", "12:00", "15:20", "17:55", "19:05"};
        JSONArray rows = new JSONArray();
        // Rows run from yesterday to 30 days ahead in the venue's zone, so today's and tomorrow's
        // rows are there whatever the machine's date.
        for (int d = -1; d <= 30; d++) {
            Calendar day = Calendar.getInstance(VENUE_TZ);
            day.add(Calendar.DATE, d);
            rows.put(new JSONObject().put("solat_date", String.format(Locale.US, "%1$tY-%1$tm-%1$td", day)).put("imsak", table[0]).put("subuh", table[1])
                    .put("syuruk", table[2]).put("zohor", table[3]).put("asar", table[4]).put("maghrib", table[5]).put("isyak", table[6]));
        }
        write("solat/SBH07.json", rows.toString());
        write("profile/surau.json", "{\"name\":\"Surau\",\"solat_time\":1,\"solat_zone\":\"SBH07\"}");
        startApp("surau", "{\"name\":\"cached\"}", true);
        serviceTimePasses(11000);
        waitFor(new Cond() {
            boolean ok() {
                // The board shows h:mm with no leading zero: 04:50 shows as "4:50".
                return "4:50".equals(text("fajr_value"));
            }
        });
        started();

        long[][] days = new long[2][];
        for (int d = 0; d < 2; d++) days[d] = zone(table, d);
        assertBoard(days);
        // The zone table is fetched exactly once.
        assertEquals(1, count("function_id=83&zone=SBH07"));
        assertEquals("SBH07", screen().solatcalc.solatzone);
    }

    /** A mistake: the cloud has no table for the zone; the board keeps to calculated times */
    @Test
    public void zoneWithoutATableFallsBackToCalculation() throws Exception {
        write("profile/surau.json", "{\"name\":\"Surau\",\"solat_time\":1,\"solat_zone\":\"XYZ99\"}");
        startApp("surau", "{\"name\":\"cached\"}", true);
        serviceTimePasses(11000);
        waitFor(new Cond() {
            boolean ok() {
                // Both the zone table and the calculation's request have to have been made once
                // before the board is checked.
                return count("function_id=83&zone=XYZ99") == 1 && count("function_id=161") == 1;
            }
        });
        started();

        // no place in the profile: the engine's own (3.1597, 101.7), and the 20/18 angles
        long[][] days = new long[2][];
        for (int d = 0; d < 2; d++) days[d] = calculated(3.1597, 101.7, 20, 18, d);
        assertBoard(days);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("jakimtime", false));
    }

    /**
     * On a new install's first day: the venue's zone table puts Asar at this minute
     * (the venue's time zone is chosen so that it is mid-afternoon there), and the cloud gives
     * Asar's wallpapers and iqamah video, then its intervals; the screen, not made again, shows
     * the azan with its wallpaper and chime. Then an Asar as the screen's prayer simulation runs it: countdown, azan (chime),
     * iqamah countdown, solat (chime), each phase with its own picture.
     */
    @Test
    public void azanIqamahAndSolatShowTheirWallpapersAndChime() throws Exception {
        long azan = png("asar_azan.png", Color.GREEN), iqamah = png("asar_iqamah.png", Color.BLUE), solat = png("asar_solat.png", Color.RED);
        write("files/media/asar_iqamah.mp4", "iqamah video bytes");
        // Picks the venue's offset so that it is 15:00 there. With UTC hour 9: (15 − 9 + 36) % 24
        // − 12 = 6, and 9 + 6 = 15. The +36 keeps the dividend positive, and the result lies in
        // −12..11.
        int gmt = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        TimeZone venue = new SimpleTimeZone(gmt * 3600000, "venue");
        JSONArray rows = new JSONArray();
        for (int d = -1; d <= 1; d++) {
            Calendar day = Calendar.getInstance(venue);
            day.add(Calendar.DATE, d);
            // Asar is set to the current hour and minute of the venue's day, so the azan falls
            // now.
            rows.put(new JSONObject().put("solat_date", String.format(Locale.US, "%1$tY-%1$tm-%1$td", day)).put("imsak", "05:00").put("subuh", "05:10")
                    .put("syuruk", "06:30").put("zohor", "13:00").put("asar", String.format(Locale.US, "%1$tH:%1$tM", day)).put("maghrib", "19:00").put("isyak", "20:15"));
        }
        write("solat/TST01.json", rows.toString());
        write("profile/masjid.json", "{\"name\":\"Masjid\",\"solat_time_pause\":1,\"solat_time\":1,\"solat_zone\":\"TST01\",\"country_code\":\"MY\",\"gmt\":\"" + gmt + "\"}");
        // the venue's intervals are not set yet when the display is installed
        JSONObject asar = new JSONObject().put("prior_azan_int", 0).put("iqamah_int", 0).put("solat_int", 0);
        wallpaper(asar, "Asar_during_azan", "asar_azan.png", azan);
        wallpaper(asar, "Asar_iqamah", "asar_iqamah.png", iqamah);
        wallpaper(asar, "Asar_solat", "asar_solat.png", solat);
        // The filesize of 18 is the byte length of "iqamah video bytes" written above.
        asar.put("Asar_iqamah_video", new JSONObject().put("fileloc", "/asar_iqamah.mp4").put("file", "https://www.signage-server.example/media/asar_iqamah.mp4")
                .put("filesize", "18").put("filetime", "1700000000").put("vidwidth", 1920).put("vidheight", 1080)
                .put("width", 1920).put("height", 1080).put("xx", 0).put("yy", 0).put("ww", 1920).put("hh", 1080));
        write("solat_param/masjid/Asar.json", asar.toString());
        write("solat_param/masjid/Subuh.json", asar.toString());
        host.startNew("masjid");
        waitFor(new Cond() {
            boolean ok() {
                return uploaded("asar_solat.png").length() > 0 && uploaded("asar_iqamah.mp4").length() == 18 && !com.bravivex.lib.FileAsync.bloading;
            }
        });
        assertEquals("/asar_azan.png", db.get_meta_data("solat_file", "Asar_during_azan"));
        // the portal sets them; the service's half-hourly round brings them to the running screen,
        // which shows the azan (the first three minutes after Asar) with its wallpaper and chime
        asar.put("prior_azan_int", 600).put("iqamah_int", 1200).put("solat_int", 300);
        write("solat_param/masjid/Asar.json", asar.toString());
        write("solat_param/masjid/Subuh.json", asar.toString());
        // Not forced yet: the intervals were all 0 until now.
        assertFalse(screen().forced_solat);
        GLMainSignage before = screen();
        serviceTimePasses(30 * 60000 + 1);
        waitFor(new Cond() {
            boolean ok() {
                // Phase 2 is the azan. It is reached with its wallpaper as the last background and
                // at least one chime loaded.
                return screen().get_img == 2 && "/asar_azan.png".equals(db.get_meta_data("backgnd", "last_file")) && media.size() > 0;
            }
        });
        // The round brought the new intervals to the running screen without making it again.
        assertTrue(screen().forced_solat && screen() == before);

        // the screen's own prayer simulation: Asar 70 s away, a 30 s azan, iqamah at 90 s, solat until 150 s
        int chimes = media.size();
        screen().solatcalc.simulate_time_type = 5;
        screen().solatcalc.simulate_enabled = true;
        List<Integer> phases = new ArrayList<Integer>();
        String[] seen = new String[5];
        int[] left = new int[5];
        // The loop goes on while the simulation has not reached phase 5, or while fewer than four
        // phases are seen. The assertion ends it at 240 steps.
        for (int i = 0; i < 240 && screen().get_img != 5 || phases.size() < 4; i++) {
            assertTrue("phases " + phases, i < 240);
            frame();
            idle(1000);
            // the wallpaper's decoding runs on its own thread
            Thread.sleep(5);
            int phase = screen().get_img;
            // A phase counts the first time it appears, and only once phase 1 has been seen. This
            // keeps the azan already on screen from the real Asar out of the list.
            if (phase >= 1 && phase <= 4 && !phases.contains(phase) && (phase == 1 || phases.contains(1))) {
                phases.add(phase);
                seen[phase] = text("cdown_label") + " " + db.get_meta_data("backgnd", "last_file") + " chimes:" + (media.size() - chimes);
                left[phase] = seconds(text("cdown_number"));
                if (phase == 3) {
                    assertTrue(Shadows.shadowOf(screen().backvideoView).getVideoURIString().endsWith("uploads/asar_iqamah.mp4"));
                    assertEquals(ShadowVideoView.START, Shadows.shadowOf(screen().backvideoView).getCurrentVideoState());
                }
            }
        }
        // 1 the last minute before the azan, 2 azan (counting up), 3 iqamah countdown (90 s from
        // the azan), 4 solat countdown (60 s)
        assertEquals("[1, 2, 3, 4]", phases.toString());
        assertTrue(seen[1], seen[1].startsWith("ASAR ") && seen[1].endsWith(" chimes:0"));
        assertEquals("ASAR /asar_azan.png chimes:1", seen[2]);
        assertEquals("ASAR /asar_iqamah.png chimes:1", seen[3]);
        assertEquals("ASAR /asar_solat.png chimes:2", seen[4]);
        // Phase 1 is the last minute before the azan, so 50–60 s are left. The azan counts up, so
        // under 5 s have passed.
        assertTrue(left[1] > 50 && left[1] <= 60);
        assertTrue(left[2] < 5);
        assertTrue(left[3] > 50 && left[3] <= 60);
        assertTrue(left[4] > 50 && left[4] <= 60);
        // The simulation switches itself off when its solat ends.
        assertFalse(screen().solatcalc.simulate_enabled);
    }


    /** The clock and count-down themes pushed by the portal are downloaded and drawn */
    @Test
    public void clockAndCountDownThemesAreApplied() throws Exception {
        // The returned sizes are sent as each theme's filesize.
        long clock = png("clock1.png", Color.YELLOW), cdown = png("cdown1.png", Color.CYAN);
        startApp("masjid", "{\"name\":\"Masjid\"}", true);
        started();
        assertFalse(screen().isClock_theme_enabled());
        push("id", "102", "meta_key", "clock", "meta_value", php("id_cmd", 103, "attach_id", "31", "enable", "1", "fileloc", "/clock1.png",
                "link", "https://www.signage-server.example/media/clock1.png", "filesize", String.valueOf(clock), "filetime", "1700000000"));
        waitFor(new Cond() {
            boolean ok() {
                return screen().isClock_theme_enabled();
            }
        });
        assertEquals(clock, new File(BravivexApplication.get_external_path(), "backgnd_theme/clock1.png").length());

        // a mistake: a theme pushed switched off is kept but not drawn
        push("id", "102", "meta_key", "count_down", "meta_value", php("id_cmd", 104, "attach_id", "32", "enable", "0", "fileloc", "/cdown1.png",
                "link", "https://www.signage-server.example/media/cdown1.png", "filesize", String.valueOf(cdown), "filetime", "1700000000"));
        // Twenty 100 ms steps give the push time to act before checking that nothing was
        // downloaded.
        for (int i = 0; i < 20; i++) {
            frame();
            idle(100);
            Thread.sleep(20);
        }
        assertFalse(screen().countdown_backgnd_theme_enabled);
        assertFalse(new File(BravivexApplication.get_external_path(), "backgnd_theme/cdown1.png").exists());
        push("id", "102", "meta_key", "count_down", "meta_value", php("id_cmd", 104, "attach_id", "32", "enable", "1", "fileloc", "/cdown1.png",
                "link", "https://www.signage-server.example/media/cdown1.png", "filesize", String.valueOf(cdown), "filetime", "1700000000"));
        waitFor(new Cond() {
            boolean ok() {
                return screen().countdown_backgnd_theme_enabled;
            }
        });
        // Turning the countdown theme on leaves the clock theme on.
        assertTrue(screen().isClock_theme_enabled());
    }

    /**
     * Each important date of the profile is counted down in days, with its logo from the
     * cloud on the panel; a date gone by is left out
     */
    @Test
    public void importantDatesAreCountedDown() throws Exception {
        png("logo1.png", Color.MAGENTA);
        // Date 1 is in 10 days and has a logo. Date 2 is in 40 days with no logo. Date 3 was
        // yesterday, so it is left out.
        JSONArray dates = new JSONArray().put(date("1", 10, "Awal Ramadan").put("logo_link", "https://www.signage-server.example/media/logo1.png")
                .put("logo_link_fileloc", "/logo1.png")).put(date("2", 40, "Hari Raya")).put(date("3", -1, "Maulidur Rasul"));
        write("profile/masjid.json", new JSONObject().put("name", "Masjid").put("imp_dates", dates).toString());
        startApp("masjid", "{\"name\":\"cached\"}", true);
        serviceTimePasses(11000);
        waitFor(new Cond() {
            boolean ok() {
                return db.get_meta_data("venue", "profile").contains("imp_dates") && uploaded("logo1.png").length() > 0
                        && !com.bravivex.lib.FileAsync.bloading && screen().solatcalc.imp_dates_array != null;
            }
        });
        // the logo came after the screen made its atlas; the next profile round (30 min on) makes
        // it again, with the logos of the dates the prayer engine lists by then
        serviceTimePasses(30 * 60000);
        waitFor(new Cond() {
            boolean ok() {
                // At least two profile fetches, with the logo's texture now in the atlas.
                return count("function_id=6&venueid=masjid") >= 2 && screen().sceneSprite.texture_list.containsKey("imp_logo_1");
            }
        });
        // the panel turns to a date every 10 s
        java.util.Map<String, String> shown = new java.util.TreeMap<String, String>();
        // 700 steps of 100 ms is 70 s, several of the panel's 10 s turns.
        for (int i = 0; i < 700; i++) {
            frame();
            idle(100);
            if (screen().mode >= 1 && screen().mode <= 3 && text("cdown_label").length() > 0)
                shown.put(text("cdown_label") + " " + text("cdown_unit"), text("cdown_number") + logo());
        }
        assertEquals("{Awal Ramadan days=10 logo, Hari Raya days=40}", shown.toString());
    }

    /**
     * The portal's hadith push fetches the day's hadith and then the Hijri calendar from the
     * cloud; both are stored and the screen's Hijri date follows the month lengths the cloud gave.
     */
    @Test
    public void hadithAndHijriCalendarAreRefreshed() throws Exception {
        // NO_WRAP leaves out line breaks, so the stored value can be compared exactly.
        String hadith = Base64.encodeToString("Senyum itu sedekah".getBytes("UTF-8"), Base64.NO_WRAP);
        write("hadith/MY.json", new JSONArray().put(new JSONObject().put("id", "77").put("mutiara", hadith)).toString());
        startApp("masjid", "{\"name\":\"Masjid\"}", true);
        started();
        final int d = screen().solatcalc.h_d, m = screen().solatcalc.h_m, y = screen().solatcalc.h_y;
        assertTrue(m >= 1 && m <= 12);
        // the previous month was a day shorter (or longer) than the table says: today moves by a day
        int py = m == 1 ? y - 1 : y, pm = m == 1 ? 12 : m - 1;
        // The cloud gives the other length: 30 in the table becomes 29, and 29 becomes 30.
        final int table = monthLength(py, pm), given = table == 30 ? 29 : 30;
        String reply = new JSONArray().put(new JSONObject().put("year", String.valueOf(py)).put("month", String.valueOf(pm)).put("offset_symbol", String.valueOf(given))).toString();
        // The reply is written under the screen's Hijri month and under the local calendar's month
        // too, since the two may differ. Whichever the app asks for, it gets the same reply.
        write("hijri/MY_" + y + "_" + m + ".json", reply);
        Calendar here = Calendar.getInstance();
        int[] local = hijri(here.get(Calendar.YEAR), here.get(Calendar.MONTH), here.get(Calendar.DAY_OF_MONTH));
        write("hijri/MY_" + local[0] + "_" + local[1] + ".json", reply);

        push("id", "3010", "meta_value", "");
        // The stored length's key, for example "1445_8_maxday" for month 8 of 1445.
        final String key = py + "_" + pm + "_maxday";
        waitFor(new Cond() {
            boolean ok() {
                // The wait ends only when the length is stored and the screen's Hijri day has
                // moved.
                return db.get_meta_data("hijri", key).equals(String.valueOf(given)) && screen().solatcalc.h_d != d;
            }
        });
        assertEquals(hadith, db.get_meta_data("mutiara", "hadith"));
        assertEquals(hadith, db.get_meta_data("mutiara_hadith", "77"));
        // The hadith and the calendar are each fetched once for the first push.
        assertEquals(1, count("getnew_hadith.php?quran=0&translation=58&mix=1&countrycode=MY&lang=bm"));
        assertEquals(1, count("actif_functions.php?id=2002&country_code=MY&year="));
        // a mistake: the push sent again within two hours fetches nothing more
        push("id", "3010", "meta_value", "");
        for (int i = 0; i < 10; i++) {
            frame();
            idle(100);
            Thread.sleep(20);
        }
        assertEquals(1, count("getnew_hadith.php"));
        // A previous month of 29 ends a day earlier than the table, so today takes the table's
        // date for tomorrow. With 30, today moves one day back, and day 1 becomes day 30 of the
        // previous month.
        if (given == 29) {
            // one day later by the table: tomorrow's date
            Calendar t = Calendar.getInstance(VENUE_TZ);
            t.add(Calendar.DATE, 1);
            int[] next = hijri(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH));
            assertEquals(next[0] + "_" + next[1] + "_" + next[2], screen().solatcalc.h_y + "_" + screen().solatcalc.h_m + "_" + screen().solatcalc.h_d);
        } else if (d > 1) {
            assertEquals(y + "_" + m + "_" + (d - 1), screen().solatcalc.h_y + "_" + screen().solatcalc.h_m + "_" + screen().solatcalc.h_d);
        } else {
            assertEquals(py + "_" + pm + "_30", screen().solatcalc.h_y + "_" + screen().solatcalc.h_m + "_" + screen().solatcalc.h_d);
        }
        // the screen made again the same day (as Android does on a configuration change) keeps to
        // the stored month lengths
        String refreshed = screen().solatcalc.h_y + "_" + screen().solatcalc.h_m + "_" + screen().solatcalc.h_d;
        // The screen is made again while the service keeps running.
        host.signage.recreate();
        started();
        assertEquals(refreshed, screen().solatcalc.h_y + "_" + screen().solatcalc.h_m + "_" + screen().solatcalc.h_d);
    }

    /** " logo" while an important date's logo is drawn on the screen */
    String logo() {
        // The list is locked while it is scanned, since the renderer changes it.
        synchronized (screen().sceneSprite.texture_list) {
            for (java.util.Map.Entry<String, TextureObject> t : screen().sceneSprite.texture_list.entrySet())
                if (t.getKey().startsWith("imp_logo_") && t.getValue().visible) return " logo";
        }
        return "";
    }

    // --- the app as it starts, and the host's part ---

    /** the main looper runs without frames until cond holds, 20 s at most */
    void waitIdle(Cond cond) throws Exception {
        // Gives up after 20 s on the wall clock.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.ok()) {
            assertTrue("timed out; cloud saw " + cloud.requests(), System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(20);
        }
    }

    // --- prayer times as the board shows them ---

    /** Imsak..Isyak instants of the venue's day today+add, calculated for the place */
    static long[] calculated(double lat, double lng, double fajr, double isha, int add) {
        Calendar day = Calendar.getInstance(VENUE_TZ);
        day.add(Calendar.DATE, add);
        PrayerTimes pt = new PrayerTimes(new Coordinates((float) lat, (float) lng),
                new DateComponents(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
                new CalculationParameters(fajr, isha));
        long subuh = pt.fajr.getTime(), syuruk = pt.sunrise.getTime();
        // Imsak is 10 minutes before Subuh and Dhuha 28 minutes after Syuruk. With Syuruk at
        // 06:05, Dhuha is 06:33.
        return new long[]{subuh - 600000, subuh, syuruk, syuruk + 28 * 60000, pt.dhuhr.getTime(), pt.asr.getTime(), pt.maghrib.getTime(), pt.isha.getTime()};
    }

    /** the zone table's instants of the venue's day today+add; Dhuha 28 minutes after Syuruk */
    static long[] zone(String[] table, int add) {
        Calendar day = Calendar.getInstance(VENUE_TZ);
        day.add(Calendar.DATE, add);
        long[] t = new long[8];
        // i runs over the board's eight times and j over the table's seven columns. Index 3
        // (Dhuha) takes no column.
        for (int i = 0, j = 0; i < 8; i++) {
            if (i == 3) {
                t[3] = t[2] + 28 * 60000;
                continue;
            }
            String[] hm = table[j++].split(":");
            day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            day.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            t[i] = day.getTimeInMillis();
        }
        return t;
    }

    /** Umm al-Qura year, month (1-12) and day of a Gregorian date (month 0-11) */
    static int[] hijri(int year, int month, int day) {
        // Noon UTC keeps the date from moving to a neighbouring day in the conversion.
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        noon.clear();
        noon.set(year, month, day, 12, 0);
        IslamicCalendar ic = new IslamicCalendar(android.icu.util.TimeZone.GMT_ZONE, Locale.US);
        ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        ic.setTimeInMillis(noon.getTimeInMillis());
        // ICU months run 0–11, so one is added.
        return new int[]{ic.get(IslamicCalendar.YEAR), ic.get(IslamicCalendar.MONTH) + 1, ic.get(IslamicCalendar.DAY_OF_MONTH)};
    }

    static int monthLength(int y, int m) {
        // Gives 29 or 30, the month's length in Umm al-Qura.
        IslamicCalendar ic = new IslamicCalendar(android.icu.util.TimeZone.GMT_ZONE, Locale.US);
        ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        ic.clear();
        ic.set(y, m - 1, 1);
        return ic.getActualMaximum(IslamicCalendar.DAY_OF_MONTH);
    }

    /** an important date of the profile, days from today */
    static JSONObject date(String id, int days, String desc) throws Exception {
        // The dates are counted in the machine's default zone from today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new JSONObject().put("id", id).put("future_date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime()))
                .put("day_desc", desc).put("date", new SimpleDateFormat("d MMM yyyy", Locale.US).format(c.getTime()));
    }

    static String clock(long t) {
        // 12-hour clock with no leading zero in the venue's zone: 16:05 there gives "4:05".
        SimpleDateFormat f = new SimpleDateFormat("h:mm", Locale.US);
        f.setTimeZone(VENUE_TZ);
        return f.format(new Date(t));
    }

    /**
     * The board shows today's eight times; the countdown panel names the coming one, its time and
     * the time left (hh:mm:ss, shortened like the screen's own).
     */
    void assertBoard(long[][] days) {
        for (int i = 0; i < 8; i++) assertEquals(BOARD[i], clock(days[0][i]), text(BOARD[i]));
        long now = System.currentTimeMillis();
        int next = -1, day = 0;
        // The coming time is today's first one still ahead. When none is left, it is tomorrow's
        // Imsak.
        for (int i = 0; i < 8 && next < 0; i++) if (days[0][i] > now) next = i;
        if (next < 0) {
            next = 0;
            day = 1;
        }
        assertEquals(NAMES[next].toUpperCase(), text("cdown_label"));
        assertEquals(clock(days[day][next]), text("cdown_date"));
        // The countdown may be up to 5 s off, for the time between the screen's frame and this
        // check.
        assertEquals((days[day][next] - now) / 1000.0, seconds(text("cdown_number")), 5);
    }

    /** a countdown as the screen shows it (hh:mm:ss, mm:ss or ss) in seconds */
    static int seconds(String shown) {
        int secs = 0;
        // Each field adds to the seconds so far times 60: "1:02:03" gives 3723.
        for (String p : shown.split(":")) secs = secs * 60 + Integer.parseInt(p);
        return secs;
    }

    // --- the cloud's data folder ---

    /** a 16:9 picture in the cloud's media folder; its size */
    long png(String name, int color) throws Exception {
        // A 16:9 picture, 320×180. Its byte size is what the cloud's filesize fields give.
        return picture(new File(data, "files/media/" + name), color, 320, 180);
    }

    /** a prayer phase's picture as the cloud lists it in the prayer's parameters */
    static void wallpaper(JSONObject param, String key, String file, long size) throws Exception {
        // Every phase picture needs four keys: the link, its _fileloc, _filesize and _filetime.
        param.put(key, "https://www.signage-server.example/media/" + file).put(key + "_fileloc", "/" + file)
                .put(key + "_filesize", String.valueOf(size)).put(key + "_filetime", "1700000000");
    }

}
