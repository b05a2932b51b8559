/*
 * Keeps an entry name and file path, and reads the media duration in milliseconds from file
 * metadata when constructed.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundFile {
	public String entry;
	Context context;
	public String filePath;
	public long duration=0;//milisecond
	public int soundId=0;

	public SoundFile(Context mContext, String entry, String filePath, int id) {
		this.context = mContext;
		// entry is set before getDuration so its log line shows the entry name.
		this.entry = entry;
		getDuration(filePath);
		this.filePath = filePath;
	}

	private void getDuration(String mediaPath)
	{
		File mfile = new File(mediaPath);
		// A missing file leaves duration at 0.
		if (!mfile.exists()) {
			Log.d("playsound", mediaPath + " not exist!");
			return;
		}
		android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
		retriever.setDataSource(mediaPath);
		// Absent duration metadata leaves duration 0.
		String durationText = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (durationText != null)
			duration =Integer.parseInt(durationText);//mS

		Log.d("playsound", "entry:"+entry+" duration:" + duration + " file:"+mediaPath);

	}
	/**
	 * Measures length by preparing a MediaPlayer and adds 200 ms, but the result goes only to the
	 * log; the local variable hides the duration field.
	 */
	private void getSoundDuration(String soundFileName)
	{
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(soundFileName);
			player.prepare();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			int mDuration = player.getDuration();
			player.release();
			int duration = mDuration + 200;// add an extra 200 ms
			Log.d("playsound", "entry:"+entry+" duration:"+duration);
		} catch (IOException e) {
		}

	}

}
