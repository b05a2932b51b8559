/*
 * Checks DSolatCalc for one location: calculated prayer times against hand-worked values in 24-
 * and 12-hour form, the next prayer and countdowns just before and after one prayer and late at
 * night, the Hijri date with and without a stored month length, and a zone table overriding the
 * calculation only on the days it holds. Each check sets mCalendar to a fixed local moment through
 * at() and then reads the public fields the calculation fills.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.obrito.actifsignage.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DSolatCalcTest {

    /**
     * A fixed GMT+8 zone, matching sc.GMT, keeps the test's day and hour the same on any machine.
     */
    private static final TimeZone MYT = TimeZone.getTimeZone("GMT+08:00");
    private Context ctx;
    private DSolatCalc sc;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        sc = new DSolatCalc(ctx);
        // Kuala Lumpur
        sc.calc_GLT = 3.1597;
        sc.calc_GBT = 101.7;
        sc.GMT = 8;
        sc.format24hr = true;
    }

    @After
    public void tearDown() {
        AppState.reset();
    }

    /** runs the calculation for that local (GMT+8) moment */
    private void at(int y, int m, int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance(MYT);
        // clear() zeroes every field, milliseconds included, so the moment is exact to the second;
        // Calendar months start at 0, hence m - 1.
        c.clear();
        c.set(y, m - 1, d, h, min, s);
        sc.mCalendar.setTimeInMillis(c.getTimeInMillis());
        sc.CalcSolatTime(true, ctx, 0, 0, 0, "test", true);
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        // Minutes since midnight, e.g. "06:04" gives 364; a one-digit hour such as "6:04" parses
        // too.
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static void assertNear(String expected, String actual) {
        assertTrue(expected + " vs " + actual, Math.abs(minutes(expected) - minutes(actual)) <= 1);
    }

    @Test
    public void calculatedTimesMatchHandComputationInBothClockFormats() {
        at(2024, 3, 11, 10, 0, 0);
        // Kuala Lumpur (3.1597 N, 101.7 E, GMT+8), 11 March 2024, Fajr 20 deg, Isha 18 deg, Asr
        // shadow factor 1, no offsets. Worked separately from the standard formulae (USNO
        // approximate solar position, hour angle of the sun at the depression angle, 0.833 deg
        // refraction at sunrise/sunset, two iterations): Subuh 06:04, Syuruk 07:21, Zohor 13:23,
        // Asar 16:34, Maghrib 19:26, Isyak 20:35, each rounded to the minute.
        assertNear("06:04", sc.JakimSubuh);
        assertNear("07:21", sc.JakimSyuruk);
        assertNear("13:23", sc.JakimZohor);
        assertNear("16:34", sc.JakimAsar);
        assertNear("19:26", sc.JakimMaghrib);
        assertNear("20:35", sc.JakimIsyak);
        // Imsak is 10 minutes before Subuh, e.g. 05:54 for 06:04.
        assertEquals(minutes(sc.JakimSubuh) - 10, minutes(sc.JakimImsak));
        assertEquals(1, sc.day_index); // Monday
        String subuh24 = sc.JakimSubuh, maghrib24 = sc.JakimMaghrib;
        assertEquals(5, subuh24.length());

        sc.format24hr = false;
        at(2024, 3, 11, 10, 0, 0);
        // The 12-hour form drops the leading zero, so "06:04" becomes "6:04".
        assertEquals(subuh24.substring(1), sc.JakimSubuh);
        // Maghrib falls after noon and loses 12 hours: "19:26" is 1166 minutes, less 720 gives
        // 446, shown as "7:26".
        int m = minutes(maghrib24) - 12 * 60;
        assertEquals(String.format("%d:%02d", m / 60, m % 60), sc.JakimMaghrib);
    }

    @Test
    public void nextPrayerAndCountdownAroundZohorAndAfterIsyak() {
        at(2024, 3, 11, 10, 0, 0);
        int zohor = minutes(sc.JakimZohor), asar = minutes(sc.JakimAsar);

        // Thirty seconds before Zohor, e.g. 13:22:30 for 13:23; a minute field of 0 becomes -1,
        // which the lenient Calendar rolls into the previous hour.
        at(2024, 3, 11, zohor / 60, zohor % 60 - 1, 30);
        // Index 4 is Zohor here, 5 is Asar and 1 is Imsak.
        assertEquals(4, sc.next_waktu);
        assertEquals("Zohor", sc.WaktuStr);
        assertEquals("Dhuha", sc.LapseStr);
        assertEquals(30.0, sc.time2solat, 0.001);
        assertEquals("30", sc.ToTimeSec);
        assertEquals(sc.JakimZohor, sc.NextTime);

        // Thirty seconds after Zohor: lapse_time counts the seconds since it, and the countdown
        // switches to HH:MM:SS.
        at(2024, 3, 11, zohor / 60, zohor % 60, 30);
        assertEquals(5, sc.next_waktu);
        assertEquals("Asar", sc.WaktuStr);
        assertEquals("Zohor", sc.LapseStr);
        assertEquals(30.0, sc.lapse_time, 0.001);
        assertEquals(sc.JakimZohor, sc.PrevTime);
        // E.g. Zohor 13:23 and Asar 16:34 are 191 minutes apart, 11460 s less 30 is 11430 s, shown
        // as "03:10:30".
        int left = (asar - zohor) * 60 - 30;
        assertEquals(String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60), sc.ToTimeSec);

        // after Isyak the next is tomorrow's Imsak
        at(2024, 3, 11, 23, 0, 0);
        assertEquals(1, sc.next_waktu);
        assertEquals("Imsak", sc.WaktuStr);
        assertEquals("Isyak", sc.LapseStr);
        // From 23:00 to an Imsak near 05:54 is about 6.9 hours, inside the 6.5 to 7.5 hour bounds.
        assertTrue(sc.time2solat > 6.5 * 3600 && sc.time2solat < 7.5 * 3600);
    }

    @Test
    public void hijriDateFollowsStoredMonthLength() {
        sc.do_hijri_calc = true;
        sc.reloadOffset();
        // Umm al-Qura calendar: 1 Ramadan 1445 = 11 March 2024
        at(2024, 3, 11, 12, 0, 0);
        assertEquals(1445, sc.h_y);
        assertEquals(9, sc.h_m);
        assertEquals(1, sc.h_d);
        assertEquals("1 Ramadan 1445", sc.hijri_date);

        // Malaysia counted a 30-day Syaaban and began Ramadan on 12 March 2024
        BravivexApplication.getHelper(ctx).save_meta_data("hijri", "1445_8_maxday", "30");
        // Called again after the month length is saved, before the next calculation uses it.
        sc.reloadOffset();
        at(2024, 3, 11, 12, 0, 0);
        assertEquals("30 Shaban 1445", sc.hijri_date);
        at(2024, 3, 12, 12, 0, 0);
        assertEquals("1 Ramadan 1445", sc.hijri_date);
    }

    @Test
    public void zoneTableUsedForItsDaysElseCalculated() {
        at(2024, 3, 11, 10, 0, 0);
        String calcSubuh = sc.JakimSubuh, calcIsyak = sc.JakimIsyak;

        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("jakimtime", true).putString("LOC_CODE", "WLY01").commit();
        ContentValues row = new ContentValues();
        row.put("zone", "WLY01");
        row.put("solat_date", "2024-03-12");
        row.put("imsak", "06:03:00");
        row.put("subuh", "06:13:00");
        row.put("syuruk", "07:21:00");
        row.put("zohor", "13:26:00");
        row.put("asar", "16:33:00");
        row.put("maghrib", "19:26:00");
        row.put("isyak", "20:35:00");
        // Times are stored with seconds and read back as HH:MM.
        BravivexApplication.getHelper(ctx).getWritableDB().insert("solat_time", null, row);

        at(2024, 3, 11, 10, 0, 0);
        // The table has no row for this day, so the calculated times stay, though solatzone is
        // already set.
        assertEquals(calcSubuh, sc.JakimSubuh);
        assertEquals(calcIsyak, sc.JakimIsyak);
        assertEquals("WLY01", sc.solatzone);

        at(2024, 3, 12, 10, 0, 0);
        assertEquals("06:03", sc.JakimImsak);
        assertEquals("06:13", sc.JakimSubuh);
        assertEquals("13:26", sc.JakimZohor);
        assertEquals("20:35", sc.JakimIsyak);
        assertEquals("Zohor", sc.WaktuStr);
    }
}
