package com.bravivex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.icu.util.IslamicCalendar;
import android.preference.PreferenceManager;
import android.util.Log;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Prayer times of the day (zone table or calculation), the next prayer with its countdown, the
 * Hijri date and the important-date list. Callers set the input fields, call CalcSolatTime and
 * read the output fields. All durations are in seconds.
 */
public class DSolatCalc {

	// the day's events in order; next_waktu is the slot of the coming one
	private static final String[] WAKTU_NAMES = {"Imsak", "Subuh", "Syuruk", "Dhuha", "Zohor", "Asar", "Maghrib", "Isyak"};
	/**
	 * Maps each event to its SLOT_NAMES slot; Syuruk and Dhuha share slot 3.
	 */
	private static final int[] WAKTU_SLOT = {1, 2, 3, 3, 4, 5, 6, 7};
	/**
	 * Slot 0 is empty so slot numbers 1-7 index names directly.
	 */
	private static final String[] SLOT_NAMES = {"", "Imsak", "Subuh", "Syuruk", "Zohor", "Asar", "Maghrib", "Isyak"};
	private static final String[] HIJRI_MONTHS_MY = {"Muharram", "Safar", "Rabiulawal", "Rabiulakhir", "Jamadilawal", "Jamadilakhir",
			"Rejab", "Syaaban", "Ramadan", "Syawal", "Zulkaedah", "Zulhijjah"};
	private static final String[] HIJRI_MONTHS_EN = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Awwal", "Jumada al-Thani",
			"Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah"};
	private static final long MINUTE = 60000L;
	// Imsak is 10 minutes before Subuh, Dhuha 28 minutes after Syuruk
	private static final int IMSAK_MINUTES = 10;
	private static final int DHUHA_MINUTES = 28;

	private Context mContext;

	// inputs
	public double calc_GLT = 3.1597, calc_GBT = 101.7, GMT = 8, HGT = 0;
	/** the moment to calculate for (the caller adds its clock offset) */
	public Calendar mCalendar;
	/** supplies the time of day when CalcSolatTime is given a date */
	public Calendar cal;
	// kept for the callers: mCalendar already holds the offset; no alert is raised here
	public int offset_second = 0;
	public int alert_prior = 10;
	public boolean format24hr = false, ignored_timed = false;
	/** reuse the day's times while the date stays the same */
	public boolean day_cache = false;
	public boolean do_hijri_calc = false;
	public boolean dhuha_enabled = true, ImsakEnabled = true;
	public String TAG = "DSolatCalc";
	public float prior_to_azan_fajr, prior_to_azan_zohor, prior_to_azan_asar, prior_to_azan_maghrib, prior_to_azan_isyak, prior_to_azan_jumaat;
	public float time_to_iqomah_fajr, time_to_iqomah_zohor, time_to_iqomah_asar, time_to_iqomah_maghrib, time_to_iqomah_isyak, time_to_iqomah_jumaat;
	public float solat_time_fajr, solat_time_zohor, solat_time_asar, solat_time_maghrib, solat_time_isyak, solat_time_jumaat;

	// simulated azan (a short demo run; nothing sets the sim_* values, so these are the run)
	public boolean simulate_enabled = false, simulate_started = false, simulate_jummaat = false, azan_done = false;
	public int simulate_time_type = 4;
	public float sim_prior_to_azan = 60, sim_time_to_iqomah = 90, sim_solat_time = 60, sim_azan_duration = 30;
	public double start_time2solat = 0, start_lapse_time = 0, simulate_lapse_time = 0;

	// outputs
	public int next_waktu = 0;
	public String WaktuStr = "", LapseStr = "";
	public String JakimImsak = "00:00", JakimSubuh = "00:00", JakimSyuruk = "00:00", JakimZohor = "00:00",
			JakimAsar = "00:00", JakimMaghrib = "00:00", JakimIsyak = "00:00", DhuhaTime = "00:00";
	public String NextTime = "", PrevTime = "", ToTimeSec = "";
	public double time2solat = 0, lapse_time = 0;
	public int h_d = 0, h_m = 0, h_y = 0;
	public String[] hijri_months = HIJRI_MONTHS_MY;
	public String hijri_date = "";
	public String solatzone = "";
	public int day_index = 0;
	public JSONArray imp_dates_array = null;

	private Map<String, Integer> hijri_maxday = new HashMap<String, Integer>();
	private String cache_key = "";
	private long[] cache_times;

	public DSolatCalc(Context context) {
		mContext = context;
		mCalendar = Calendar.getInstance();
		cal = Calendar.getInstance();
		// Hijri month lengths are loaded only here and in later reloadOffset calls.
		reloadOffset();
	}

	/**
	 * Fills every output field for the moment in mCalendar, or for year/month(1-12)/day at the
	 * time of day in cal when year is not 0. b: all callers pass true.
	 */
	public void CalcSolatTime(boolean english, Context ctx, int year, int month, int day, String tag, boolean b) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		double zone_hours = GMT;
		// daylight "1" adds an hour, e.g. GMT 8 becomes 9, for both display and day boundaries.
		if (prefs.getString("daylight", "0").equals("1")) zone_hours += 1;
		// A fixed-offset zone; 5.5 hours gives 19 800 000 ms.
		TimeZone tz = new SimpleTimeZone((int) Math.round(zone_hours * 3600000), "venue");
		Calendar now = Calendar.getInstance(tz);
		if (year > 0) {
			// Date mode: the time of day comes from cal, then the date is replaced.
			now.setTimeInMillis(cal.getTimeInMillis());
			// month arrives as 1-12; Calendar counts months from 0.
			now.set(year, month - 1, day);
		} else {
			now.setTimeInMillis(mCalendar.getTimeInMillis());
		}
		long t = now.getTimeInMillis();
		// 0 is Sunday, 6 is Saturday.
		day_index = now.get(Calendar.DAY_OF_WEEK) - 1;

		boolean jakim = prefs.getBoolean("jakimtime", false);
		String zone = prefs.getString("LOC_CODE", "");
		// LOC_CODE wins; CODE is the fallback zone.
		if (zone.length() == 0) zone = prefs.getString("CODE", "");
		// solatzone is empty when times are calculated, even if a zone is set.
		solatzone = jakim ? zone : "";

		// The venue-local date as yyyy-MM-dd, used as the cache key.
		String key = String.format(Locale.US, "%1$tY-%1$tm-%1$td", now);
		long[] today;
		// Cached times are reused only while day_cache is on and the date is unchanged.
		if (day_cache && key.equals(cache_key)) {
			today = cache_times;
		} else {
			today = day_times(prefs, jakim, zone, now, 0);
			cache_key = key;
			cache_times = today;
		}

		SimpleDateFormat fmt = new SimpleDateFormat(format24hr ? "HH:mm" : "h:mm", Locale.US);
		// Times are shown in the venue zone, not the device's.
		fmt.setTimeZone(tz);
		JakimImsak = fmt.format(new Date(today[0]));
		JakimSubuh = fmt.format(new Date(today[1]));
		JakimSyuruk = fmt.format(new Date(today[2]));
		DhuhaTime = fmt.format(new Date(today[3]));
		JakimZohor = fmt.format(new Date(today[4]));
		JakimAsar = fmt.format(new Date(today[5]));
		JakimMaghrib = fmt.format(new Date(today[6]));
		JakimIsyak = fmt.format(new Date(today[7]));

		// last event passed and the coming one; before the first it is yesterday's Isyak,
		// after Isyak the coming one is tomorrow's
		int prev = -1, next = -1;
		for (int i = 0; i < 8; i++) {
			// A disabled Imsak or Dhuha is never prev or next.
			if ((i == 0 && !ImsakEnabled) || (i == 3 && !dhuha_enabled)) continue;
			// At the exact instant the event counts as passed, so next moves on.
			if (today[i] <= t) prev = i;
			else if (next < 0) next = i;
		}
		long prev_time, next_time;
		if (prev < 0) {
			prev = 7;
			// Before the first event of the day, the last one passed is yesterday's Isyak.
			prev_time = day_times(prefs, jakim, zone, now, -1)[7];
		} else {
			prev_time = today[prev];
		}
		if (next < 0) {
			// After Isyak the next is tomorrow's Imsak, or Subuh when Imsak is off.
			next = ImsakEnabled ? 0 : 1;
			next_time = day_times(prefs, jakim, zone, now, 1)[next];
		} else {
			next_time = today[next];
		}
		next_waktu = WAKTU_SLOT[next];
		WaktuStr = WAKTU_NAMES[next];
		LapseStr = WAKTU_NAMES[prev];
		NextTime = fmt.format(new Date(next_time));
		PrevTime = fmt.format(new Date(prev_time));
		// In seconds; next at 13:15 with t at 13:00:30 gives 870.
		time2solat = (next_time - t) / 1000.0;
		lapse_time = (t - prev_time) / 1000.0;
		ToTimeSec = count_str(time2solat);

		// Without do_hijri_calc the Hijri fields keep their earlier values.
		if (do_hijri_calc) calc_hijri(english, now);
		Log.d(TAG, tag + ": next:" + WaktuStr + " " + NextTime + " in " + ToTimeSec + " lapse:" + LapseStr + " hijri:" + hijri_date);
	}

	/**
	 * Instants of Imsak, Subuh, Syuruk, Dhuha, Zohor, Asar, Maghrib, Isyak on the day base+add:
	 * from the zone table when jakim and the zone has the day, else calculated.
	 */
	private long[] day_times(SharedPreferences prefs, boolean jakim, String zone, Calendar base, int add) {
		Calendar d = (Calendar) base.clone();
		d.add(Calendar.DAY_OF_MONTH, add);
		// base carries the venue zone, so this is venue midnight.
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		long midnight = d.getTimeInMillis();
		long[] times = new long[8];
		DatabaseHandler db = BravivexApplication.getHelper(mContext);

		if (jakim) {
			String date = String.format(Locale.US, "%1$tY-%1$tm-%1$td", d);
			// Rows come from do_svr_action(83); a day with no row falls through to calculation.
			Cursor c = db.getReadableDB().rawQuery("SELECT imsak, subuh, syuruk, zohor, asar, maghrib, isyak FROM solat_time WHERE zone=? AND solat_date=?",
					new String[]{zone, date});
			try {
				if (c.moveToFirst()) {
					// Subuh first, since Imsak may be derived from it.
					times[1] = midnight + hhmm(c.getString(1));
					// A null or empty Imsak is Subuh minus 10 minutes.
					times[0] = c.isNull(0) || c.getString(0).length() == 0 ? times[1] - IMSAK_MINUTES * MINUTE : midnight + hhmm(c.getString(0));
					times[2] = midnight + hhmm(c.getString(2));
					// Table mode does not apply DhuhaOffsetMinute.
					times[3] = times[2] + DHUHA_MINUTES * MINUTE;
					// Column indexes trail times by one after Syuruk: the table has no Dhuha
					// column.
					times[4] = midnight + hhmm(c.getString(3));
					times[5] = midnight + hhmm(c.getString(4));
					times[6] = midnight + hhmm(c.getString(5));
					times[7] = midnight + hhmm(c.getString(6));
					return times;
				}
			} finally {
				c.close();
			}
		}

		// the country's angles (calc_param, written with the venue profile), else 20/18
		double fajr_angle = 20, isha_angle = 18;
		// Only the row with id 1 is read.
		Cursor c = db.getReadableDB().rawQuery("SELECT fajr_angle, isha_angle FROM calc_param WHERE id=?", new String[]{"1"});
		try {
			if (c.moveToFirst()) {
				fajr_angle = c.getDouble(0);
				isha_angle = c.getDouble(1);
			}
		} finally {
			c.close();
		}
		CalculationParameters params = new CalculationParameters(fajr_angle, isha_angle);
		// Juristic is the Asr shadow factor: 2 = Hanafi
		params.madhab = Float.valueOf(prefs.getString("Juristic", "1")) >= 2 ? Madhab.HANAFI : Madhab.SHAFI;
		// Offsets in whole minutes; a stored "1.6" rounds to 2.
		params.adjustments = new PrayerAdjustments(offset(prefs, "SubuhOffsetMinute"), offset(prefs, "SyurukOffsetMinute"),
				offset(prefs, "ZohorOffsetMinute"), offset(prefs, "AsarOffsetMinute"), offset(prefs, "MaghribOffsetMinute"), offset(prefs, "IsyakOffsetMinute"));
		// calc_GLT is the latitude and calc_GBT the longitude.
		PrayerTimes pt = new PrayerTimes(new Coordinates(calc_GLT, calc_GBT),
				new DateComponents(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH)), params);
		// to the nearest minute, so the shown time is the moment of the azan
		times[1] = to_minute(pt.fajr);
		times[0] = times[1] - IMSAK_MINUTES * MINUTE;
		times[2] = to_minute(pt.sunrise);
		times[3] = times[2] + (DHUHA_MINUTES + offset(prefs, "DhuhaOffsetMinute")) * MINUTE;
		times[4] = to_minute(pt.dhuhr);
		times[5] = to_minute(pt.asr);
		times[6] = to_minute(pt.maghrib);
		times[7] = to_minute(pt.isha);
		return times;
	}

	private static long to_minute(Date d) {
		// E.g. 05:42:31 becomes 05:43 and 05:42:29 becomes 05:42.
		return Math.round(d.getTime() / (double) MINUTE) * MINUTE;
	}

	private static int offset(SharedPreferences prefs, String key) {
		// Non-numeric text throws NumberFormatException.
		return Math.round(Float.valueOf(prefs.getString(key, "0")));
	}

	/** "HH:mm" or "HH:mm:ss" as ms after midnight */
	private static long hhmm(String s) {
		String[] p = s.trim().split(":");
		// Seconds are ignored: "05:42:59" gives 342 minutes.
		return (Integer.parseInt(p[0]) * 60L + Integer.parseInt(p[1])) * MINUTE;
	}

	/** seconds as "HH:MM:SS", shortened to "MM:SS" and "SS" like ActiveSolatPlugin's countdowns */
	private static String count_str(double seconds) {
		// E.g. 3725 s gives "01:02:05", 125 s "02:05", 45 s "45"; fractions of a second are
		// dropped.
		int hours = (int) Math.floor(seconds / 3600.0);
		int minutes = (int) (Math.floor(seconds / 60.0) - hours * 60);
		int secs = (int) (seconds - (hours * 3600.0 + minutes * 60.0));
		String hour = hours < 10 ? "0" + hours : String.valueOf(hours);
		String minute = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
		String second = secs < 10 ? "0" + secs : String.valueOf(secs);
		if (!hour.equals("00")) return hour + ":" + minute + ":" + second;
		if (!minute.equals("00")) return minute + ":" + second;
		return second;
	}

	/**
	 * Umm al-Qura date of the day, moved by the stored month lengths: a stored length of the
	 * previous month that differs from the table's shifts the start of this month.
	 */
	private void calc_hijri(boolean english, Calendar day) {
		// Noon UTC of the local date, so the Hijri day follows the calendar date in any zone.
		Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		noon.clear();
		noon.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0);
		IslamicCalendar ic = new IslamicCalendar(android.icu.util.TimeZone.GMT_ZONE, Locale.US);
		ic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
		ic.setTimeInMillis(noon.getTimeInMillis());
		int y = ic.get(IslamicCalendar.YEAR);
		int m = ic.get(IslamicCalendar.MONTH) + 1;
		int d = ic.get(IslamicCalendar.DAY_OF_MONTH);

		int py = m == 1 ? y - 1 : y, pm = m == 1 ? 12 : m - 1;
		Integer stored = hijri_maxday.get(py + "_" + pm);
		// A stored 29 where the table says 30 adds one day to d.
		if (stored != null) d += table_length(ic, py, pm) - stored;
		// The shift can leave the month; wrap into the next or previous one, across years too.
		if (d > month_length(ic, y, m)) {
			d -= month_length(ic, y, m);
			m++;
			if (m > 12) {
				m = 1;
				y++;
			}
		} else if (d < 1) {
			m--;
			if (m < 1) {
				m = 12;
				y--;
			}
			d += month_length(ic, y, m);
		}
		h_y = y;
		h_m = m;
		h_d = d;
		hijri_months = english ? HIJRI_MONTHS_EN : HIJRI_MONTHS_MY;
		hijri_date = String.format(Locale.US, "%d %s %d", h_d, hijri_months[h_m - 1], h_y);
	}

	private int month_length(IslamicCalendar ic, int y, int m) {
		Integer stored = hijri_maxday.get(y + "_" + m);
		return stored != null ? stored : table_length(ic, y, m);
	}

	private static int table_length(IslamicCalendar ic, int y, int m) {
		IslamicCalendar c = (IslamicCalendar) ic.clone();
		c.clear();
		c.set(y, m - 1, 1);
		return c.getActualMaximum(IslamicCalendar.DAY_OF_MONTH);
	}

	/**
	 * Reloads the Hijri month lengths (meta hijri/<year>_<month>_maxday, 29 or 30).
	 */
	public void reloadOffset() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		Cursor c = BravivexApplication.getHelper(mContext).getReadableDB().rawQuery("SELECT meta_key, meta_value FROM meta_data WHERE meta_id=?", new String[]{"hijri"});
		try {
			while (c.moveToNext()) {
				String key = c.getString(0);
				String value = c.getString(1) == null ? "" : c.getString(1).trim();
				// Only 29 or 30 are kept; any other value leaves the table's length in use.
				if (key.endsWith("_maxday") && (value.equals("29") || value.equals("30"))) {
					// Keyed as "<year>_<month>" once "_maxday" is removed.
					map.put(key.substring(0, key.length() - "_maxday".length()), Integer.valueOf(value));
				}
			}
		} finally {
			c.close();
		}
		hijri_maxday = map;
	}

	/**
	 * Rebuilds imp_dates_array from the venue profile's imp_dates: a dated entry (future_date
	 * dd-MM-yyyy) gets the days left and is dropped once the day has come; others keep to_day.
	 */
	public void get_imp_dates() {
		JSONArray list = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		try {
			// A JSON error stops the loop; entries added so far are kept.
			JSONObject profile = new JSONObject(BravivexApplication.getHelper(mContext).get_meta_data("venue", "profile"));
			JSONArray dates = profile.optJSONArray("imp_dates");
			for (int i = 0; dates != null && i < dates.length(); i++) {
				JSONObject src = dates.getJSONObject(i);
				JSONObject item = new JSONObject();
				item.put("id", src.optString("id"));
				item.put("date", src.optString("date"));
				item.put("day_desc", src.optString("day_desc"));
				item.put("quadrant", src.optInt("quadrant", 0));
				if (src.has("future_date")) {
					try {
						Date when = format.parse(src.optString("future_date"));
						// Fractional days to mCalendar; 1.2 days left shows "2".
						float days = (when.getTime() - mCalendar.getTimeInMillis()) / (1000f * 60 * 60 * 24);
						// Dropped on and after the day itself.
						if (days <= 0) continue;
						item.put("to_day", String.valueOf((int) Math.ceil(days)));
						item.put("future_date", src.optString("future_date"));
					} catch (ParseException e) {
						// An unparsable future_date drops the entry.
						continue;
					}
				} else {
					item.put("to_day", src.optString("to_day"));
				}
				list.put(item);
			}
		} catch (JSONException e) {
			Log.d(TAG, "imp_dates: " + e.getMessage());
		}
		imp_dates_array = list;
	}

	/**
	 * One tick of the simulated azan: counts down start_time2solat, then counts lapse_time up
	 * from the simulated prayer (simulate_time_type 4..7 = Zohor..Isyak).
	 */
	public void do_simulate(int step) {
		simulate_lapse_time += step;
		// simulate_time_type indexes SLOT_NAMES, so 4..7 are Zohor..Isyak.
		String name = SLOT_NAMES[simulate_time_type];
		double left = start_time2solat - simulate_lapse_time;
		if (left > 0) {
			next_waktu = simulate_time_type;
			WaktuStr = name;
			time2solat = left;
			lapse_time = start_lapse_time + simulate_lapse_time;
			ToTimeSec = count_str(left);
		} else {
			LapseStr = name;
			time2solat = 0;
			// After the simulated azan, lapse_time counts up from 0.
			lapse_time = -left;
		}
	}
}
