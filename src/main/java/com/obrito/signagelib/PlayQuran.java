package com.obrito.signagelib;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Plays the recitation downloaded by DownloadQuran, verse by verse, with a MediaPlayer, and tells
 * the screen which verse is playing (local broadcasts read by QuranPlayPlugin.playQuranNow).
 *
 * Audio: adzans/<reciter>/<SSS>.zip under the app's files folder, one entry per verse named
 * <SSS><VVV>.mp3 (sura and verse, three digits each); <SSS>000.mp3 is the bismillah and
 * audhubillah.mp3 the ta'awwudh. The translation audio is the same entry in adzans/en_sahih.
 * A start from verse 0 or below begins with the ta'awwudh and the bismillah; missing entries for
 * those are skipped, and the first missing verse ends the sura.
 *
 * Broadcasts: "PLAY_QURAN" when a verse starts, "PLAY_TRANSLATION" after it, both with suraID,
 * VerseID (-1 ta'awwudh, 0 bismillah), isPaused and isDelayed. After each verse the translation
 * audio is played, or, when the quran setting delay_enabled is on (kept in the default shared
 * preferences by SettingPlugin), the screen keeps the translation for as long as the verse took
 * (isDelayed true).
 *
 * Start extras: suraID, VerseID, reciter, volume (0..100, 0 = unchanged) with set_volume,
 * wholeChapter (keep the reading place in meta read_whole_chapter/sura|verse, from which the
 * next auto play resumes) and continueNewSura (go on to the next sura while its zip is there).
 * Extra stop ends playback and the service.
 */
public class PlayQuran extends Service {
	private String tag = "playQuran";
	private MediaPlayer player = null;
	private Handler handler = new Handler(Looper.getMainLooper());
	private String reciter = "alafasy";
	private int suraID = 1;
	private int verseID = 0;
	private float volume = 0;
	private boolean wholeChapter = false;
	private boolean continueNewSura = false;
	// true while the translation (or the delay) after verseID runs
	private boolean translation = false;
	private int verse_ms = 0;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			next();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		// Any new start cancels the current audio and any pending delayed step.
		stop_player();
		if (intent.getBooleanExtra("stop", false)) {
			Log.d(tag, "stop");
			stopSelf();
			return START_NOT_STICKY;
		}
		suraID = intent.getIntExtra("suraID", 1);
		verseID = intent.getIntExtra("VerseID", 0);
		reciter = intent.getStringExtra("reciter");
		if (reciter == null)
			reciter = "alafasy";
		volume = 0;
		if (intent.getBooleanExtra("set_volume", false))
			volume = intent.getIntExtra("volume", 0) / 100f;
		wholeChapter = intent.getBooleanExtra("wholeChapter", false);
		continueNewSura = intent.getBooleanExtra("continueNewSura", false);
		Log.d(tag, "start sura:" + suraID + " verse:" + verseID + " reciter:" + reciter + " volume:" + volume + " wholeChapter:" + wholeChapter + " continueNewSura:" + continueNewSura);
		// A start from verse 0 or below begins at the ta'awwudh (-1); play_verse then steps to the
		// bismillah (0) and verse 1 past any missing entry.
		if (verseID <= 0)
			verseID = -1;
		play_verse();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop_player();
		super.onDestroy();
	}

	/** Plays verseID, or the next entry there is; at the end of the sura goes on or stops. */
	private void play_verse() {
		translation = false;
		while (!play(reciter, verseID)) {
			if (verseID > 0) {
				// end of the sura (after at least one verse): the next reading starts at the next sura
				if (wholeChapter && verseID > 1)
					save_place(suraID < 114 ? suraID + 1 : 1, 0);
				if (continueNewSura && suraID < 114 && zip(reciter, suraID + 1).exists()) {
					suraID++;
					// Verse 0 starts the next sura at its bismillah, without the ta'awwudh.
					verseID = 0;
					continue;
				}
				Log.d(tag, "end sura:" + suraID);
				stop_player();
				stopSelf();
				return;
			}
			verseID++;
		}
		// Kept for the delay mode, which waits as long as the verse took.
		verse_ms = player.getDuration();
		if (wholeChapter && verseID >= 0)
			save_place(suraID, verseID);
		broadcast("PLAY_QURAN", false);
	}

	/** After a verse: its translation (or the delay), then the next verse. */
	private void next() {
		// Only verses above 0 get a translation. A missing translation entry goes straight to the
		// next verse.
		if (!translation && verseID > 0) {
			translation = true;
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("delay_enabled", false)) {
				// The player is released first and the delay equals the verse length. When it
				// runs, translation is true, so next() moves on to the following verse.
				stop_player();
				broadcast("PLAY_TRANSLATION", true);
				handler.postDelayed(next, verse_ms);
				return;
			}
			if (play("en_sahih", verseID)) {
				broadcast("PLAY_TRANSLATION", false);
				return;
			}
		}
		verseID++;
		play_verse();
	}

	private File zip(String voice, int sura) {
		return new File(BravivexApplication.get_external_path(), "adzans/" + voice + "/" + String.format(Locale.US, "%03d.zip", sura));
	}

	/** Unpacks the entry for verse into the cache folder and starts it; false if there is none. */
	private boolean play(String voice, int verse) {
		// Locale.US keeps ASCII digits: sura 2, verse 255 gives 002255.mp3.
		String entry = verse < 0 ? "audhubillah.mp3" : String.format(Locale.US, "%03d%03d.mp3", suraID, verse);
		// There is one cache file per voice, overwritten by each entry played.
		File file = new File(getCacheDir(), "quran_" + voice + ".mp3");
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zip(voice, suraID));
			ZipEntry ze = zipFile.getEntry(entry);
			if (ze == null)
				return false;
			InputStream in = zipFile.getInputStream(ze);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			in.close();
			out.close();
			stop_player();
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					next();
				}
			});
			player.prepare();
			if (volume > 0)
				player.setVolume(volume, volume);
			player.start();
			Log.d(tag, "play " + voice + "/" + entry);
			return true;
		} catch (IOException e) {
			Log.d(tag, "play " + voice + "/" + entry + ": " + e.getMessage());
			// A missing zip or a failed read counts as a missing entry, so at a verse above 0 it
			// ends the sura.
			stop_player();
			return false;
		} finally {
			try {
				if (zipFile != null)
					zipFile.close();
			} catch (IOException e) {
			}
		}
	}

	private void stop_player() {
		handler.removeCallbacks(next);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void save_place(int sura, int verse) {
		BravivexApplication.getHelper(this).save_meta_data("read_whole_chapter", "sura", String.valueOf(sura));
		BravivexApplication.getHelper(this).save_meta_data("read_whole_chapter", "verse", String.valueOf(verse));
	}

	private void broadcast(String action, boolean delayed) {
		Intent intent = new Intent(action);
		intent.putExtra("suraID", suraID);
		intent.putExtra("VerseID", verseID);
		intent.putExtra("isPaused", false);
		intent.putExtra("isDelayed", delayed);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
