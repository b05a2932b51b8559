/*
 * Drives the touch kiosk layer of a queue display: it builds the service buttons, their info boxes
 * and a yes/no prompt with a numeric phone keypad, lays them all out again each frame, and turns
 * touches into service-start intents. genTicketService merges incoming services into the
 * renderer's shared service_array and then builds textures: gen_prompt_interface for the prompt,
 * create_button_image for one PNG holding every title, then gen_service_button per service, which
 * reads the yy/hh/ww offsets that create_button_image wrote. update_service_button runs per frame
 * and TouchScreenResponse per touch. Both share prompt_visible, parentPage, service_selected,
 * selected_button, wait_time_lapse and the renderer's phoneno, and hold the renderer mutex while
 * they touch them.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class QTicketPlugin {
	private final String tag = "qTicketPlugin";
	/**
	 * When true, the font-size search in create_button_image also requires every title to fit on
	 * one line, not just within 146 px of height, so long titles come out smaller.
	 */
	public boolean single_line = false;
	/**
	 * When true, each button's cap letter is its position in the layout (A for the first counted
	 * button, B for the second, and so on) rather than the first letter of its Title or Service.
	 */
	public boolean qticket_alphabet = false;
	/**
	 * Gates most click sounds; the QoS branch of TouchScreenResponse plays the reject click when
	 * rating is blocked whether or not this is set.
	 */
	public boolean sound_play_enabled = true;
	/**
	 * Chooses what a touch on a real service does: true opens the yes/no prompt (with keypad when
	 * phone entry is on), false sends the ticket intent at once with no confirmation.
	 */
	public boolean display_prompt = false;
	/**
	 * Switches update_service_button to a two-column grid; row heights are then based on about
	 * half as many rows.
	 */
	public boolean two_column_print_display = false;
	/**
	 * Central prompt flag: it shows the prompt textures and labels, moves every service button to
	 * the top or out of the 0..1 range, and starts the prompt timeout in update_service_button.
	 */
	public boolean prompt_visible = false;
	/**
	 * The value sent as meta_value when the prompt is confirmed: a Service name, or "rate1" to
	 * "rate5" in QoS mode; empty means nothing is selected.
	 */
	public String service_selected = "";
	/**
	 * Name of the open sub-page; empty means the main page. When set, only services whose Mode
	 * equals it take layout slots, and it is set by touching an entry whose isservice is false.
	 */
	public String parentPage;
	/**
	 * Time a pressed keypad key stays darkened, in the same units as the frame time xtm that
	 * update_click_num adds up.
	 */
	public float max_click_time = 250;
	/**
	 * One counter shared by every keypad key; setClick and the delete key reset it, and each
	 * pressed key adds xtm to it every frame.
	 */
	public float click_time_lapse = 0;
	/**
	 * Pixel size of the plain button shape drawn at the top of service_image.png;
	 * gen_service_button uses it as the source rectangle of each "button_" texture, and
	 * create_button_image starts the title strip below it.
	 */
	private int button_ww = 500, button_hh = 80;

	/**
	 * 5 * 5000 = 25000 units of xtm: an open prompt or sub-page closes once wait_time_lapse goes
	 * past this, and every key or button touch resets the count to zero.
	 */
	public float max_wait_time = 5 * 5000,
			wait_time_lapse = 0;
	/**
	 * The button whose touch opened the prompt or sub-page. The no and yes handlers clear its
	 * pressed flag, so it must be set before either can be touched.
	 */
	public TextureObject selected_button = null;

	/**
	 * Enables the NEXT, CALLING and IN QUEUE boxes on visible service buttons.
	 */
	public boolean queue_info = false;
	/**
	 * RGBA colours in the 0..1 range, assigned to the button, cap-letter, title and info-box
	 * objects on every frame, so changes take effect on the next frame.
	 */
	public float[] button_back_color = new float[]{0f, 0f, 1f, 0.8f},
			service_cap_color = new float[]{1f, 0f, 0f, 1},
			service_text_color = new float[]{1f, 1f, 1f, 1f},
			queue_info_backgnd_color = new float[]{1f, 1f, 1f, 0.6f},
			queue_info_title_color = new float[]{0f, 0f, 0f, 1f},
			queue_info_val_color = new float[]{1f, 0.5f, 0f, 1f};

	/**
	 * Only stores the renderer; no textures are built until genTicketService runs.
	 */
	public QTicketPlugin(GLSignageEx xrenderer) {
		this.parentPage = "";
		queue_info = false;
		mRenderer = xrenderer;
	}

	/**
	 * Formats a phone string for the prompt title by inserting separators after fixed indexes,
	 * chosen by total length. Under 13 characters a dash follows index 4 and a space index 7, so
	 * "+61234567890" (12 characters) becomes "+6123-456 7890". Exactly 13 puts the space after
	 * index 8. 14 or more puts the dash after index 5 and spaces after indexes 9 and 13. An empty
	 * string gives "", and a string too short to reach an index simply gets no separator there.
	 */
	public String filter_phoneno(String xfiltered) {		
		String rs = "";
		if(xfiltered.length()<13)	{
			for (int i = 0; i < xfiltered.length(); i++) {
				rs += xfiltered.charAt(i);
				if (i == 4)
					rs += "-";
				if (i == 7)
					rs += " ";
			}
		}	
	else  if(xfiltered.length()<14)	{
		for (int i = 0; i < xfiltered.length(); i++) {
			rs += xfiltered.charAt(i);
			if (i == 4)
				rs += "-";
			if (i == 8)
				rs += " ";
		}
		} else {		
		for (int i = 0; i < xfiltered.length(); i++) {
			rs += xfiltered.charAt(i);
			if (i == 5)
				rs += "-";
			if (i == 9)
				rs += " ";
			if (i == 13)
				rs += " ";
		}
	}
		return rs;

	}

	/**
	 * Entry point for a new service list: reads the JSON array text from the intent's "jarray"
	 * extra. A missing extra, an empty array or unparsable text leaves every texture and service
	 * untouched.
	 */
	public void genTicketService(String xmsg, Intent intent) {
		String jsonString = intent.getStringExtra("jarray");
		if (jsonString != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonString);
				if (jsonArray.length() > 0) {
					// This runs under the renderer mutex so the draw loop never sees service_array
					// or bitmap_list half updated. The mutex is released in finally, even when the
					// rebuild throws.
					mRenderer._mutex.lock();
					try {
					// Rebuilds the prompt textures and text objects on every call that reaches
					// this point, before the services are merged.
					mRenderer.qTicketPlugin.gen_prompt_interface();
					for (int ii = 0; ii < jsonArray.length(); ii++) {
						try {

							// Merge by Service name: an entry whose Service already exists in
							// service_array is dropped, so the first copy and its fields win. A
							// bad element skips only itself.
							JSONObject de_json = jsonArray.getJSONObject(ii);
							boolean bfound = false;
							for (int j = 0; j < mRenderer.queueDisplayPlugin.service_array.length(); j++)
								if (mRenderer.queueDisplayPlugin.service_array
										.getJSONObject(j).optString("Service")
										.equals(de_json.optString("Service"))) {
									bfound = true;
									break;
								}
							if (!bfound) {
								mRenderer.queueDisplayPlugin.service_array
										.put(de_json);
							}
						} catch (org.json.JSONException ex) {
						}
					}

					// Button textures are built only when the renderer is in both queue display
					// and printer display modes; otherwise the merged services are stored with
					// nothing to draw them.
					if (mRenderer.queue_display_mode
							&& mRenderer.printer_display_mode) {
						// Must come before gen_service_button, because it renders every title into
						// service_image.png and writes each entry's yy, hh and ww, which
						// gen_service_button reads as source rectangles.
						mRenderer.qTicketPlugin.create_button_image();
						// Iterates the whole merged array, so services kept from earlier calls get
						// textures again alongside the new ones.
						for (int i = 0; i < mRenderer.queueDisplayPlugin.service_array
								.length(); i++) {
							JSONObject butt_service = mRenderer.queueDisplayPlugin.service_array
									.getJSONObject(i);

							mRenderer.qTicketPlugin.gen_service_button(i,
									butt_service);
							Log.d(tag, xmsg + ":butt_service: "
									+ butt_service.toString());
						}
					}
					} finally {
						mRenderer._mutex.unlock();
					}
				}
			} catch (org.json.JSONException e) {
			}
		}
	}
	public GLSignageEx mRenderer;

	/**
	 * Plays a one-shot feedback sound: type 1 is the reject sound (puck4) and any other value the
	 * accept sound (bottle_pop_1). Each call creates its own MediaPlayer on the music stream, so
	 * rapid taps overlap instead of cutting each other off.
	 */
	public void play_click(int xtype) {
		MediaPlayer mediaPlayer = null;
		if (xtype != 1)
			mediaPlayer = MediaPlayer.create(mRenderer.mContext,
					com.obrito.signagelib.R.raw.bottle_pop_1);
		else
			mediaPlayer = MediaPlayer.create(mRenderer.mContext, com.obrito.signagelib.R.raw.puck4);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mediaPlayer.setLooping(false);

		Log.d("debug_msg", "puck sound start");

		mediaPlayer.start(); // no need to call prepare(); create() does that
								// for you

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();

				Log.d("debug_msg", "puck sound stop");
			}
		});
	}

	/**
	 * Handles a digit key: marks the key pressed (update_click_num darkens it and restarts its
	 * timer), appends the digit while phoneno is under 18 characters and redraws the formatted
	 * title. At 18 characters the digit is dropped and the reject sound plays instead.
	 */
	public void setClick(TextureObject tex, String xval) {
		tex.horz_mirror = true;
		click_time_lapse = 0;
		if (mRenderer.phoneno.length() < 18) {
			mRenderer.phoneno += xval;
			mRenderer.tm.putText("prompt_title",
					filter_phoneno(mRenderer.phoneno));
			if (sound_play_enabled)
				play_click(0);
		} else {
			if (sound_play_enabled)
				play_click(1);
		}
	}

	/**
	 * Touch handler; xmessage.obj must be the touched TextureObject, and its id selects the
	 * action. The whole handler runs under the renderer mutex, so it never interleaves with a
	 * layout pass or a service rebuild.
	 */
	public void TouchScreenResponse(String xmetavalue, Message xmessage) {
		TextureObject buttonObject = (TextureObject) xmessage.obj;
		Log.d(tag, buttonObject.id + " display_mode:"
				+ buttonObject.display_mode);
		mRenderer._mutex.lock();
		if (buttonObject.id.equals("progress_backgnd")) {
		}

		// QoS rating buttons. Rating is blocked when the active queue number is non-empty and
		// equals rated_queue_num (that number was already rated), or while rate_lapsed is above
		// zero after a rating; a blocked touch only plays the reject sound.
		if (mRenderer.qosPluggin.qos_mode) {
			boolean enabled = true;
			enabled = !(mRenderer.queueDisplayPlugin.active_queue_num.length() > 0 && mRenderer.queueDisplayPlugin.active_queue_num
					.equals(mRenderer.queueDisplayPlugin.rated_queue_num));
			if ((mRenderer.queueDisplayPlugin.rate_lapsed > 0))
				enabled = false;
			if (enabled) {
				// Each rate button stores its own id as service_selected and opens the prompt; the
				// five branches differ only in that id.
				if (buttonObject.id.equals("rate1")) {
					if (sound_play_enabled)
						play_click(0);
					service_selected = "rate1";
					selected_button = buttonObject;
					prompt_visible = true;
					wait_time_lapse = 0;
				} else if (buttonObject.id.equals("rate2")) {
					if (sound_play_enabled)
						play_click(0);
					service_selected = "rate2";
					selected_button = buttonObject;
					prompt_visible = true;
					wait_time_lapse = 0;
				} else if (buttonObject.id.equals("rate3")) {
					if (sound_play_enabled)
						play_click(0);
					service_selected = "rate3";
					selected_button = buttonObject;
					prompt_visible = true;
					wait_time_lapse = 0;
				} else if (buttonObject.id.equals("rate4")) {
					if (sound_play_enabled)
						play_click(0);
					service_selected = "rate4";
					selected_button = buttonObject;
					prompt_visible = true;
					wait_time_lapse = 0;
				} else if (buttonObject.id.equals("rate5")) {
					if (sound_play_enabled)
						play_click(0);
					service_selected = "rate5";
					selected_button = buttonObject;
					prompt_visible = true;
					wait_time_lapse = 0;
				}
			} else
				play_click(1);
		}

		// Delete key: drops the last character but never empties phoneno. From "+6" it goes to
		// "+", and a further press on "+" only plays the reject sound, since the length is not
		// above 1.
		if (buttonObject.id.equals("del_backgnd")) {
			buttonObject.horz_mirror = true;
			click_time_lapse = 0;
			wait_time_lapse = 0;
			if (mRenderer.phoneno.length() > 1) {
				mRenderer.phoneno = mRenderer.phoneno.substring(0,
						mRenderer.phoneno.length() - 1);
				mRenderer.tm.putText("prompt_title",
						filter_phoneno(mRenderer.phoneno));
				if (sound_play_enabled)
					play_click(0);
			} else {
				if (sound_play_enabled)
					play_click(1);
			}
		} else if (buttonObject.id.equals("0_backgnd")) {
			// Digit keys map id "N_backgnd" to digit N and also restart the prompt timeout, so
			// typing keeps the prompt open.
			setClick(buttonObject, "0");
			wait_time_lapse = 0;
		} else if (buttonObject.id.equals("1_backgnd")) {
			setClick(buttonObject, "1");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("2_backgnd")) {
			setClick(buttonObject, "2");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("3_backgnd")) {
			setClick(buttonObject, "3");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("4_backgnd")) {
			setClick(buttonObject, "4");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("5_backgnd")) {
			setClick(buttonObject, "5");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("6_backgnd")) {
			setClick(buttonObject, "6");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("7_backgnd")) {
			setClick(buttonObject, "7");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("8_backgnd")) {
			setClick(buttonObject, "8");
			wait_time_lapse = 0;

		} else if (buttonObject.id.equals("9_backgnd")) {
			setClick(buttonObject, "9");
			wait_time_lapse = 0;

		}
		// No button: closes the prompt, clears the pressed look of the button that opened it, and
		// returns to the main page with nothing selected.
		if (buttonObject.id.equals("no_backgnd")) {
			prompt_visible = false;
			wait_time_lapse = 0;
			selected_button.horz_mirror = false;
			if (sound_play_enabled)
				play_click(0);
			parentPage = "";
			service_selected = "";
		} else if (buttonObject.id.equals("yes_backgnd")) {
			wait_time_lapse = 0;
			boolean error = false;
			// Rejects a number of exactly 11 characters (more than 10 and fewer than 12). For
			// example "+6" plus nine digits is refused with the reject sound and the prompt stays
			// open, while 12 characters pass and 10 or fewer pass but are sent with an empty
			// phone.
			if (mRenderer.phoneno.length() > 10 && mRenderer.phoneno.length() < 12) {
				error = true;
				if (sound_play_enabled)
					play_click(1);
			}

			if (!error) {
				selected_button.horz_mirror = false;
				if (sound_play_enabled)
					play_click(0);
				// Ticket request: the JSON carries id 6000, the phone (only when longer than 10
				// characters) and the selected service; id, the JSON text and meta_value are also
				// set as separate extras on the intent from getOnceService.
				if (!mRenderer.qosPluggin.qos_mode) {
					Intent msgIntent = mRenderer.settingPlugin.mActivity
							.getOnceService();
					JSONObject json = new JSONObject();
					try {
						json.put("id", 6000);
						if (mRenderer.phoneno.length() > 10)
							json.put("phone", mRenderer.phoneno);
						else
							json.put("phone", "");
						json.put("meta_value", service_selected);
						msgIntent.putExtra("id", json.optInt("id"));
						msgIntent.putExtra("json", json.toString());
						msgIntent.putExtra("meta_value",
								json.optString("meta_value"));
						mRenderer.mContext.startService(msgIntent);
					} catch (org.json.JSONException e) {
					}

				} else {
					// Rating: blocks further ratings for freeze_time minutes, converted to
					// milliseconds, so freeze_time 2 gives 2 * 60 * 1000 = 120000. The JSON uses
					// id 6001 and carries the active queue numbers and total_rate.
					mRenderer.queueDisplayPlugin.rate_lapsed = mRenderer.queueDisplayPlugin.freeze_time * 60 * 1000;
					Intent msgIntent = mRenderer.settingPlugin.mActivity
							.getOnceService();
					JSONObject json = new JSONObject();
					try {
						json.put("id", 6001);
						json.put("active_queue_num",
								mRenderer.queueDisplayPlugin.active_queue_num);
						json.put("active_real_queue_num",
								mRenderer.queueDisplayPlugin.active_real_queue_num);
						json.put("total_rate",
								mRenderer.queueDisplayPlugin.total_rate);
						json.put("meta_value", service_selected);
						msgIntent.putExtra("id", json.optInt("id"));
						msgIntent.putExtra("json", json.toString());
						msgIntent.putExtra("meta_value",
								json.optString("meta_value"));
						mRenderer.mContext.startService(msgIntent);
						// Recorded only after startService returns, so a JSONException before it
						// leaves the number ratable again.
						mRenderer.queueDisplayPlugin.rated_queue_num = mRenderer.queueDisplayPlugin.active_queue_num;
					} catch (org.json.JSONException e) {
					}				}

				// Success path closes the prompt and resets page and selection; the 11-character
				// error path skips this and leaves everything open.
				parentPage = "";
				service_selected = "";
				prompt_visible = false;
				wait_time_lapse = 0;
			}
		} else {
			// Any other id is matched against "button_" + Service for each entry; only the first
			// match acts, because of the break.
			for (int i = 0; i < mRenderer.queueDisplayPlugin.service_array
					.length(); i++) {
				try {
					JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
							.getJSONObject(i);
					if (buttonObject.id.equals("button_"
							+ de_json.optString("Service"))) {

						// isservice defaults to true when the key is absent; gen_service_button
						// sets it to true only when nqueue is present and not "0". A false entry
						// acts as a group that opens a sub-page instead of issuing a ticket.
						boolean bBlankResponse = true;						
						if(de_json.has("isservice")) bBlankResponse = de_json.getBoolean("isservice");						
						if (bBlankResponse){
							// A real service carrying a barcode key only shows a message; no
							// prompt opens and no intent is sent.
							if(de_json.has("barcode")){
								mRenderer.showMsg("Please scan your iQ barcode!");
							} else {							
								if(display_prompt) { 
							if(sound_play_enabled) play_click(0);
							prompt_visible = true;
							wait_time_lapse = 0;
							// With phone entry on, each new prompt restarts the number at "+6", so
							// digits typed for an earlier prompt are discarded.
							if(mRenderer.phoneno_entry)	 {
								mRenderer.phoneno = "+6";								
								mRenderer.tm.putText("prompt_title",
										mRenderer.phoneno);
							}
							buttonObject.horz_mirror = true;
							selected_button = buttonObject;
							service_selected = de_json.optString("Service");
							} else
								{
								// No-prompt path: sends the id 6000 request with only the service
								// name, no phone, and leaves the page and selection cleared.
								if (sound_play_enabled)
								play_click(0);	
									Intent msgIntent = mRenderer.settingPlugin.mActivity
											.getOnceService();
									JSONObject json = new JSONObject();
									json.put("id", 6000);
									json.put("meta_value",
											de_json.optString("Service"));
									msgIntent.putExtra("id", json.optInt("id"));
									msgIntent.putExtra("json", json.toString());
									msgIntent.putExtra("meta_value",
											json.optString("meta_value"));
									mRenderer.mContext.startService(msgIntent);
									parentPage = "";
									service_selected = "";
									wait_time_lapse = 0;
								}
							}
						} else {
							// Group entries toggle the sub-page. With a sub-page open, touching
							// any group closes it; otherwise the touched group opens the page
							// named by its Service, which then lists the entries whose Mode equals
							// that name.
							if (parentPage.length() > 0) {
								parentPage = "";
								service_selected = "";
								buttonObject.horz_mirror = false;
								wait_time_lapse = 0;
							} else {
								buttonObject.horz_mirror = true;
								selected_button = buttonObject;
								service_selected = de_json
										.optString("Service");
								parentPage = de_json.optString("Service");
								wait_time_lapse = 0;
							}
						}
						break;
					}
				} catch (org.json.JSONException ex) {
				}
			}
		}
		mRenderer._mutex.unlock();
	}

	/**
	 * Positions one keypad key and shows its press state. A pressed key (horz_mirror true) is
	 * drawn dark grey and adds xtm to the shared click_time_lapse; once that reaches
	 * max_click_time (250) the key turns white again. Inputs are screen fractions converted to
	 * pixels, so xx 0.2 on a 1080 px wide screen is 216 px.
	 */
	void update_click_num(TextureObject xtex, float xtm, float xx, float xy,
			float xw, float xh) {
		float wobble_color[] = null;

		if (!xtex.horz_mirror) {
			wobble_color = new float[] { 1f, 1f, 1f, 1f };
		} else {
			wobble_color = new float[] { 0.15f, 0.15f, 0.15f, 1f };
			click_time_lapse += xtm;
			if (click_time_lapse >= max_click_time) {
				click_time_lapse = 0;
				xtex.horz_mirror = false;
			}
		}

		xtex.color = wobble_color;
		xtex.convertTextToTriangleInfo(xx * mRenderer.mScreenWidth, xy
				* mRenderer.mScreenHeight, xw * mRenderer.mScreenWidth, xh
				* mRenderer.mScreenHeight, xtex.s_x, xtex.s_y, xtex.s_w,
				xtex.s_h, xtex.color);
	}

	/**
	 * Per-frame layout of the prompt, keypad and service buttons, called with the frame time xtm.
	 * xenabled gates whether any service button is shown or counted, so false hides them all while
	 * the prompt can still appear.
	 */
	void update_service_button(boolean xenabled, long xt, long xtm) {
		// Prompt timeout: once more than max_wait_time (25000) has built up with no touch, the
		// prompt closes and the page and selection reset.
		if (prompt_visible) {
			wait_time_lapse += xtm;
			if (wait_time_lapse > max_wait_time) {
				wait_time_lapse = 0;
				parentPage = "";
				service_selected = "";
				prompt_visible = false;
			}
		}
		// active_button counts the layout slots. On the main page, entries with Mode "main",
		// "term" or "" count; entries with no Mode key never count.
		int active_button = 0;
		if (parentPage.length() == 0) {
			for (int i = 0; i < mRenderer.queueDisplayPlugin.service_array
					.length(); i++) {
				try {
					JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
							.getJSONObject(i);
					if (de_json.has("Mode")) {

						String serviceMode = de_json.optString("Mode");
						if (serviceMode.equals("main")
								|| serviceMode.equals("term")
								|| serviceMode.length() == 0)
							active_button++;
					}
				} catch (org.json.JSONException ex) {
				}
			}
		} else {
			// The sub-page timer runs only while the prompt is hidden, because the prompt's own
			// timer above already adds xtm when it is shown.
			if (!prompt_visible) {
				wait_time_lapse += xtm;
			}
			if (wait_time_lapse > max_wait_time) {
				wait_time_lapse = 0;
				parentPage = "";
				service_selected = "";
			}
			for (int i = 0; i < mRenderer.queueDisplayPlugin.service_array
					.length(); i++) {
				try {
					JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
							.getJSONObject(i);
					if (de_json.has("Mode")) {
						String serviceMode = de_json.optString("Mode");
						if (serviceMode.equals(parentPage))
							active_button++;
					}
				} catch (org.json.JSONException ex) {
				}
			}
		}
		// A sub-page with no matching entries falls back to the main page and recounts the main
		// entries, so the screen is never left with no buttons.
		if (active_button == 0 && parentPage.length() > 0) {
			parentPage = "";
			for (int i = 0; i < mRenderer.queueDisplayPlugin.service_array
					.length(); i++)
				try {
					JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
							.getJSONObject(i);
					if (de_json.has("Mode")) {
						String serviceMode = de_json.optString("Mode");
						if (serviceMode.equals("main")
								|| serviceMode.equals("term")
								|| serviceMode.length() == 0)
							active_button++;
					}
				} catch (org.json.JSONException ex) {
				}

		}

		// Row height as a fraction of the screen: the space between top and bottom bars divided by
		// the slot count. With top_h 0.1, bottom_h 0.1 and 5 buttons this gives 0.8 / 5 = 0.16;
		// two columns divide by 5 * 0.6 = 3, giving about 0.267.
		float button_h_1 = 0f;
		if (active_button > 0 && !two_column_print_display)
			button_h_1 = (1f - (mRenderer.layoutPlugin.top_h + mRenderer.layoutPlugin.bottom_h))
					/ ((float) active_button);

		float delta_space = 0.6f;
		if (active_button > 0 && two_column_print_display)
			button_h_1 = (1f - (mRenderer.layoutPlugin.top_h + mRenderer.layoutPlugin.bottom_h))
					/ (((float) active_button) * delta_space);

		// Caps the row height at 0.2 in landscape and 0.15 in portrait, so a single button gives
		// 0.2 rather than 0.8.
		if (!mRenderer.potrait_mode) {
			if (button_h_1 > 0.2f)
				button_h_1 = 0.2f;
		} else {
			if (button_h_1 > 0.15f)
				button_h_1 = 0.15f;
		}

		// ss_y centres the stack in the content area: top_h + content_h / 2 minus half the total
		// height. With top_h 0.1, content_h 0.8, height 0.16 and 5 buttons it is 0.1 + 0.4 - 0.4 =
		// 0.1. Two columns use a quarter because there are about half as many rows.
		float ss_y = mRenderer.layoutPlugin.top_h
				+ mRenderer.layoutPlugin.content_h / 2f - button_h_1
				/ 2 * active_button;
		if (two_column_print_display)
			ss_y = mRenderer.layoutPlugin.top_h
					+ mRenderer.layoutPlugin.content_h / 2f - button_h_1
					/ 4 * active_button;

		// Calculate prompt
		float backgnd_xx, backgnd_yy;

		// Snapshot of the prompt state used for the visibility of the prompt textures in this
		// pass.
		boolean prompt_visible_1 = prompt_visible;
		TextureObject tex_obj;
		{

			// The whole prompt layout, keypad included, is skipped when the prompt background
			// texture does not exist.
			TextureObject backgnd_tex = mRenderer.sceneSprite.texture_list.get("prompt_backgnd");
			if (backgnd_tex != null) {
				backgnd_tex.visible = prompt_visible_1;
				backgnd_tex.touch_filtered = false;
				// The box spans x 0.15 to 0.85, so its centre is 0.15 + 0.35 = 0.5. Its height is
				// 60% of the content area in portrait and all of it in landscape, where seed_x
				// shifts the keypad and title 0.14 left when phone entry is on.
				backgnd_xx = 0.15f;
				float backgnd_ww = 0.7f;
				float backgnd_hh = 0.6f * (1 - (mRenderer.layoutPlugin.top_h + mRenderer.layoutPlugin.bottom_h));

				float seed_x = 0;

				if (!mRenderer.potrait_mode) {
					backgnd_hh = 1f * (1 - (mRenderer.layoutPlugin.top_h + mRenderer.layoutPlugin.bottom_h));
					seed_x = -0.14f;
				}
				if (!mRenderer.phoneno_entry) {
					seed_x = 0;
				}

				// Centred vertically when hidden; when shown the box sits at y 0.015.
				backgnd_yy = 0.5f - backgnd_hh / 2;
				if (prompt_visible)
					backgnd_yy = 0.015f;

				// Title sits in the top 15% of the box. With phone entry its width follows the
				// measured string so the digits keep their proportions; otherwise the text is
				// replaced with "Print Ticket?" or "Rate Service?" according to mode.
				TextObject title_obj = mRenderer.tm.getObject("prompt_title");
				if (title_obj != null) {
					title_obj.visible = prompt_visible_1;
					title_obj.h = backgnd_hh * 0.15f;
					title_obj.y = backgnd_yy + backgnd_hh - (title_obj.h + backgnd_hh * 0.0085f);
					title_obj.w = 0.56f;
					if (!mRenderer.potrait_mode)
						title_obj.w = 0.48999998f;
					title_obj.x = seed_x + backgnd_xx + 0.35f - title_obj.w / 2;

					//Set prompt_display				
					if (mRenderer.phoneno_entry) {
						PointF point = mRenderer.tm.MeasureString(title_obj);
						if (!mRenderer.potrait_mode) {
							title_obj.w = point.x * 0.0006f;
							title_obj.x = 0.1605f;
						} else {
							title_obj.w = point.x * 0.0010f;
							title_obj.h = backgnd_hh * 0.13f;
							title_obj.x = 0.1605f;
						}				
					} else
						if (mRenderer.printer_display_mode) {
							mRenderer.tm.putText("prompt_title", "Print Ticket?");
						} else if (mRenderer.qosPluggin.qos_mode) {
							mRenderer.tm.putText("prompt_title", "Rate Service?");
						}
				}
				// Number 1
				tex_obj = mRenderer.sceneSprite.texture_list.get("1_backgnd");
				// Keypad keys are laid out on a grid around the box centre seed_x + 0.15 + 0.35.
				// Columns sit at -1.2, 0 and +1.2 key widths, and rows step down 1.2 key heights
				// each: 1-2-3, then 4-5-6, 7-8-9, and 0 in the middle column of a fourth row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						// Keys are hidden whenever phone entry is off, even while the prompt
						// shows.
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					// button_wh is the key width as a fraction of screen width; button_ww, the
					// height fraction, is scaled by the aspect ratio so the key is square in
					// pixels. Portrait 0.126 on 1080x1920 gives a height of 0.126 * 1080 / 1920 =
					// 0.0709; landscape 0.07 on 1920x1080 gives 0.1244.
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}
					float px, py;

					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh * 1.2f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2);


					// The digit label shares the key's id in the text manager and is centred at
					// 70% of the key width and 80% of its height.
					TextObject num_obj = mRenderer.tm.getObject("1_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = button_wh * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + button_wh / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					// Also applies the pressed-state colour and turns the fractions into pixel
					// geometry.
					update_click_num(tex_obj, xtm, px, py, button_wh, button_ww);
				}

				// Number 2
				tex_obj = mRenderer.sceneSprite.texture_list.get("2_backgnd");
				// Key 2: middle column of the top row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2);
					TextObject num_obj = mRenderer.tm.getObject("2_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 3
				tex_obj = mRenderer.sceneSprite.texture_list.get("3_backgnd");
				// Key 3: right column (+1.2 widths) of the top row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f + button_wh * 1.2f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2);


					TextObject num_obj = mRenderer.tm.getObject("3_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// del_backgnd
				tex_obj = mRenderer.sceneSprite.texture_list.get("del_backgnd");
				// Delete key: in the top row at +2.4 widths, right of key 3. In portrait it moves
				// up 1.3 key heights and in to 2.16 widths so it stays inside the box.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f + 2.4f * button_wh - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2);

					if (mRenderer.potrait_mode) {
						float multiplier = 1.3f;
						py += button_ww * multiplier;
						px = seed_x + backgnd_xx + 0.35f + button_wh * 2.16f - button_wh / 2;
					}
					TextObject num_obj = mRenderer.tm.getObject("del_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.6f;
						num_obj.h = button_ww * 1.0f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 4
				tex_obj = mRenderer.sceneSprite.texture_list.get("4_backgnd");
				// Key 4: left column, second row (1.2 key heights below the top row).
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh * 1.2f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 1.2f;


					TextObject num_obj = mRenderer.tm.getObject("4_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 5
				tex_obj = mRenderer.sceneSprite.texture_list.get("5_backgnd");
				// Key 5: middle column, second row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 1.2f;


					TextObject num_obj = mRenderer.tm.getObject("5_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 6
				tex_obj = mRenderer.sceneSprite.texture_list.get("6_backgnd");
				// Key 6: right column, second row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f + button_wh * 1.2f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 1.2f;


					TextObject num_obj = mRenderer.tm.getObject("6_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 7
				tex_obj = mRenderer.sceneSprite.texture_list.get("7_backgnd");
				// Key 7: left column, third row (2.4 key heights down).
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh * 1.2f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 2.4f;


					TextObject num_obj = mRenderer.tm.getObject("7_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 8
				tex_obj = mRenderer.sceneSprite.texture_list.get("8_backgnd");
				// Key 8: middle column, third row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 2.4f;


					TextObject num_obj = mRenderer.tm.getObject("8_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 9
				tex_obj = mRenderer.sceneSprite.texture_list.get("9_backgnd");
				// Key 9: right column, third row.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f + button_wh * 1.2f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 2.4f;


					TextObject num_obj = mRenderer.tm.getObject("9_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// Number 0
				tex_obj = mRenderer.sceneSprite.texture_list.get("0_backgnd");
				// Key 0: middle column, fourth row (3.6 key heights down).
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					if (tex_obj.visible) {
						if (!mRenderer.phoneno_entry)
							tex_obj.visible = false;
					}
					float button_wh = 0.07f;
					float button_ww = 0.07f;
					float butt_ww2 = button_wh;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.07f; // Landscape
						butt_ww2 = button_wh;
					} else {
						button_wh = 0.126f;
						butt_ww2 = button_wh;
					}

					float px, py;
					button_ww = (butt_ww2 * mRenderer.mScreenWidth / mRenderer.mScreenHeight);
					px = seed_x + backgnd_xx + 0.35f - button_wh / 2;
					py = backgnd_yy + backgnd_hh / 2 + (backgnd_hh / 4 - button_ww / 2) - button_ww
							* 3.6000001f;


					TextObject num_obj = mRenderer.tm.getObject("0_backgnd");
					if (num_obj != null) {
						num_obj.visible = tex_obj.visible;
						num_obj.w = butt_ww2 * 0.7f;
						num_obj.h = button_ww * 0.8f;
						num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}
					update_click_num(tex_obj, xtm, px, py, butt_ww2, button_ww);
				}

				// YES Button
				tex_obj = mRenderer.sceneSprite.texture_list.get("yes_backgnd");
				// Yes and no are square in pixels too. Without phone entry they sit side by side
				// about the centre: in portrait yes starts at 0.5 - (0.105 + 0.175) = 0.22 and no
				// at 0.5 + 0.175 - 0.105 = 0.57. With phone entry in landscape both move to x
				// 0.675 - width/2 = 0.605, yes a quarter box height above the middle and no a
				// quarter below.
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					float button_wh = 0.21000001f;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.14f; // Landscape
					}
					float button_ww = button_wh * mRenderer.mScreenWidth
							/ mRenderer.mScreenHeight;
					float px, py;
					px = 0.5f - (button_wh / 2 + 0.35f / 2);
					py = backgnd_yy + backgnd_hh / 2
							- (backgnd_hh / 4 + button_ww / 2);
					if (mRenderer.phoneno_entry) {
						if (!mRenderer.potrait_mode) {
							px = 0.675f - button_wh / 2;
							py = backgnd_yy + backgnd_hh / 2 + backgnd_hh / 4
									- button_ww / 2;
						} else {
							py = backgnd_yy + backgnd_hh / 2
									- (backgnd_hh / 4 + button_ww * 2 / 2);
						}
					}

					TextObject num_obj = mRenderer.tm.getObject("prompt_yes");
					if (num_obj != null) {
						// The Yes and No labels follow prompt_visible directly and are centred at
						// 80% by 70% of the button.
						num_obj.visible = prompt_visible;
						num_obj.w = button_wh * 0.80f;
						num_obj.h = button_ww * 0.70f;
						num_obj.x = px + button_wh / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}

					tex_obj.convertTextToTriangleInfo(px * mRenderer.mScreenWidth, py
							* mRenderer.mScreenHeight, button_wh
							* mRenderer.mScreenWidth, button_ww
							* mRenderer.mScreenHeight, tex_obj.s_x, tex_obj.s_y,
							tex_obj.s_w, tex_obj.s_h, tex_obj.color);
				}

				// NO Button
				tex_obj = mRenderer.sceneSprite.texture_list.get("no_backgnd");
				if (tex_obj != null) {
					tex_obj.visible = prompt_visible_1;
					float button_wh = 0.21000001f;
					if (!mRenderer.potrait_mode) {
						button_wh = 0.14f; // Landscape
					}
					float button_ww = button_wh * mRenderer.mScreenWidth
							/ mRenderer.mScreenHeight;
					float px, py;
					px = 0.5f + (0.35f / 2 - button_wh / 2);
					py = backgnd_yy + backgnd_hh / 2
							- (backgnd_hh / 4 + button_ww / 2);
					if (mRenderer.phoneno_entry) {
						if (!mRenderer.potrait_mode) {
							px = 0.675f - button_wh / 2;
							py = backgnd_yy + backgnd_hh / 2 - backgnd_hh / 4
									- button_ww / 2;
						} else {
							py = backgnd_yy + backgnd_hh / 2
									- (backgnd_hh / 4 + button_ww * 2 / 2);
						}
					}
					TextObject num_obj = mRenderer.tm.getObject("prompt_no");
					if (num_obj != null) {
						num_obj.visible = prompt_visible;
						num_obj.w = button_wh * 0.80f;
						num_obj.h = button_ww * 0.70f;
						num_obj.x = px + button_wh / 2 - num_obj.w / 2;
						num_obj.y = py + button_ww / 2 - num_obj.h / 2;
					}
					tex_obj.convertTextToTriangleInfo(px * mRenderer.mScreenWidth, py
							* mRenderer.mScreenHeight, button_wh
							* mRenderer.mScreenWidth, button_ww
							* mRenderer.mScreenHeight, tex_obj.s_x, tex_obj.s_y,
							tex_obj.s_w, tex_obj.s_h, tex_obj.color);
				}
				// The background colours are written on every frame, so whatever
				// gen_prompt_interface gave the texture never shows.
				float[] theme;
				theme = new float[] { 0.0f, 0.0f, 0.95f, 0.98f };
				float[] theme2;
				theme2 = new float[] { 0.45f, 0.0f, 0.75f, 0.5f };
				backgnd_tex.color = theme;
				backgnd_tex.color2 = theme2;
				backgnd_tex.convertTextToTriangleInfo(backgnd_xx * mRenderer.mScreenWidth,
						backgnd_yy * mRenderer.mScreenHeight, backgnd_ww
								* mRenderer.mScreenWidth, backgnd_hh
								* mRenderer.mScreenHeight, backgnd_tex.s_x, backgnd_tex.s_y,
						backgnd_tex.s_w, backgnd_tex.s_h, backgnd_tex.color);
			}
		}
		// button_ix advances only for counted entries, so hidden entries leave no gaps in rows or
		// in the A, B, C lettering.
		int button_ix = 0;
		for (int i = 0; i < mRenderer.queueDisplayPlugin.service_array.length(); i++) {
			try {
				JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
						.getJSONObject(i);
				String serviceValue = "";
				// button_visible: drawn on screen; button_counted: takes a slot in the layout
				boolean button_visible = false;
				boolean button_counted = false;
				if (de_json.has("Mode")) {
					serviceValue = de_json.optString("Service");
					String serviceMode = de_json.optString("Mode");
					if (parentPage.length() == 0) {
						if ((serviceMode.equals("main") || serviceMode
								.equals("term") || serviceMode.length() == 0)) {
							button_counted = xenabled;
							button_visible = xenabled;
						}
					} else {
						if (parentPage.equals(serviceMode)) {
							button_counted = xenabled;
							button_visible = xenabled;
						} else {
							// In a sub-page the group entry that opened it (its Service equals
							// service_selected) stays visible without taking a slot; it is drawn
							// at the top as a header further down.
							if (service_selected.length() > 0)
								if (serviceValue.equals(service_selected)
										&& xenabled)
									button_visible = true;
						}
					}
				}
				TextureObject xtex = (TextureObject)mRenderer.sceneSprite.texture_list
						.get("button_" + de_json.optString("Service"));
				if (xtex != null) {
					// While the prompt is open, every button except the selected one gets a y of
					// -(1.015 * height), outside the 0..1 range, so only the selected button
					// remains on screen.
					boolean hor_mirror = false;
					if (prompt_visible && selected_button != xtex)
						hor_mirror = true;

					xtex.visible = button_visible;
					xtex.mScreenHeight = mRenderer.mScreenHeight;
					xtex.mScreenWidth = mRenderer.mScreenWidth;

					xtex.touch_filtered = !prompt_visible;
					// Side margins leave a single-column width of 1 - 2 * 0.25 = 0.5 in landscape
					// and 1 - 2 * 0.15 = 0.7 in portrait.
					float left_space = 0.25f;
					if (mRenderer.potrait_mode) {
						left_space = 0.15f;
					}
					// 4/5 full
					float button_ii = 0.8f;
					// The drawn button is 80% of its row height; the rest is the gap between rows.
					float button_h = button_h_1 * button_ii;
					float button_w = 1 - (left_space + left_space);
					float xx = left_space, yy;
					int row = button_ix;
					// Two columns: each row holds two buttons 0.425 wide at x 0.05 and 0.525. An
					// odd last button is centred at 0.2875 = 0.5 - 0.425 / 2; with active_button
					// 5, index 4 gives 5 - 4 = 1 and an even index, so it is centred.
					if (two_column_print_display) {
						row = button_ix / 2;
						button_w = 0.425f;
						xx = 0.049999982f;
						if (button_ix % 2 == 1)
							xx = 0.525f;

						if (active_button - button_ix == 1)
							if (button_ix % 2 == 0)
								xx = 0.2875f;
					}
					// Rows run downward from the top: row 0 sits one row height under the start
					// offset ss_y and the top_h / 4 margin.
					yy = 1f - mRenderer.layoutPlugin.top_h / 4 - ss_y
							- (row + 1) * button_h_1;

					// Controls the cap letter and its square; it starts as the button's own
					// visibility and is turned off for the sub-page header.
					boolean xtexture_button = button_visible;
					if (prompt_visible) {
						xx = (0.5f - button_w / 2);
						if (hor_mirror) {
							yy = -(button_h * 0.015f + button_h);
						} else
							yy = 1 - (button_h * 0.015f + button_h);
					} else {
						// With no prompt, the group header of an open sub-page is pinned to the
						// top, full width and centred, with its cap hidden.
						if (parentPage.length() > 0)
							if (serviceValue.equals(service_selected)) {
								xx = (0.5f - button_w / 2);
								if (hor_mirror) {
									yy = -(button_h * 0.015f + button_h);
								} else {
									yy = 1 - (button_h * 0.015f + button_h);
									xtexture_button = false;
								}
							}
					}

					// The cap square is 85% of the button height, its width converted by the
					// aspect ratio so it is square in pixels, and it is inset 1.5% of the button
					// width from the left edge.
					TextureObject cap_tex = (TextureObject)mRenderer.sceneSprite.texture_list
							.get("button_cap_" + de_json.optString("Service"));
					if (cap_tex != null) {
						cap_tex.visible = xtexture_button;
						float butt_hh2 = 0.85f * button_h;
						float butt_ww2 = mRenderer.mScreenHeight * butt_hh2
								/ mRenderer.mScreenWidth;

						float px, py;
						py = button_h / 2 + yy - butt_hh2 / 2;
						px = xx + button_w * 0.015f;

						// Text number
						TextObject num_obj = mRenderer.tm
								.getObject("cap_title_"
										+ de_json.optString("Service"));
						if (num_obj != null) {
							num_obj.visible = xtexture_button;
							num_obj.w = butt_ww2 * 0.8f;
							num_obj.h = 0.99f * butt_hh2;
							num_obj.x = px + butt_ww2 / 2 - num_obj.w / 2;
							num_obj.y = py + butt_hh2 / 2 - num_obj.h / 2;
							num_obj.color = service_cap_color;
							// The alphabet mode uses the layout index: 97 is 'a', so index 0 gives
							// "A" and index 2 gives "C". Otherwise the letter is the first
							// character of Title, or of Service when Title is empty, rewritten on
							// every frame.
							if(qticket_alphabet) {
								String alphabet = String.format("%c",button_ix+97).toUpperCase();
								mRenderer.tm.putText("cap_title_"+ de_json.optString("Service"), alphabet);
							}
							else {
							String sTitle = de_json.optString("Title");
							if (sTitle.length() == 0)
								sTitle = de_json.optString("Service");
							String alphabet = String.format("%c",sTitle.charAt(0)).toUpperCase();
							mRenderer.tm.putText("cap_title_"
									+ de_json.optString("Service"),
									alphabet);}}

						cap_tex.convertTextToTriangleInfo(px * mRenderer.mScreenWidth, py
								* mRenderer.mScreenHeight, butt_ww2
								* mRenderer.mScreenWidth, butt_hh2
								* mRenderer.mScreenHeight, cap_tex.s_x, cap_tex.s_y,
								cap_tex.s_w, cap_tex.s_h, cap_tex.color);
					}
					// mm_h is the horizontal space the cap takes: the button height converted to a
					// width fraction plus 10% of the button height. Title and info boxes start
					// after it.
					float menu_x = 0.1f;
					float mm_h = (button_h * 1f) * mRenderer.mScreenHeight
							/ mRenderer.mScreenWidth + menu_x * button_h;

					// Info boxes show only when queue_info is on, the button is visible and the
					// entry is not a group (isservice false).
					boolean button_text = (queue_info && button_visible);
					if (de_json.has("isservice")) {
						if (!de_json.getBoolean("isservice"))
							button_text = false;
					}
					String tag_title = "button_title_"
							+ de_json.optString("Service");
					TextureObject title_tex = mRenderer.sceneSprite.texture_list.get(tag_title);
					if (title_tex != null) {
						// The title strip gets 95% of the width after the cap, at 70% of the
						// button height and vertically centred; with info boxes shown it drops to
						// 60% and moves to the yy edge to leave room for them.
						float pipeline = (button_w - mm_h) * 0.95f;
						float buttc_hh = button_h * 0.7f;
						float px, py;
						px = xx + mm_h;
						py = yy + button_h / 2 - buttc_hh / 2;
						if (button_text) {
							buttc_hh = 0.6f * button_h;
							py = yy + buttc_hh * 0.015f;
						}
						title_tex.visible = button_visible;
						title_tex.color = service_text_color;
						title_tex.color2 = service_text_color;
						title_tex.convertTextToTriangleInfo(px * mRenderer.mScreenWidth, py
								* mRenderer.mScreenHeight, pipeline
								* mRenderer.mScreenWidth, buttc_hh
								* mRenderer.mScreenHeight, title_tex.s_x, title_tex.s_y,
								title_tex.s_w, title_tex.s_h, title_tex.color);
					}

					// Next Number
					TextureObject next_tex = (TextureObject)mRenderer.sceneSprite.texture_list
							.get("nextnum_" + de_json.optString("Service"));
					if (next_tex != null) {
						next_tex.visible = button_text;
						// Each info box is a quarter of the width after the cap. Its height is
						// half the box width in pixels in portrait, and 30% of the button height
						// in landscape; it sits 3% of the button height in from the edge at yy +
						// button height.
						float sub_x0 = (button_w - mm_h) * 0.25f;
						float sub_y0 = mRenderer.mScreenWidth * sub_x0
								* 0.5f / mRenderer.mScreenHeight;
						if (!mRenderer.potrait_mode)
							sub_y0 = 0.3f * button_h;

						float sub_y = yy + button_h - (0.03f * button_h + sub_y0);
						float sub_x = xx + mm_h;

						TextObject text = mRenderer.tm.getObject("nqueue_title_"
								+ de_json.optString("Service"));
						if (text != null) {
							text.visible = next_tex.visible;
							// Each box has its caption in one half and its value in the other,
							// each 95% of half the box height.
							text.h = sub_y0 * 0.95f / 2;
							text.w = 0.4f * sub_x0;
							text.y = sub_y0 * 0.5f + sub_y;
							text.x = sub_x0 / 2 + sub_x - text.w / 2;
							text.color = queue_info_title_color;
						}

						// Display Number
						text = mRenderer.tm.getObject("nqueue_"
								+ de_json.optString("Service"));
						if (text != null) {
							text.visible = next_tex.visible;
							text.h = sub_y0 * 0.95f / 2;
							text.w = 0.9f * sub_x0;
							text.y = 0.008f * sub_y0 + sub_y;
							float center_x = sub_x0 / 2 + sub_x;
							text.x = center_x - text.w / 2;
							text.color = queue_info_val_color;
							if (de_json.has("nqueue")) {
								String sval = de_json.optString("nqueue");
								// The value's width is scaled to its digit count so short numbers
								// are not stretched: 1 to 4 characters get 0.2, 0.35, 0.5 or 0.65
								// of the box; five or more keep 0.9.
								if (sval.length() == 1)
									text.w = sub_x0 * 0.2f;
								if (sval.length() == 2)
									text.w = sub_x0 * 0.35f;
								if (sval.length() == 3)
									text.w = sub_x0 * 0.5f;
								if (sval.length() == 4)
									text.w = sub_x0 * 0.65f;
								text.x = center_x - text.w / 2;
								// A value of "0" is shown as blank.
								if (de_json.optString("nqueue").equals("0")) {
									mRenderer.tm.putText(
											"nqueue_"
													+ de_json
															.optString("Service"),
											"");
								} else {
									String alias = "";
									String alias_len = "";
									if (de_json.has("Alias")) {
										alias = de_json
												.optString("Alias");
										alias_len = de_json
												.optString("Alias_Num");
									}
									// When an Alias is set, the leading characters of the number
									// are replaced by it. The number cut is the length of
									// Alias_Num, so Alias "A" with Alias_Num "10" turns "1005"
									// into "A05". A number shorter than Alias_Num is shown as is.
									if (alias.length() > 0 && sval.length() >= alias_len.length()) {
										String str = sval
												.substring(alias_len
														.length());
										sval = alias + str;
										mRenderer.tm.putText(
												"nqueue_"
														+ de_json
																.optString("Service"),
												sval);
									} else
										mRenderer.tm.putText(
												"nqueue_"
														+ de_json
																.optString("Service"),
												de_json.optString("nqueue"));
								}
							} else
								mRenderer.tm.putText(
										"nqueue_"
												+ de_json
														.optString("Service"),
										"");
						}
						next_tex.color2 = queue_info_backgnd_color;
						next_tex.color = queue_info_backgnd_color;
						next_tex.convertTextToTriangleInfo(sub_x
								* mRenderer.mScreenWidth, sub_y
								* mRenderer.mScreenHeight, sub_x0
								* mRenderer.mScreenWidth, sub_y0
								* mRenderer.mScreenHeight, next_tex.s_x,
								next_tex.s_y, next_tex.s_w, next_tex.s_h,
								next_tex.color);
					}

					// Calling Number
					tex_obj = (TextureObject)mRenderer.sceneSprite.texture_list
							.get("calling_" + de_json.optString("Service"));
					if (tex_obj != null) {
						tex_obj.visible = button_text;
						float sub_x0 = (button_w - mm_h) * 0.25f;
						float sub_y0 = mRenderer.mScreenWidth * sub_x0
								* 0.5f / mRenderer.mScreenHeight;
						if (!mRenderer.potrait_mode)
							sub_y0 = 0.3f * button_h;

						float sub_y = yy + button_h - (0.03f * button_h + sub_y0);
						// The CALLING box starts 1.5 box widths after the cap (1/6 + 1 + 1/3),
						// half a box past the end of NEXT.
						float sub_x = xx + mm_h + sub_x0 / 6 + sub_x0 + sub_x0 / 3;

						TextObject text = mRenderer.tm.getObject("ccall_title_"
								+ de_json.optString("Service"));
						if (text != null) {
							text.visible = tex_obj.visible;
							text.h = sub_y0 * 0.95f / 2;
							text.w = 0.55f * sub_x0;
							text.y = sub_y0 * 0.5f + sub_y;
							text.x = sub_x0 / 2 + sub_x - text.w / 2;
							text.color = queue_info_title_color;
						}

						// Display Number
						text = mRenderer.tm.getObject("ccall_"
								+ de_json.optString("Service"));
						if (text != null) {
							text.visible = tex_obj.visible;
							text.h = sub_y0 * 0.95f / 2;
							text.w = 0.9f * sub_x0;
							text.y = 0.008f * sub_y0 + sub_y;
							float center_x = sub_x0 / 2 + sub_x;
							text.x = center_x - text.w / 2;
							text.color = queue_info_val_color;
							// Same sizing, blank-on-"0" and alias rules as the NEXT value, reading
							// the ccall key.
							if (de_json.has("ccall")) {
								String sval = de_json.optString("ccall");
								if (sval.length() == 1)
									text.w = sub_x0 * 0.2f;
								if (sval.length() == 2)
									text.w = sub_x0 * 0.35f;
								if (sval.length() == 3)
									text.w = sub_x0 * 0.5f;
								if (sval.length() == 4)
									text.w = sub_x0 * 0.65f;

								text.x = center_x - text.w / 2;
								if (de_json.optString("ccall").equals("0")) {
									mRenderer.tm.putText(
											"ccall_"
													+ de_json
															.optString("Service"),
											"");
								} else {
									String alias = "";
									String alias_len = "";
									if (de_json.has("Alias")) {
										alias = de_json
												.optString("Alias");
										alias_len = de_json
												.optString("Alias_Num");
									}
									if (alias.length() > 0 && sval.length() >= alias_len.length()) {
										String str = sval
												.substring(alias_len
														.length());
										sval = alias + str;
										mRenderer.tm.putText(
												"ccall_"
														+ de_json
																.optString("Service"),
												sval);
									} else	mRenderer.tm.putText(
										"ccall_"
												+ de_json
														.optString("Service"),
										de_json.optString("ccall"));

								}
							} else
								mRenderer.tm.putText(
										"ccall_"
												+ de_json
														.optString("Service"),
										"");
						}
						tex_obj.color2 = queue_info_backgnd_color;
						tex_obj.color = queue_info_backgnd_color;
						tex_obj.convertTextToTriangleInfo(sub_x
								* mRenderer.mScreenWidth, sub_y
								* mRenderer.mScreenHeight, sub_x0
								* mRenderer.mScreenWidth, sub_y0
								* mRenderer.mScreenHeight, tex_obj.s_x,
								tex_obj.s_y, tex_obj.s_w, tex_obj.s_h,
								tex_obj.color);
					}

					// Inqueue Number
					tex_obj = (TextureObject)mRenderer.sceneSprite.texture_list
							.get("inqueue_" + de_json.optString("Service"));
					if (tex_obj != null) {
						tex_obj.visible = button_text;
						float sub_x0 = (button_w - mm_h) * 0.25f;
						float sub_y0 = mRenderer.mScreenWidth * sub_x0 * 0.5f
								/ mRenderer.mScreenHeight;
						if (!mRenderer.potrait_mode)
							sub_y0 = 0.3f * button_h;

						float sub_y = yy + button_h - (button_h * 0.03f + sub_y0);
						// The IN QUEUE box starts 2.83 box widths after the cap (1/6 + 2 + 2/3).
						float sub_x = xx + mm_h + sub_x0 / 6 + sub_x0 * 2
								+ sub_x0 * 2 / 3;

						TextObject text = mRenderer.tm
								.getObject("inqueue_title_"
										+ de_json.optString("Service"));
						if (text != null) {
							text.visible = next_tex.visible;
							text.h = sub_y0 * 0.95f / 2;
							text.w = sub_x0 * 0.7f;
							text.y = sub_y0 * 0.5f + sub_y;
							text.x = sub_x0 / 2 + sub_x - text.w / 2;
							text.color = queue_info_title_color;
						}
						// Display Number
						text = mRenderer.tm.getObject("inqueue_"
								+ de_json.optString("Service"));
						if (text != null) {
							text.visible = tex_obj.visible;
							text.h = 0.95f * sub_y0 / 2;
							text.w = 0.9f * sub_x0;
							text.y = 0.008f * sub_y0 + sub_y;
							float center_x = sub_x0 / 2 + sub_x;
							text.x = center_x - text.w / 2;
							text.color = queue_info_val_color;

							// Unlike NEXT and CALLING, the in-queue count is shown as given, with
							// no alias substitution.
							if (de_json.has("inqueue")) {
								String sval = de_json.optString("inqueue");
								if (sval.length() == 1)
									text.w = sub_x0 * 0.2f;
								if (sval.length() == 2)
									text.w = sub_x0 * 0.35f;
								if (sval.length() == 3)
									text.w = sub_x0 * 0.5f;
								if (sval.length() == 4)
									text.w = sub_x0 * 0.65f;
								text.x = center_x - text.w / 2;
								if (de_json.optString("inqueue")
										.equals("0")) {
									mRenderer.tm.putText(
											"inqueue_"
													+ de_json
															.optString("Service"),
											"");
								} else
									mRenderer.tm.putText(
											"inqueue_"
													+ de_json
															.optString("Service"),
											de_json.optString("inqueue"));
							} else
								mRenderer.tm.putText(
										"inqueue_"
												+ de_json
														.optString("Service"),
										"");
						}
						tex_obj.color2 = queue_info_backgnd_color;
						tex_obj.color = queue_info_backgnd_color;
						tex_obj.convertTextToTriangleInfo(sub_x
								* mRenderer.mScreenWidth, sub_y
								* mRenderer.mScreenHeight, sub_x0
								* mRenderer.mScreenWidth, sub_y0
								* mRenderer.mScreenHeight, tex_obj.s_x,
								tex_obj.s_y, tex_obj.s_w, tex_obj.s_h,
								tex_obj.color);
					}

					// The service button itself is drawn last, tinted with button_back_color and
					// the renderer's theme colour.
					xtex.color = button_back_color;
					xtex.color2 = mRenderer.theme_color_qunit;
					xtex.convertTextToTriangleInfo(xx * mRenderer.mScreenWidth, yy
							* mRenderer.mScreenHeight, button_w
							* mRenderer.mScreenWidth, button_h
							* mRenderer.mScreenHeight, xtex.s_x, xtex.s_y,
							xtex.s_w, xtex.s_h, xtex.color);

				}
				// A counted entry takes a slot even when it has no button texture, so its row
				// stays empty.
				if (button_counted)
					button_ix++;
			} catch (org.json.JSONException ex) {
			}
		}

	}

	/**
	 * Appends the prompt's textures and labels: background, yes, no, delete and keys 0 to 9, all
	 * hidden until update_service_button shows them. The ServiceID strings are the keys
	 * update_service_button looks up in sceneSprite.texture_list and the ids TouchScreenResponse
	 * compares; z-order layers background 5, keys 6, labels 7. In each key block only the later
	 * s_* and mode assignments take effect.
	 */
	public void gen_prompt_interface() {
		BitmapTexture bitmapTexture;
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 0, 0, 1, 0.85f };
		bitmapTexture.color2 = new float[] { 0, 1, 1, 0.85f };
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.ServiceID = "prompt_backgnd";
		bitmapTexture.touch_filtered = true;
		bitmapTexture.mode = 5;
		bitmapTexture.visible = false;
		bitmapTexture.texture_index = 0;
		bitmapTexture.z_order = 5;
		mRenderer.bitmap_list.add(bitmapTexture);

		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 0, 1, 0, 0.88f };
		bitmapTexture.color2 = new float[] { 0, 0.95f, 0.15f, 0.88f };
		bitmapTexture.mode = 3;

		// Final source rectangle for the yes square: 200x200 at (405, 1601) in venue_location.png,
		// which the delete, digit and no textures also use.
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;

		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "yes_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 0, 0, 0.88f };
		bitmapTexture.color2 = new float[] { 0.95f, 0.15f, 0, 0.88f };
		bitmapTexture.mode = 3;

		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;

		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "no_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		TextObject tobject;
		float[] color1 = new float[] { 1f, 1f, 1f, 1 };
		// Placeholder title; update_service_button replaces it with the phone number or the
		// mode-specific question.
		tobject = new TextObject("Print Ticket?", color1);
		tobject.z_order = 6;
		tobject.visible = true;
		mRenderer.tm.addText("prompt_title", tobject);

		tobject = new TextObject("Yes", new float[] { 1f, 1f, 1f, 1 });
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("prompt_yes", tobject);

		tobject = new TextObject("No", new float[] { 1f, 1f, 1f, 1 });
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("prompt_no", tobject);

		// Deleting button
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 0, 0, 1f };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "del_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 0f, 0f, 0f, 1 };
		// Delete label drawn in black, unlike the red digit labels.
		tobject = new TextObject("<", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("del_backgnd", tobject);

		// 0 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "0_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		// Digit labels use the same keys as their textures, which update_service_button relies on
		// to find and centre them over each key.
		tobject = new TextObject("0", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("0_backgnd", tobject);

		// 1 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "1_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("1", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("1_backgnd", tobject);

		// 2 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "2_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("2", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("2_backgnd", tobject);

		// 3 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "3_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("3", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("3_backgnd", tobject);

		// 4 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "4_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("4", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("4_backgnd", tobject);

		// 5 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "5_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("5", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("5_backgnd", tobject);

		// 6 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "6_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("6", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("6_backgnd", tobject);

		// 7 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "7_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("7", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("7_backgnd", tobject);

		// 8 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "8_backgnd";
		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("8", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("8_backgnd", tobject);

		// 9 Number
		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;
		bitmapTexture.color = new float[] { 1, 1, 1, 1 };
		bitmapTexture.mode = 3;
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 6;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = true;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "9_backgnd";

		mRenderer.bitmap_list.add(bitmapTexture);

		color1 = new float[] { 1f, 0f, 0f, 1 };
		tobject = new TextObject("9", color1);
		tobject.z_order = 7;
		tobject.visible = true;
		mRenderer.tm.addText("9_backgnd", tobject);
	}

	/**
	 * Renders one PNG holding every service's graphics: the first button_hh (80) rows hold the
	 * button shape, a white rectangle with 20 px rounded corners when round_rect_unit is set, and
	 * each service title is stacked below in one shared font size. Each entry's offset and size in
	 * that strip go into service_array for gen_service_button. Nothing happens when service_array
	 * is empty.
	 */
	public void create_button_image() {

		if (mRenderer.queueDisplayPlugin.service_array.length() > 0) {
			// text rows are drawn below the button shape, starting at button_hh
			int button_ww2 = button_ww, button_hh2 = button_hh;

			// Starts with room for 150 px per title under the button shape; the image is cropped
			// to the height actually used before saving.
			Bitmap bm = Bitmap.createBitmap(button_ww2, button_hh + 150
					* mRenderer.queueDisplayPlugin.service_array.length(),
					Bitmap.Config.ARGB_8888);
			Paint xpixel = new Paint();
			xpixel.setAntiAlias(true);
			xpixel.setColor(Color.rgb(255, 255, 255));
			Canvas canvas = new Canvas(bm);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.WHITE);
			Bitmap tempBm = Bitmap.createBitmap(button_ww2, button_hh,
					Bitmap.Config.ARGB_8888);
			Canvas canva = new Canvas(tempBm);
			canva.drawRect(0, 0, tempBm.getWidth(), tempBm.getHeight(), paint);
			Bitmap rounddBm = mRenderer.round_rect_unit ? GLClockDesign
					.getRoundedCornerBitmap(tempBm, 20) : GLClockDesign
					.getRoundedCornerBitmap(tempBm, 0);
			tempBm.recycle();
			canvas.drawBitmap(rounddBm, 0, 0, xpixel);
			rounddBm.recycle();

			String path = "Fonts/PTF75F.ttf";
			Typeface ptf57 = Typeface.createFromAsset(mRenderer.mContext
					.getResources().getAssets(), path);
			TextPaint mTextPaint;
			mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTypeface(ptf57);
			{

				StaticLayout staticLayout;
				// Shared size: each title searches down from 100 in steps of 0.5 for the first
				// size whose layout is at most 146 px tall (and one line when single_line is set),
				// and the smallest result across all titles is kept. If one title fits at 60 and
				// another only at 45, all are drawn at 45; a title that never fits ends the loop
				// at 9.5.
				float text_ratio = 100.f;
				for (int ii = 0; ii < mRenderer.queueDisplayPlugin.service_array
						.length(); ii++)
					try {
						JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
								.getJSONObject(ii);
						String text = de_json.optString("Title");
						if (text.length() == 0)
							text = de_json.optString("Service");
						float textsize = 100.f;
						for (; textsize >= 10f; textsize = textsize - 0.5f) {
							mTextPaint.setTextSize(textsize);
							mTextPaint.setShadowLayer(5.f, 2.f, 2.f, Color
									.rgb(15, 15, 15));
							staticLayout = new StaticLayout(text, mTextPaint,
									button_ww2, Layout.Alignment.ALIGN_NORMAL, 1.0f,
									0.0f, false);
							if (staticLayout.getHeight() <= 146) {
								if (single_line
										&& (staticLayout.getLineCount() != 1))
									continue;
								else
									break;
							}
						}
						if (textsize < text_ratio)
							text_ratio = textsize;
					} catch (org.json.JSONException ex) {
					}

				{
					for (int ii = 0; ii < mRenderer.queueDisplayPlugin.service_array
							.length(); ii++) {
						try {
							JSONObject de_json = mRenderer.queueDisplayPlugin.service_array
									.getJSONObject(ii);
							String text = de_json.optString("Title");
							if (text.length() == 0)
								text = de_json.optString("Service");

							mTextPaint.setTextSize(text_ratio);
							mTextPaint.setShadowLayer(5.f, 2.f, 2.f, Color.rgb(
									15, 15, 15));
							staticLayout = new StaticLayout(text, mTextPaint,
									button_ww2, Layout.Alignment.ALIGN_NORMAL, 1.0f,
									0.0f, false);
							// Each title is drawn at the running offset button_hh2, which starts
							// under the button shape and grows by each layout's height.
							canvas.save();
							canvas.translate(0, button_hh2);
							staticLayout.draw(canvas);
							canvas.restore();
							// Set YY position
							mRenderer.queueDisplayPlugin.service_array
									.getJSONObject(ii).put("yy",
											(button_hh2) + 1);
							button_hh2 += staticLayout.getHeight();
							mRenderer.queueDisplayPlugin.service_array
									.getJSONObject(ii).put("hh",
											staticLayout.getHeight());
							mRenderer.queueDisplayPlugin.service_array
									.getJSONObject(ii).put("ww", button_ww2);

						} catch (org.json.JSONException ex) {
						}
					}

				}

			}
			// Copy to New Image
			Bitmap newBm = Bitmap.createBitmap(button_ww2, button_hh2,
					Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(newBm);
			newCanvas.drawBitmap(bm, 0, 0, null);
			bm.recycle();

			File dir_image = BravivexApplication.get_external_path();
			File tmpFile = new File(dir_image, "service_image.png");
			try {
				FileOutputStream fos = new FileOutputStream(tmpFile);
				// Written to the app's external directory as service_image.png, the file every
				// "button_" and "button_title_" texture reads. PNG is lossless, so the quality
				// value has no effect; a write failure is ignored and those textures have no new
				// image.
				newBm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				newBm.recycle();

			} catch (IOException e) {
			}
			{
				// Adds a hidden texture for the same file, placed in the list ahead of the
				// per-service textures that reuse it.
				BitmapTexture bitmapTexture = new BitmapTexture(null, "");
				bitmapTexture.color = new float[] { 0.9f, 0.9f, 0.9f, 0.9f };
				bitmapTexture.mode = 5;
				bitmapTexture.z_order = 2;
				bitmapTexture.visible = false;
				bitmapTexture.texture_index = 0;
				bitmapTexture.resource_file = false;
				bitmapTexture.filename = "service_image.png";
				bitmapTexture.ServiceID = "service_image_seed";
				bitmapTexture.touch_filtered = false;
				mRenderer.bitmap_list.add(bitmapTexture);
			}
		}
	}

	/**
	 * Creates one service's textures and text objects: the button and its title as slices of
	 * service_image.png, then a cap square and three info boxes from venue_location.png with their
	 * value and caption labels. It must run after create_button_image for the same entry, since
	 * optDouble returns NaN for missing yy, ww or hh. Finally it writes isservice into the entry.
	 */
	public void gen_service_button(int ix, JSONObject de_json) {
		String serviceMode = "";
		BitmapTexture bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 0;
		bitmapTexture.s_y = 0;
		// The button texture samples the top button_ww x button_hh shape of the strip image.
		bitmapTexture.s_w = button_ww;
		bitmapTexture.s_h = button_hh;
		bitmapTexture.color = new float[] { 0, 0, 1, 0.85f };
		bitmapTexture.color2 = new float[] { 0, 1, 1, 0.85f };
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "service_image.png";
		bitmapTexture.ServiceID = "button_" + de_json.optString("Service");
		bitmapTexture.touch_filtered = false;
		bitmapTexture.mode = 5;
		bitmapTexture.visible = true;
		bitmapTexture.texture_index = 0;
		bitmapTexture.z_order = 3;
		mRenderer.bitmap_list.add(bitmapTexture);

		String menuTitle = de_json.optString("Title");
		if (menuTitle.length() == 0)
			menuTitle = de_json.optString("Service");

		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 0;
		// The title texture samples this service's own strip, from the offsets recorded by
		// create_button_image.
		bitmapTexture.s_y = (float) de_json.optDouble("yy");
		bitmapTexture.s_w = (float) de_json.optDouble("ww");
		bitmapTexture.s_h = (float) de_json.optDouble("hh") - 2.0f;
		bitmapTexture.color = new float[] { 0, 0, 1, 0.85f };
		bitmapTexture.color2 = new float[] { 0, 1, 1, 0.85f };
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "service_image.png";
		bitmapTexture.ServiceID = "button_title_" + de_json.optString("Service");
		bitmapTexture.touch_filtered = false;
		bitmapTexture.mode = 5;
		bitmapTexture.visible = true;
		bitmapTexture.texture_index = 0;
		bitmapTexture.z_order = 4;
		mRenderer.bitmap_list.add(bitmapTexture);

		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;

		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;

		bitmapTexture.color = new float[] { 1, 1, 1, 1f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 1f };
		bitmapTexture.mode = 3;

		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 4;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "button_cap_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// Needs a non-empty Title or Service, since charAt(0) reads its first character. The
		// letter is also the starting text of the value labels until update_service_button
		// rewrites them.
		String alphabet = String.format("%c",menuTitle.charAt(0)).toUpperCase();
		TextObject tobject = new TextObject(alphabet,
				new float[] { 1f, 0f, 0f, 1f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText(
				"cap_title_" + de_json.optString("Service"), tobject);


		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.mode = 5;
		bitmapTexture.z_order = 4;
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "nextnum_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		tobject = new TextObject(alphabet,
				new float[] { 1f, 0.5f, 0f, 0.8f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("nqueue_" + de_json.optString("Service"), tobject);
		tobject = new TextObject("NEXT", new float[] { 0f, 0f, 0f,
				0.5f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("nqueue_title_"
				+ de_json.optString("Service"), tobject);


		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.mode = 5;
		bitmapTexture.z_order = 4;
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "calling_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// TextObject
		tobject = new TextObject(alphabet,
				new float[] { 1f, 0.5f, 0f, 0.8f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("ccall_" + de_json.optString("Service"), tobject);
		tobject = new TextObject("CALLING",
				new float[] { 0f, 0f, 0f, 0.5f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("ccall_title_"
				+ de_json.optString("Service"), tobject);


		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.mode = 5;
		bitmapTexture.z_order = 4;
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "inqueue_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// TextObject
		tobject = new TextObject(alphabet,
				new float[] { 1f, 0.5f, 0f, 0.8f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("inqueue_" + de_json.optString("Service"), tobject);
		tobject = new TextObject("IN QUEUE", new float[] { 0f, 0f,
				0f, 0.5f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("inqueue_title_"
				+ de_json.optString("Service"), tobject);

		try {
			// isservice becomes true only when nqueue is present and not "0": nqueue "12" gives
			// true, while "0" or a missing key gives false, making the entry a group that opens a
			// sub-page in TouchScreenResponse and hides its info boxes.
			if (de_json.has("nqueue")) {
				String nqueue = de_json.optString("nqueue");
				if (!nqueue.equals("0"))
					serviceMode = nqueue;
			}
			if (serviceMode.length() == 0)
				de_json.put("isservice", false);
			else
				de_json.put("isservice", true);
		} catch (org.json.JSONException ex) {
		}
		Log.d("debug_msg", "butt_service: " + de_json.toString());
	}

	/**
	 * Same set of textures and labels as the indexed overload, except the button comes from
	 * venue_location.png and the title is a text object rather than a slice of service_image.png,
	 * so it needs no yy, hh or ww and no prior create_button_image call.
	 */
	public void gen_service_button(JSONObject de_json) {
		String serviceMode = "";
		BitmapTexture bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 0, 0, 1, 0.85f };
		bitmapTexture.color2 = new float[] { 0, 1, 1, 0.85f };
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.ServiceID = "button_" + de_json.optString("Service");
		bitmapTexture.touch_filtered = false;
		bitmapTexture.mode = 5;
		bitmapTexture.visible = true;
		bitmapTexture.texture_index = 0;
		bitmapTexture.z_order = 3;
		mRenderer.bitmap_list.add(bitmapTexture);

		String menuTitle = de_json.optString("Title");
		if (menuTitle.length() == 0)
			menuTitle = de_json.optString("Service");

		// The title is registered in the text manager under "button_title_" + Service, the key the
		// indexed overload uses for its title texture.
		TextObject tobject = new TextObject(menuTitle, new float[] {
				1f, 1f, 1f, 1 });
		tobject.z_order = 4;
		tobject.visible = true;
		String xx = "button_title_" + de_json.optString("Service");
		Log.d("st",xx);
		mRenderer.tm.addText(
				xx, tobject);

		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 23;
		bitmapTexture.s_y = 129;
		bitmapTexture.s_w = 205;
		bitmapTexture.s_h = 192;

		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1601;
		bitmapTexture.s_w = 200;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 1f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 1f };
		bitmapTexture.mode = 3;

		bitmapTexture.mode = 5;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.resource_file = false;
		bitmapTexture.z_order = 4;
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "button_cap_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// As in the other overload, this needs a non-empty Title or Service for charAt(0).
		String alphabet = String.format("%c",menuTitle.charAt(0)).toUpperCase();
		tobject = new TextObject(alphabet,
				new float[] { 1f, 0f, 0f, 1f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText(
				"cap_title_" + de_json.optString("Service"), tobject);


		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.mode = 5;
		bitmapTexture.z_order = 4;
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "nextnum_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// TextObject
		tobject = new TextObject(alphabet,
				new float[] { 1f, 0.5f, 0f, 0.8f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("nqueue_" + de_json.optString("Service"), tobject);
		tobject = new TextObject("NEXT", new float[] { 0f, 0f, 0f,
				0.5f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("nqueue_title_"
				+ de_json.optString("Service"), tobject);


		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.mode = 5;
		bitmapTexture.z_order = 4;
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "calling_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// TextObject
		tobject = new TextObject(alphabet,
				new float[] { 1f, 0.5f, 0f, 0.8f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("ccall_" + de_json.optString("Service"), tobject);
		tobject = new TextObject("CALLING",
				new float[] { 0f, 0f, 0f, 0.5f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("ccall_title_"
				+ de_json.optString("Service"), tobject);


		bitmapTexture = new BitmapTexture(null, "");
		bitmapTexture.s_x = 405;
		bitmapTexture.s_y = 1400;
		bitmapTexture.s_w = 600;
		bitmapTexture.s_h = 200;
		bitmapTexture.color = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.color2 = new float[] { 1, 1, 1, 0.6f };
		bitmapTexture.mode = 5;
		bitmapTexture.z_order = 4;
		bitmapTexture.resource_file = false;
		bitmapTexture.filename = "venue_location.png";
		bitmapTexture.texture_index = 0;
		bitmapTexture.touch_filtered = false;
		bitmapTexture.visible = false;
		bitmapTexture.ServiceID = "inqueue_" + de_json.optString("Service");
		mRenderer.bitmap_list.add(bitmapTexture);

		// TextObject
		tobject = new TextObject(alphabet,
				new float[] { 1f, 0.5f, 0f, 0.8f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("inqueue_" + de_json.optString("Service"), tobject);
		tobject = new TextObject("IN QUEUE", new float[] { 0f, 0f,
				0f, 0.5f });
		tobject.z_order = 5;
		tobject.visible = true;
		mRenderer.tm.addText("inqueue_title_"
				+ de_json.optString("Service"), tobject);

		// Same isservice rule as the other overload: true only for an nqueue that is present and
		// not "0".
		try {
			if (de_json.has("nqueue")) {
				String nqueue = de_json.optString("nqueue");
				if (!nqueue.equals("0"))
					serviceMode = nqueue;
			}
			if (serviceMode.length() == 0)
				de_json.put("isservice", false);
			else
				de_json.put("isservice", true);
		} catch (org.json.JSONException ex) {
		}
		Log.d("debug_msg", "butt_service: " + de_json.toString());
	}

}
