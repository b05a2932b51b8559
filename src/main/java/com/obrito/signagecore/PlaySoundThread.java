/*
 * Builds the spoken announcement for one queue call and plays it entry by entry through the shared
 * SoundPoolPlayer. run goes ahead only when the player reports its sound pool ready; otherwise it
 * clears the application's sound-playing flag at once. play_sound fills play_list with QueueVoice
 * entries: a chime, "nombor", each digit of the number, the terminal type and the terminal id,
 * optionally repeated in a second language. Play then works through the list from its head. Each
 * Play call handles the head entry, and the completion listener it registers removes that entry
 * and calls Play again, so play_list and total_completion are shared across these callbacks.
 */
package com.obrito.signagecore;

import android.media.MediaPlayer;
import android.util.Log;

import com.obrito.signagelib.QueueVoice;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class PlaySoundThread implements Runnable{
	SoundPoolPlayer soundPoolPlayer = null;
	public boolean dual_lang_voice = false;
    public boolean initial_voice = false;
    /**
     * Passed to loadAndPlay and incremented at the end of every Play call, including calls that
     * only handle a language-switch entry.
     */
    private int play_file_index = 0;
    public ArrayList<QueueVoice> play_list =  new ArrayList<QueueVoice>();
    public GLSignageEx mRenderer = null;
    public boolean mute_voice = false;
    private String tag = "playSoundThread";
    /**
     * Counts the clips finished since play_sound last reset it; when initial_voice is set, this
     * count alone decides whether another clip follows.
     */
    private int total_completion = 0;
    String terminal_label;
    String roomtype;
    String number;
    String id;
    MixedArray mixed_queue;

	
	public PlaySoundThread(SoundPoolPlayer soundPoolPlayer, String terminal_label, String roomtype, String number, String id, MixedArray mixed_queue){
		this.soundPoolPlayer = soundPoolPlayer;
		this.terminal_label = terminal_label;
		this.roomtype = roomtype;
		this.number = number;
		this.id = id;
		this.mixed_queue = mixed_queue;
	}

    @Override
    public void run() {
		if(soundPoolPlayer.soundPoolReady) {
			play_sound();
	    }
		else {
			BravivexApplication.set_sound_playing(false);
		}
    }
    
    /**
     * Returns the input unchanged, because every branch formats s with "%s", so the given name is
     * used as the sound entry as it is.
     */
    String get_this_file(String s) {
    	String name = s;
    	if(s.equals("0")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("1")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("2")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("3")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("4")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("5")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("7")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("blink")) {
    		name = String.format("%s", s);
    	}
    	else if(s.equals("nombor")) {
    		name = String.format("%s", s);
    	}
    	else {
    		name = String.format("%s", s);
    	}
    	return name;
    }

    QueueVoice get_file(String str_file, int delay) {
    	QueueVoice qv = null;
    	String file = get_this_file(str_file);
    	Log.d(tag, "playsound: get_file:"+file);
		qv = new QueueVoice(file, delay);
    	return qv;
    }

    private void play_sound() {
		total_completion = 0;
    	String terminal_type = "";
    	String terminal_id = "";
    	// The label is parsed only when roomtype or id is empty. Its first token picks the type,
    	// ignoring case: "counter" or "kaunter" gives "kaunter", and "room" or "bilik" gives
    	// "bilik". Its second token becomes terminal_id, so "Counter 3" yields "kaunter" and "3",
    	// and any further tokens are dropped.
    	if(terminal_label.length() > 0) {
    		if(roomtype.length() == 0 || this.id.length() == 0) {
    			StringTokenizer st = new StringTokenizer(terminal_label);
    			int i = 0;
    			while(st.hasMoreElements()) {
    				String elem = (String)st.nextElement();
    				i = i + 1;
    				if(i == 1) {
    					if(elem.toLowerCase().equals("kaunter")) { terminal_type = "kaunter"; }
    					if(elem.toLowerCase().equals("counter")) { terminal_type = "kaunter"; }
    					if(elem.toLowerCase().equals("bilik")) { terminal_type = "bilik"; }
    					if(elem.toLowerCase().equals("room")) { terminal_type = "bilik"; }
    				}
    				if(i == 2) {
    					terminal_id = elem;
    				}
    			}
    		}
    	}
    	Log.d(tag, "playsound: play_sound:"+ terminal_label+" roomtype:"+roomtype+" id:"+id+" terminal_type:"+terminal_type+" terminal_id:"+terminal_id);
		play_list.add(get_file("1", 0));
		play_list.add(get_file("blink", 0));
		play_list.add(get_file("nombor", soundPoolPlayer.queue_voice_delay));
		// Each character becomes its own entry, so number "105" queues "1", "0" and "5", each with
		// queue_voice_delay.
		for(int i=0; i<number.length(); i++) {
    		char c = number.charAt(i);
    		play_list.add(get_file(String.format("%c", c), soundPoolPlayer.queue_voice_delay));
    	}
    	
    	// An explicit roomtype wins over the type parsed from the label, and "kaunter" is used
    	// when neither exists.
    	if(roomtype.length() > 0) {
    		QueueVoice qv = new QueueVoice(roomtype, soundPoolPlayer.queue_voice_delay);
    		play_list.add(qv);
    	}
    	else if(terminal_type.length() > 0) {
    		QueueVoice qv = new QueueVoice(terminal_type, soundPoolPlayer.queue_voice_delay);
    		play_list.add(qv);
    	}
        else {
            QueueVoice qv = new QueueVoice("kaunter", soundPoolPlayer.queue_voice_delay);
            play_list.add(qv);
        }
    	
    	// id is split on whitespace, with one entry per token; when there is neither an id nor a
    	// parsed terminal id, the fallback entry is "1".
    	if(this.id.length() > 0) {
    		String id = this.id;
    		StringTokenizer st = new StringTokenizer(id);
			while(st.hasMoreElements()) {
				String elem = (String)st.nextElement();
				play_list.add(get_file(elem, soundPoolPlayer.queue_voice_delay));
			}
    	} else if(terminal_id.length() > 0) {
    		StringTokenizer st = new StringTokenizer(terminal_id);
			while(st.hasMoreElements()) {
				String elem = (String)st.nextElement();
				play_list.add(get_file(elem, soundPoolPlayer.queue_voice_delay));
			}
		} else play_list.add(get_file("1", soundPoolPlayer.queue_voice_delay));

		// The second pass names the other language: "english" when file_id is "malay", otherwise
		// "malay". It repeats the announcement with queue_voice_delay2 and without the leading "1"
		// entry. A final "." entry then switches back to the original file_id.
		if(dual_lang_voice) {
    		String s = soundPoolPlayer.file_id;
    		String s2 = "malay";
    		if(s.equals("malay")) s2 = "english";
    		// entries starting with "." switch the voice language
    		QueueVoice qv = new QueueVoice("."+s2, 0);
    		play_list.add(qv);

    		play_list.add(get_file("blink", 0));
    		play_list.add(get_file("nombor", soundPoolPlayer.queue_voice_delay2));
    		for(int i=0; i<number.length(); i++) {
        		char c = number.charAt(i);
        		play_list.add(get_file(String.format("%c", c), soundPoolPlayer.queue_voice_delay2));
        	}
    		
        	if(roomtype.length() > 0) {
        		QueueVoice qv2 = new QueueVoice(roomtype, soundPoolPlayer.queue_voice_delay2);
        		play_list.add(qv2);
        	}
        	else if(terminal_type.length() > 0) {
        		QueueVoice qv2 = new QueueVoice(terminal_type, soundPoolPlayer.queue_voice_delay2);
        		play_list.add(qv2);
        	}
            else {
                QueueVoice qv2 = new QueueVoice("kaunter", soundPoolPlayer.queue_voice_delay2);
                play_list.add(qv2);
            }
        	
        	if(this.id.length() > 0) {
        		String id = this.id;
        		StringTokenizer st = new StringTokenizer(id);
    			while(st.hasMoreElements()) {
    				String elem = (String)st.nextElement();
    				play_list.add(get_file(elem, soundPoolPlayer.queue_voice_delay2));
    			}
        	} else if(terminal_id.length() > 0) {
        		StringTokenizer st = new StringTokenizer(terminal_id);
    			while(st.hasMoreElements()) {
    				String elem = (String)st.nextElement();
    				play_list.add(get_file(elem, soundPoolPlayer.queue_voice_delay2));
    			}
    		} else play_list.add(get_file("1", soundPoolPlayer.queue_voice_delay2));

        	
        	QueueVoice qv3 = new QueueVoice("."+s, soundPoolPlayer.queue_voice_delay2);
    		play_list.add(qv3);
    	}

		play_file_index = 0;

		Play();
    }

    void Play() {
        // Each completion drops the finished head entry and continues while entries remain, unless
        // initial_voice is set. In that case, or once the list is empty, another clip starts only
        // while fewer than two have completed; after that the list is cleared and the playing flag
        // is reset.
        soundPoolPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
				Log.d(tag, "soundPoolPlayer.completion");
				total_completion++;
				play_list.remove(0);
				if(play_list.size() > 0 && !initial_voice) {
			    	Play();
				}
				else {
					if(total_completion < 2) {
						Play();
					}
					else {
						play_list.clear();
						BravivexApplication.set_sound_playing(false);
					}
				}
            }
        });

		QueueVoice qv = play_list.get(0);
		soundPoolPlayer.delay = qv.delay;
		String entry = qv.entry;
		if(dual_lang_voice) soundPoolPlayer.de_init();
		// A "." entry plays nothing. It sets the player's file_id to the rest of the entry,
		// rebuilds with createzipfile, removes itself and moves straight on to the next entry
		// without waiting for a completion; if it was the last entry, the playing flag is cleared.
		// The substring call needs a non-empty entry.
		if(entry.substring(0, 1).equals(".")) {
			soundPoolPlayer.file_id = entry.substring(1);
			soundPoolPlayer.createzipfile();
			play_list.remove(0);
			if(play_list.size() > 0) {
				// The queue display's blink count restarts before the next entry plays.
				mRenderer.queueDisplayPlugin.total_blink = 0;
				Play();
			}
			else BravivexApplication.set_sound_playing(false);
		} else soundPoolPlayer.loadAndPlay(entry, play_file_index, mute_voice, initial_voice);
		play_file_index += 1;
    }
}
