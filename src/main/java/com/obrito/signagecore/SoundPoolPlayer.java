/*
 * Plays short voice clips through a single-stream SoundPool, taking each clip out of a
 * per-language zip that is copied from the app's raw resources into external storage. The
 * constructor picks the language (file_id) from stored metadata, rebuilds the zip and starts a
 * chain of loads: each load-complete callback calls init_sound for the next clip until
 * soundPoolReady is set. loadAndPlay finds a clip in soundMap, or extracts and loads it first, and
 * then playIt starts it. playIt also posts runnable on the main looper, which calls the completion
 * listener once the clip's duration plus delay has passed. pause and stop cancel that timer, and
 * timeSinceStart records how much of the clip has already played.
 */
package com.obrito.signagecore;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obrito.signagelib.SoundFile;
import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundPoolPlayer {
    Context context;
    /**
     * Sample id of the clip selected by loadAndPlay; streamId is the id that SoundPool.play
     * returns, and pause and stop do nothing while it is still 0.
     */
    int soundId;
    int streamId;
    /**
     * Milliseconds the completion timer waits: SoundFile.duration plus delay, so the listener
     * fires a little after the clip ends.
     */
    long duration;
    long startTime;
    long endTime;
    MediaPlayer.OnCompletionListener listener;

    Handler handler;

    /**
     * Static, so it is shared by every instance; in this class it is only written and printed in
     * log messages.
     */
    static String current_file = "";
    String current_entry = "";

    boolean isPlaying = false;
    boolean loaded = false;
    /**
     * Counts load-complete callbacks during the startup chain: counts 1 to 13 each load the next
     * clip, and count 14 sets soundPoolReady.
     */
    private int init_index = 0;
    public String file_id = "malay";
    public boolean soundPoolReady = false;
    /**
     * Milliseconds added to every clip's duration and passed to each new SoundFile.
     */
    public int delay = 200;
    public int queue_voice_delay = 200;
    public int queue_voice_delay2 = 200;
    /**
     * Together with lastSoundId, remembers the last clip that was played at full volume, so a
     * later init_only call can play it again once.
     */
    private boolean last_play = false;
    private String tag = "soundPoolPlayer";
    int lastSoundId;
    private GLSignageEx mRenderer;
    /**
     * Built with at most one stream, so only one clip sounds at a time.
     */
    private SoundPool soundPool;

    public SoundPoolPlayer(Context context, GLSignageEx mRenderer) {

        this.context = context;


        this.mRenderer = mRenderer;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        this.soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1) // Change this depending on how many sounds you want to play at the same time.
                .build();
        // The venue profile is a JSON string; when it is empty nothing is preloaded, and
        // loadAndPlay extracts clips later on demand.
        String profile_setup = mRenderer.mOpenHelper.get_meta_data("venue", "profile");
        if (profile_setup.length() > 0) {
            // A malformed profile is ignored, which leaves file_id at its initial value and
            // nothing preloaded.
            try {
                JSONObject jsonSetup = new JSONObject(profile_setup);
                if (jsonSetup.has("voice_language")) {
                    // The language value becomes file_id, which names the raw resource, the zip
                    // and the extraction folder.
                    file_id = jsonSetup.optString("voice_language");
                    if (file_id.equals("malay") || file_id.equals("malay")) {
                        // The zip must be in place before init_sound, because init_sound extracts
                        // "kaunter" from it and its load completion starts the rest of the chain.
                        init_zipfile();
                        init_sound("kaunter");
                    } else {
                        // Any other language falls back to the sound/lang metadata, with "english"
                        // passed as the third argument.
                        file_id = mRenderer.mOpenHelper.get_meta_data("sound", "lang", "english");
                        init_zipfile();
                        init_sound("kaunter");
                    }
                } else {
                    file_id = mRenderer.mOpenHelper.get_meta_data("sound", "lang", "english");
                    init_zipfile();
                    init_sound("kaunter");
                }
            } catch (JSONException e) {
            }
        }

    }

    /**
     * Adds the time played since startTime to timeSinceStart; playIt subtracts that from duration
     * when it is non-zero, e.g. duration 1200 ms paused after 500 ms leaves a 700 ms timer.
     */
    public void pause() {
        if (streamId > 0) {
            endTime = System.currentTimeMillis();
            timeSinceStart += endTime - startTime;
            soundPool.pause(streamId);
            if (handler != null) {
                // Cancels the pending completion so the listener does not fire while paused.
                handler.removeCallbacks(runnable);
            }
            isPlaying = false;
        }
    }

    /**
     * Discards the played time and cancels the timer; the completion listener is not called.
     */
    public void stop() {
        if (streamId > 0) {
            timeSinceStart = 0;
            soundPool.stop(streamId);
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            isPlaying = false;
        }
    }

    /**
     * Copies every byte from in into dst in 1 KB chunks, creating or overwriting the file, then
     * closes both streams.
     */
    public void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Copies the zip only when it is missing; the raw resource is looked up by the name "raw/" +
     * file_id, and copy errors are ignored.
     */
    public void createzipfile() {
        File external_path = BravivexApplication.get_external_path();
        File file1 = new File(external_path, file_id + ".zip");
        if (!file1.exists()) {
            int identifier = context.getResources().getIdentifier("raw/" + file_id, null, context.getPackageName());
            InputStream is = context.getResources().openRawResource(identifier);
            try {
                copy(is, file1);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Always deletes and copies the zip again, so it matches the bundled resource; clips already
     * extracted into the folder are kept and reused.
     */
    public void init_zipfile() {
        File external_path = BravivexApplication.get_external_path();
        File file1 = new File(external_path, file_id + ".zip");
        if (file1.exists()) {
            file1.delete();
        }
        int identifier = context.getResources().getIdentifier("raw/" + file_id, null, context.getPackageName());
        InputStream is = context.getResources().openRawResource(identifier);
        try {
            copy(is, file1);
        } catch (IOException e) {
        }
    }


    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Completion timer: it acts only while isPlaying is set and passes null to onCompletion
     * because no MediaPlayer is involved, so listeners must accept null.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                isPlaying = false;
                Log.d(tag, "playsound: end playing.." + current_entry + " id:" + soundId + " file:" + current_file);
                if (listener != null) {
                    listener.onCompletion(null);
                }
            }
        }
    };

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.listener = listener;
    }

    /**
     * This overload is chosen when the argument is a FileOutputStream; the nested finally blocks
     * close both streams even when a read or write fails.
     */
    private void copy(InputStream in, FileOutputStream out) throws IOException {
        try {
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Maps the entry name exactly as passed (e.g. "5" or "5.mp3") to its SoundFile, which holds
     * the pool's sample id.
     */
    public Map soundMap = Collections.synchronizedMap(new HashMap());

    /**
     * Unloads every sample and empties the map, so later loadAndPlay calls extract and load clips
     * again; soundPoolReady and init_index are left unchanged.
     */
    public void de_init() {
        for (Object o : soundMap.keySet()) {
            String key = (String) o;
            SoundFile value = (SoundFile) soundMap.get(key);
            if (value != null) {
                soundPool.unload(value.soundId);
            }
        }
        soundMap.clear();
    }

    /**
     * Does nothing for an entry that is already in soundMap; otherwise it extracts, registers and
     * loads the clip, and its callback moves the startup chain on.
     */
    public void init_sound(String entry) {
        SoundFile soundFile = (SoundFile) soundMap.get(entry);
        if (soundFile == null) {
            File external_path = BravivexApplication.get_external_path();
            File file1 = new File(external_path, file_id + "/");
            if (!file1.exists()) {
                file1.mkdir();
            }
            String entry1 = entry;
            // Only the text before the first dot names the file, so "5" and "5.mp3" both use
            // 5.mp3, while the map key remains the full entry.
            int pos = entry.indexOf(".");
            if (pos >= 0) {
                entry1 = entry.substring(0, pos);
            }

            File file = new File(external_path, file_id + "/" + entry1 + ".mp3");
            ZipEntry ze = null;
            // Extraction tries entry1.mp3, then entry1.wav, then none.mp3, which is saved as
            // none.mp3; e.g. "bilik" with neither file in the zip plays none.mp3.
            if (!file.exists()) {
                File file_zip = new File(external_path, file_id + ".zip");
                if (!file_zip.exists()) {
                    createzipfile();
                }
                if (file_zip.exists()) {
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(file_zip);
                        String file_entry = entry1 + ".mp3";
                        Log.d(tag, "playsound: init file_entry:" + file_entry);
                        ze = zipFile.getEntry(file_entry);
                        if (ze == null) {
                            file_entry = entry1 + ".wav";
                            ze = zipFile.getEntry(file_entry);
                            if (ze == null) {
                                file_entry = "none.mp3";
                                ze = zipFile.getEntry("none.mp3");
                                file = new File(external_path, file_id + "/none.mp3");
                            } else {
                                file = new File(external_path, file_id + "/" + entry1 + ".wav");
                            }
                        }
                        if (ze != null) {
                            Log.d(tag, "playsound: file_entry:" + file_entry);
                            copy(zipFile.getInputStream(ze), new FileOutputStream(file));
                        }
                    } catch (IOException e) {
                    }
                }

            }
            // If nothing could be extracted, no load starts, so no callback follows and the chain
            // stops with soundPoolReady still false.
            if (file.exists()) {
                if (soundFile == null) {
                    Log.d(tag, "playsound: " + entry + ":" + file.getAbsolutePath());
                    soundFile = new SoundFile(context, entry, file.getAbsolutePath(), delay);
                    soundMap.put(entry, soundFile);
                }
                // load is asynchronous; the sample cannot be played until the load-complete
                // callback runs.
                soundFile.soundId = soundPool.load(file.getAbsolutePath(), 5);
                // The pool keeps one load-complete listener, and each call replaces it. The
                // listener ignores the load status and sample id, so a failed load still advances
                // the chain. If loadAndPlay runs before soundPoolReady, its listener replaces this
                // one and the remaining clips are no longer chained.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                        Log.d(tag, "playsound: init_index:" + init_index);
                        init_index++;
                        switch (init_index) {
                            case 1:
                                init_sound("bilik");
                                break;
                            case 2:
                                init_sound("blink");
                                break;
                            case 3:
                                init_sound("nombor");
                                break;
                            case 4:
                                init_sound("0");
                                break;
                            case 5:
                                init_sound("1");
                                break;
                            case 6:
                                init_sound("2");
                                break;
                            case 7:
                                init_sound("3");
                                break;
                            case 8:
                                init_sound("4");
                                break;
                            case 9:
                                init_sound("5");
                                break;
                            case 10:
                                init_sound("6");
                                break;
                            case 11:
                                init_sound("7");
                                break;
                            case 12:
                                init_sound("8");
                                break;
                            case 13:
                                init_sound("9");
                                break;
                            case 14:
                                soundPoolReady = true;
                                break;

                        }
                    }
                });

            }
        }
    }

    /**
     * Milliseconds of the current clip already played; pause adds to it, while stop and
     * loadAndPlay reset it.
     */
    long timeSinceStart = 0;

    /**
     * Resets the play state and cancels any pending completion first. A clip already in soundMap
     * plays at once; otherwise it is extracted and loaded, and playIt runs from the load-complete
     * callback with the same arguments.
     */
    public void loadAndPlay(String entry, final int play_file_index, boolean mute_voice, boolean init_only) {
        String entry1 = entry;
        loaded = false;
        isPlaying = false;
        timeSinceStart = 0;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        SoundFile soundFile = (SoundFile) soundMap.get(entry);
        if (soundFile == null) {
            File external_path = BravivexApplication.get_external_path();
            File file1 = new File(external_path, file_id + "/");
            if (!file1.exists()) {
                file1.mkdir();
            }
            int pos = entry.indexOf(".");
            if (pos >= 0) {
                entry1 = entry.substring(0, pos);
            }
            Log.d(tag, "playsound: filecheck: fileid:" + file_id + " entry:" + entry);
            File file = new File(external_path, file_id + "/" + entry1 + ".mp3");
            ZipEntry ze = null;
            if (!file.exists()) {
                Log.d(tag, "playsound: filecheck: file:" + file.getAbsolutePath() + " not exist!");
                File file_zip = new File(external_path, file_id + ".zip");
                if (!file_zip.exists()) {
                    createzipfile();
                }
                if (file_zip.exists()) {
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(file_zip);
                        String file_entry = entry1 + ".mp3";
                        Log.d(tag, "playsound: file_entry:" + file_entry);
                        ze = zipFile.getEntry(file_entry);
                        if (ze == null) {
                            file_entry = entry1 + ".wav";
                            ze = zipFile.getEntry(file_entry);
                            if (ze == null) {
                                file_entry = "none.mp3";
                                ze = zipFile.getEntry("none.mp3");
                                file = new File(external_path, file_id + "/none.mp3");
                            } else {
                                file = new File(external_path, file_id + "/" + entry1 + ".wav");
                            }
                        }
                        if (ze != null) {
                            Log.d(tag, "playsound: file_entry" + file_entry);
                            copy(zipFile.getInputStream(ze), new FileOutputStream(file));
                        }
                    } catch (IOException e) {
                    }
                }

            }
            if (file.exists()) {
                Log.d(tag, "playsound: path:" + file.getAbsolutePath());

                if (soundFile == null) {
                    soundFile = new SoundFile(context, entry, file.getAbsolutePath(), delay);
                    soundMap.put(entry, soundFile);
                }
                // Computed before the load finishes, because the timer is started later by playIt.
                duration = soundFile.duration + delay;

                soundFile.soundId = soundPool.load(file.getAbsolutePath(), 5);
                soundId = soundFile.soundId;


                // Any load completion calls playIt with this call's arguments, and playIt's
                // !isPlaying check prevents a second start.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                        loaded = true;
                        playIt(play_file_index, mute_voice, init_only);
                    }
                });
            } else {
                // No sound file available: simulate a one second playback so the completion listener still fires
                startTime = System.currentTimeMillis();
                // Uses the same runnable, so pause and stop can cancel this simulated playback
                // too.
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(runnable, 1000);
                isPlaying = true;
            }
            // Set on both the loaded path and the fallback path so that log messages name the
            // requested entry.
            current_entry = entry;
            if (soundFile != null) {
                current_file = soundFile.filePath;
            }
        } else {
            // Cached path: the sample was loaded earlier, so playback starts without waiting for a
            // callback.
            loaded = true;
            current_entry = entry;
            soundId = soundFile.soundId;
            duration = soundFile.duration + delay;
            current_file = soundFile.filePath;
            Log.d(tag, "playsound: entry:" + soundFile.entry + " soundId:" + soundFile.soundId + " duration:" + duration + " file:" + current_file);
            playIt(play_file_index, mute_voice, init_only);
        }
    }

    /**
     * Plays only when the sample is loaded and nothing is playing. Index 0 plays the clip silently
     * (volume 0) but still runs the timer. mute_voice, or init_only with an index above 1, plays
     * nothing new. In those cases, if the previous clip was audible and init_only is set, that
     * clip is played once more. Example: index 1 plays aloud and is remembered; a later init_only
     * call with index 2 replays it; an init_only call with index 3 then plays nothing.
     */
    private void playIt(int play_file_index, boolean mute_voice, boolean init_only) {
        if (loaded && !isPlaying) {
            Log.d(tag, "playsound: start playing.." + current_entry + "delay:" + delay + " duration:" + duration + " timeSinceStart:" + timeSinceStart + " file:" + current_file + " play_file_index:" + play_file_index + " init_only:" + init_only);
            if (timeSinceStart == 0) {
                if (play_file_index == 0 || mute_voice || (init_only && play_file_index > 1)) {
                    Log.d(tag, "playsound: 1.1 start playing.." + current_entry + " duration:" + duration + " timeSinceStart:" + timeSinceStart + " file:" + current_file);
                    if (init_only && last_play) {
                        streamId = soundPool.play(lastSoundId, 1, 1, 5, 0, 1f);
                        Log.d(tag, "playsound: 1.2 start playing.." + current_entry + " duration:" + duration + " timeSinceStart:" + timeSinceStart + " file:" + current_file);
                    }
                    last_play = false;
                    if (play_file_index == 0) {
                        streamId = soundPool.play(soundId, 0, 0, 5, 0, 1f);
                    }
                } else {
                    streamId = soundPool.play(soundId, 1, 1, 5, 0, 1f);
                    last_play = true;
                    lastSoundId = soundId;
                }
                Log.d(tag, "playsound: 1. start playing.." + current_entry + " duration:" + duration + " timeSinceStart:" + timeSinceStart + " file:" + current_file);
            } else {
                // A non-zero timeSinceStart means the stream was paused, so it is resumed instead
                // of restarted.
                soundPool.resume(streamId);
            }
            Log.d(tag, "playsound: 2.start playing.." + current_entry + " duration:" + duration + " timeSinceStart:" + timeSinceStart + " file:" + current_file);
            startTime = System.currentTimeMillis();
            handler = new Handler(Looper.getMainLooper());
            // The timer covers only the remaining time, and it runs on the main thread, so the
            // completion listener is called there.
            handler.postDelayed(runnable, duration - timeSinceStart);
            isPlaying = true;
            Log.d(tag, "playsound: 3.start playing.." + current_entry + " duration:" + duration + " timeSinceStart:" + timeSinceStart + " file:" + current_file);
        }
    }
}
