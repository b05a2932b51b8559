package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the signage portal. Every method returns at once: the request runs on its own
 * thread, bloading is true while one is in flight, and the reply goes to mHandler (none when it is
 * null) on the handler's thread.
 *
 * Portal requests: POST, application/x-www-form-urlencoded, to baseUrl+appPath+"/sc_functions.php"
 * (e.g. https://www.vendor.example/apps/sc_functions.php), body "function_id=N&name=value..." with
 * URL-encoded values; the reply is JSON with status 200, anything else is a failure.
 *   6      get_venue_profile  venueid, deviceid              -> object: the venue profile
 *   161    sync_server        venueid, deviceid, sync_date   -> array: event records changed since sync_date
 *                             (meta sync_date/venueid, "" on the first sync)
 *   83     do_svr_action(83)  zone, date (today, yyyy-MM-dd), deviceid
 *                                                            -> array: {solat_date, imsak, subuh, syuruk,
 *                                                               zohor, asar, maghrib, isyak} ("HH:mm")
 *   133    get_solat_param    venueid, prayer, deviceid      -> object: the prayer's parameters
 *   cmdid  get_local_data of a plugin without sync_link (doctor list 167, committee 2000):
 *                             keyid, venueid, deviceid, sync_field, last_sync, limit -> array of records
 *   20001  get_activation_key token, deviceid                -> object: {"key": ...}
 *   20002  save_token         token, venueid, deviceid       -> any
 *   20003  report_status      status, info, media, venueid, deviceid -> any
 *   6000   gen_new_qticket    service, phone, venueid, deviceid      -> any
 * Plugins with a sync_link ("id=4000&subid=cmdid") read the queue server instead: GET
 * http://serverIpAddress/actif/actif_functions.php?sync_link&keyid=..&venueid=..&deviceid=..&sync_field=..
 * &last_sync=..&limit=.. -> array of records. last_sync is meta sync_date/venueid_specialist for
 * the doctor list (167), else meta last_sync/keyid_sync_venueid.
 */
public class ChkServer {
	public String TAG = "chkServer";
	/** set by callers that start requests while holding a lock; requests never block the caller anyway */
	public boolean thread_safe = false;
	public Handler mHandler = null;
	public ActifPluggin actifPluggin = null;
	/** prayer-time zone for do_svr_action(83) */
	public String areacode = "";
	public boolean bloading = false;

	private Context context;
	private String functions_url;
	/**
	 * Number of running requests; bloading stays true until the last one ends.
	 */
	private int in_flight = 0;

	public ChkServer(Context ctx, String baseUrl, String appPath) {
		context = ctx;
		functions_url = baseUrl + appPath + "/sc_functions.php";
	}

	/** what=6, obj = the profile JSONObject, or null when the request failed */
	public void get_venue_profile(String venueid) {
		// Values go through enc so that '&' or '=' in a value cannot split the form body.
		final String para = "function_id=6&venueid=" + enc(venueid) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				JSONObject profile = null;
				try {
					String body = post(functions_url, para);
					// profile stays null on failure or a non-JSON reply, so what=6 is sent exactly
					// once either way.
					if (body != null) profile = new JSONObject(body);
				} catch (JSONException e) {
					Log.d(TAG, "get_venue_profile: " + e.getMessage());
				}
				send(6, 0, 0, profile);
			}
		});
	}

	/** what=161 arg1=0 per event record (obj JSONObject), then what=161 arg1=1 */
	public void sync_server(String venueid, final String logTag) {
		// sync_date is read now, on the caller's thread, not when the request runs.
		String sync_date = BravivexApplication.getHelper(context).get_meta_data("sync_date", venueid);
		final String para = "function_id=161&venueid=" + enc(venueid) + "&deviceid=" + enc(device_id()) + "&sync_date=" + enc(sync_date);
		run(new Runnable() {
			public void run() {
				JSONArray events = get_array(post(functions_url, para), logTag);
				// A failed request sends no records; optJSONObject gives null for an entry that is
				// not an object.
				for (int i = 0; events != null && i < events.length(); i++) {
					send(161, 0, i, events.optJSONObject(i));
				}
				// The arg1=1 end message goes out even on failure, so receivers can always close
				// the sync.
				send(161, 1, 0, null);
			}
		});
	}

	/** cmd 83: stores the prayer-time table of areacode from today on, then what=83 */
	public void do_svr_action(int cmd, Object param1, Object param2, boolean flag) {
		// Only command 83 is handled; any other returns without a request or message.
		if (cmd != 83) return;
		// areacode is copied now, so a later change does not affect where this reply is stored.
		final String zone = areacode;
		// today is the device's local date.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		final String para = "function_id=83&zone=" + enc(zone) + "&date=" + enc(today) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				JSONArray rows = get_array(post(functions_url, para), TAG);
				if (rows != null) {
					SQLiteDatabase db = BravivexApplication.getHelper(context).getWritableDB();
					// One transaction: all rows of the reply are stored, or none when an exception
					// is thrown.
					db.beginTransaction();
					try {
						for (int i = 0; i < rows.length(); i++) {
							JSONObject row = rows.optJSONObject(i);
							if (row == null) continue;
							String date = row.optString("solat_date");
							// Deleting first replaces the day's row, so running the sync again
							// does not duplicate dates.
							db.execSQL("DELETE FROM solat_time WHERE zone=? AND solat_date=?", new Object[]{zone, date});
							db.execSQL("INSERT INTO solat_time (zone, solat_date, imsak, subuh, syuruk, zohor, asar, maghrib, isyak) VALUES (?,?,?,?,?,?,?,?,?)",
									new Object[]{zone, date, row.optString("imsak"), row.optString("subuh"), row.optString("syuruk"),
											row.optString("zohor"), row.optString("asar"), row.optString("maghrib"), row.optString("isyak")});
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					Log.d(TAG, "do_svr_action: 83: zone:" + zone + " rows:" + rows.length());
				}
				// what=83 is sent even when nothing was stored.
				send(83, 0, 0, null);
			}
		});
	}

	/** what=133 arg1=0 obj = the parameters JSONObject (only on success), then what=133 arg1=1 */
	public void get_solat_param(String venueid, String prayer, final int tag, final String logTag) {
		final String para = "function_id=133&venueid=" + enc(venueid) + "&prayer=" + enc(prayer) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				String body = post(functions_url, para);
				if (body != null) {
					try {
						// tag comes back as arg2 so replies can be matched to their prayer; a
						// non-JSON reply sends only arg1=1.
						send(133, 0, tag, new JSONObject(body));
					} catch (JSONException e) {
						Log.d(TAG, logTag + ": " + e.getMessage());
					}
				}
				send(133, 1, tag, null);
			}
		});
	}

	/**
	 * Syncs actifPluggin: what=4000 arg1=0 per record (ActifReferenceObject with the JSONObject,
	 * arg2 = its index), arg1=1 with the whole JSONArray (only on success), then arg1=2 (obj null).
	 */
	public void get_local_data(final String logTag) {
		// Copied so that changing actifPluggin after the call does not change this request.
		final ActifPluggin plugin = actifPluggin;
		DatabaseHandler db = BravivexApplication.getHelper(context);
		// An empty plugin venueid falls back to the app's venue.
		String venueid = plugin.venueid.length() > 0 ? plugin.venueid : BravivexApplication.get_venueid();
		String last_sync;
		// The doctor list (167) keeps its sync point under a different meta key from other
		// plugins.
		if (plugin.cmdid == 167)
			last_sync = db.get_meta_data("sync_date", venueid + "_specialist");
		else
			last_sync = db.get_meta_data("last_sync", plugin.keyid + "_sync_" + venueid);
		String para = "keyid=" + enc(plugin.keyid) + "&venueid=" + enc(venueid) + "&deviceid=" + enc(device_id())
				+ "&sync_field=" + enc(plugin.sync_field) + "&last_sync=" + enc(last_sync) + "&limit=" + plugin.limit_count;
		// A non-empty sync_link sends the same fields to the queue server as a GET query, without
		// function_id.
		final boolean queue_server = plugin.sync_link != null && plugin.sync_link.length() > 0;
		final String url = queue_server
				? "http://" + BravivexApplication.serverIpAddress + "/actif/actif_functions.php?" + plugin.sync_link + "&" + para
				: functions_url;
		final String post_para = "function_id=" + plugin.cmdid + "&" + para;
		run(new Runnable() {
			public void run() {
				// A null para makes post send a GET.
				JSONArray list = get_array(post(url, queue_server ? null : post_para), logTag);
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						// arg2 is the record's index.
						send(4000, 0, i, new ActifReferenceObject(plugin, list.optJSONObject(i), logTag));
					}
					send(4000, 1, 0, new ActifReferenceObject(plugin, list, logTag));
				}
				// arg1=2 is always sent, even on failure, with a null obj.
				send(4000, 2, 0, new ActifReferenceObject(plugin, null, logTag));
			}
		});
	}

	/**
	 * Asks the portal for this device's activation key and broadcasts its answer (SERVICE_UPDATE
	 * update_type 20001, extra "json") for the activation screen; nothing on failure.
	 */
	public void get_activation_key(String token) {
		final String para = "function_id=20001&token=" + enc(token) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				String body = post(functions_url, para);
				try {
					if (body != null) {
						JSONObject reply = new JSONObject(body);
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 20001);
						// The reply is passed as text, so receivers parse "json" again.
						intent.putExtra("json", reply.toString());
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				} catch (JSONException e) {
					Log.d(TAG, "get_activation_key: " + e.getMessage());
				}
			}
		});
	}

	/** sends the stored FCM token; meta token/update becomes "ok" once the portal took it */
	public void save_token() {
		final DatabaseHandler db = BravivexApplication.getHelper(context);
		// Token and venue are read now, from meta token/venueid and signage/venueid.
		final String para = "function_id=20002&token=" + enc(db.get_meta_data("token", "venueid"))
				+ "&venueid=" + enc(db.get_meta_data("signage", "venueid")) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				// Any 200 reply counts as taken; its body is not checked.
				if (post(functions_url, para) != null)
					db.save_meta_data("token", "update", "ok");
			}
		});
	}

	/** playback report (start, start_back, stop, file_error); the reply is ignored */
	public void report_status(String status, String info, String mediaPath) {
		final String para = "function_id=20003&status=" + enc(status) + "&info=" + enc(info) + "&media=" + enc(mediaPath)
				+ "&venueid=" + enc(BravivexApplication.get_venueid()) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				post(functions_url, para);
			}
		});
	}

	/** asks the portal to issue a queue ticket for the service; the reply is ignored */
	public void gen_new_qticket(String service, String phone) {
		final String para = "function_id=6000&service=" + enc(service) + "&phone=" + enc(phone)
				+ "&venueid=" + enc(BravivexApplication.get_venueid()) + "&deviceid=" + enc(device_id());
		run(new Runnable() {
			public void run() {
				post(functions_url, para);
			}
		});
	}

	private void run(final Runnable work) {
		// Counting before the thread starts makes bloading true as soon as the call returns.
		synchronized (this) {
			in_flight++;
			bloading = true;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					work.run();
				} finally {
					synchronized (ChkServer.this) {
						in_flight--;
						bloading = in_flight > 0;
					}
				}
			}
		}).start();
	}

	private void send(int what, int arg1, int arg2, Object obj) {
		// mHandler is read per message, so setting it to null mid-request drops the rest.
		if (mHandler != null)
			Message.obtain(mHandler, what, arg1, arg2, obj).sendToTarget();
	}

	private String device_id() {
		return BravivexApplication.getDeviceId(context);
	}

	private JSONArray get_array(String body, String logTag) {
		if (body == null) return null;
		try {
			return new JSONArray(body);
		} catch (JSONException e) {
			Log.d(TAG, logTag + ": " + e.getMessage());
			return null;
		}
	}

	private static String enc(String value) {
		try {
			// null is sent as an empty value.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			return "";
		}
	}

	/** POSTs para (GET when para is null); the reply body of a 200 answer, else null */
	private String post(String link, String para) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(link).openConnection();
			// 15 s to connect and 30 s per read, so a silent server frees the thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (para != null) {
				byte[] data = para.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length mode sends Content-Length and streams the body without buffering
				// it.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			// Any status but 200, even another 2xx, counts as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "request: " + link + " status:" + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end; with a non-empty buffer it never returns 0.
			int n;
			while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "request: " + link + " failed:" + e);
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (conn != null) conn.disconnect();
		}
	}
}
