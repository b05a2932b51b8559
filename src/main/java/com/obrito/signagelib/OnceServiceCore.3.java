package com.obrito.signagelib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bravivex.lib.ActifPluggin;
import com.bravivex.lib.ActifReferenceObject;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService{
	
	protected int total_specialist;
	private String venueid;
	public String device_storyid;
	private long refresh_hadith_freq;
	private long refresh_image_query;
	private boolean printer_display_mode;
	private boolean queue_display_mode;
	private boolean disable_content;
	private boolean get_profile_done;
	protected long mLastTime2;
	private boolean mute_voice;
	protected ChkServer chkServer;
	private boolean doctor_listing;
	
	protected long mLastTime;
	private String sync_field;
	private boolean querying_image;
	private int tag;
	public final Lock _mutex;
	private boolean bCheckServer;
	
	static PlugginManager plugginManager;
	
	long last_sync_event;
	public boolean disable_video_content;
	
	/**
	 * Returns true only when fileloc, resolved under directory/uploads, lands strictly inside that
	 * folder. Both paths are canonicalised first, so "/../x" segments and symlinks are resolved
	 * before the prefix test. The trailing separator stops a sibling such as "uploads2" from
	 * matching. It also means fileloc that resolves to the uploads folder itself, for example ""
	 * or "/", is rejected. fileloc is concatenated, not joined, so it must begin with "/":
	 * "/a.png" gives uploads/a.png, but "a.png" gives "uploadsa.png" and fails.
	 */
	private static boolean in_uploads(File directory, String fileloc) {
		try {
			String base = new File(directory, "uploads").getCanonicalPath();
			String path = new File(directory, "uploads"+fileloc).getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
    
	@Override
	public void service_handleMessage(Message msg) {
		switch(msg.what){
			
			case 6: {
				// venue profile received
				JSONObject sync_object = (JSONObject) msg.obj;
				boolean solat = false;
				String areacode = "";
				Log.d("onceServiceCore","init: GET_VENUE_PROFILE:");
				if(sync_object!=null){
					Log.d("onceServiceCore","init: GET_VENUE_PROFILE:"+sync_object.toString());
					try {

						if(sync_object.has("storyid")) {
							device_storyid = sync_object.optString("storyid");
							mOpenHelper.save_meta_data("storyid", "value", device_storyid);
						}

						if(sync_object.has("country_code")){
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("countrycode",sync_object.optString("country_code"));
							// These defaults are passed to updateContact whenever the profile
							// omits "gmt" or "Juristic". A non-numeric "gmt" or "Juristic" makes
							// parseDouble throw NumberFormatException, which the JSONException
							// catch below does not handle.
							double gmt = 24;
							double juristic = 1;
							if(sync_object.has("lat")) {
								Log.d("onceServiceCore", "country_code: lat:"+sync_object.optString("lat"));
								editor.putString("LAT", sync_object.optString("lat"));
							}
							if(sync_object.has("lng")) {
								Log.d("onceServiceCore", "country_code: lng:"+sync_object.optString("lng"));
								editor.putString("LONG", sync_object.optString("lng"));
							}
							if(sync_object.has("gmt")) {
								Log.d("onceServiceCore", "country_code: gmt:"+sync_object.optString("gmt"));
								gmt = Double.parseDouble(sync_object.optString("gmt"));
								editor.putString("GMT2", sync_object.optString("gmt"));
							}
							if(sync_object.has("calc_method")) {
								Log.d("onceServiceCore", "country_code: calc_method:"+sync_object.optString("calc_method"));
								editor.putString("CALCMETHOD", sync_object.optString("calc_method"));
							}
							if(sync_object.has("Juristic")) {
								Log.d("onceServiceCore", "country_code: Juristic:"+sync_object.optString("Juristic"));
								juristic = Double.parseDouble(sync_object.optString("Juristic"));
								editor.putString("Juristic", sync_object.optString("Juristic"));
							}
							if(sync_object.has("daylight")) {
								Log.d("onceServiceCore", "country_code: daylight:"+sync_object.optString("daylight"));
								editor.putString("daylight", sync_object.optString("daylight"));
							}
							if(sync_object.has("solat_time_offset")){
								JSONObject obj = sync_object.getJSONObject("solat_time_offset");
								if(obj.has("SubuhOffsetMinute"))
									editor.putString("SubuhOffsetMinute",obj.optString("SubuhOffsetMinute"));
								if(obj.has("SyurukOffsetMinute"))
									editor.putString("SyurukOffsetMinute",obj.optString("SyurukOffsetMinute"));
								if(obj.has("DhuhaOffsetMinute"))
									editor.putString("DhuhaOffsetMinute",obj.optString("DhuhaOffsetMinute"));
								if(obj.has("ZohorOffsetMinute"))
									editor.putString("ZohorOffsetMinute",obj.optString("ZohorOffsetMinute"));
								if(obj.has("AsarOffsetMinute"))
									editor.putString("AsarOffsetMinute",obj.optString("AsarOffsetMinute"));
								if(obj.has("MaghribOffsetMinute"))
									editor.putString("MaghribOffsetMinute",obj.optString("MaghribOffsetMinute"));
								if(obj.has("IsyakOffsetMinute"))
									editor.putString("IsyakOffsetMinute",obj.optString("IsyakOffsetMinute"));
							}
							// commit() writes synchronously, so the stored location and offsets
							// are in place before the prayer-time parameters are written below.
							editor.commit();
							double fajr=18, isha=17;
							int altitude=0;
							int asr=0;
							int high_lat =0, dosa=0, misr=0, hanifi=0;
							int dhuha=0, syuruk=0;
							// The "ID" country code switches every method flag to 2, altitude to
							// -1 and the fajr/isha angles from 18/17 to 20/18. Every other country
							// keeps the zero defaults.
							if(sync_object.optString("country_code").equals("ID")){
								high_lat = 2;
								dosa = 2;
								misr = 2;
								hanifi = 2;
								asr = 2;
								altitude = -1;
								fajr = 20;
								isha = 18;
							}
							mOpenHelper.updateContact(asr, syuruk, dhuha,
									high_lat, dosa, misr, hanifi, altitude, fajr, isha, gmt, juristic);
							Log.d("onceServiceCore","country_code:"+sync_object.optString("country_code"));
						}

						if(sync_object.has("venue_activated")){
							mOpenHelper.save_meta_data("signage", "venue_activated",sync_object.optString("venue_activated"));
							Intent intent2 = new Intent("SERVICE_UPDATE");
							intent2.putExtra("update_type", 7510);
							intent2.putExtra("venue_activated",sync_object.optString("venue_activated"));
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
						}

						// getJSONArray throws when "imp_dates" is missing. That jumps to the catch
						// and skips only the logo downloads. The fields handled below the try
						// still run.
						JSONArray arrays = sync_object.getJSONArray("imp_dates");
						for(int i=0;i<arrays.length();i++){
							JSONObject obj = arrays.getJSONObject(i);
							if(obj.has("logo_link")){
								String logo_link = obj.optString("logo_link_fileloc");
								// Only entries that have a "logo_link" and a non-empty
								// "logo_link_fileloc" are stored and downloaded. The meta key is
								// "logo_"+id.
								if(logo_link.length()>0){
									mOpenHelper.save_meta_data("imp_date_logo","logo_"+obj.optString("id"), logo_link);
									plugginManager.fileAsync.do_svr_action("imp_date",
											"imp_date_logo", obj.optString("logo_link")
											, logo_link, "logo_"+obj.optString("id"),"2017-01-01",false
									);
								}
							}
						}
					} catch (JSONException e) {

					}	
					// These fields are read outside the try, so they are applied even when the
					// JSON block above failed partway.
					if(sync_object.has("queue_svr_ip")) {
						SignageApplication.serverIpAddress = sync_object.optString("queue_svr_ip");
						mOpenHelper.save_meta_data("client", "ipaddress", sync_object.optString("queue_svr_ip"));
					}
					if(sync_object.has("login_id")) {
						SignageApplication.TerminalID = sync_object.optString("login_id");
						SignageApplication.UserID = sync_object.optString("login_id");
						SignageApplication.DisplayID = sync_object.optString("login_id");
						mOpenHelper.save_meta_data("client", "terminalid",sync_object.optString("login_id"));
						mOpenHelper.save_meta_data("client", "userid", sync_object.optString("login_id"));
					}
					if(sync_object.has("enable_auto_start"))
						mOpenHelper.save_meta_data("signage", "enable_auto_start",sync_object.optString("enable_auto_start"));
					// Each display flag is true only when its field equals 1. A missing field
					// resets the flag to false instead of keeping the previous value.
					if(sync_object.has("printer_display_mode")) {
						if(sync_object.optInt("printer_display_mode")==1)
							printer_display_mode = true;
						else
							printer_display_mode = false;
					}else
						printer_display_mode = false;

					if(sync_object.has("mute_voice")) {
						if(sync_object.optInt("mute_voice")==1)
							mute_voice = true;
						else
							mute_voice = false;
					}else
						mute_voice = false;

					if(sync_object.has("doctor_listing")) {
						if(sync_object.optInt("doctor_listing")==1)
							doctor_listing = true;
						else
							doctor_listing = false;
					}else
						doctor_listing = false;

					if(sync_object.has("disable_content")) {
						if(sync_object.optInt("disable_content")==1)
							disable_content = true;
						else
							disable_content = false;
					}else
						disable_content = false;
					
					// The doctor-list plugin is added or removed on every profile receipt,
					// following the flag just computed.
					if(doctor_listing)
						plugginManager.addDoctorListPluggin(venueid);
					else
						plugginManager.removePluggin("doctor_list");

					if(sync_object.has("queue_display_mode")) {
						if(sync_object.optInt("queue_display_mode")==1)
							queue_display_mode = true;
						else
							queue_display_mode = false;
					}else
						queue_display_mode = false;

					// The whole profile is saved raw. Case 4000/1 with cmdid 350 later rewrites
					// its "scroll_text".
					mOpenHelper.save_meta_data("venue", "profile", sync_object.toString());

					if(sync_object.has("solat_zone"))
						areacode = sync_object.optString("solat_zone");
					
					Log.d("onceServiceCore","init: check:1");
					if(sync_object.has("language")){
						Log.d("onceServiceCore","init: check:2");

						try {

							JSONObject obj = sync_object.getJSONObject("language");

							if(obj!=null){
								Log.d("onceServiceCore","sync_event: check:3");
								// "lang_support" must also be present. Otherwise getJSONArray
								// throws and set_language is skipped.
								JSONArray arrays = sync_object.getJSONArray("lang_support");
								mOpenHelper.set_language(obj, arrays);
							}
						} catch (JSONException e) {
						}

					}

					if(sync_object.has("solat_time")) {
						if(sync_object.optInt("solat_time")==1)
							solat = true;
					}

					Log.d("onceServiceCore","init:"+sync_object.toString());
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 1);
					intent.putExtra("json", sync_object.toString());
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	
					get_profile_done = true;
					
					// Sets a timestamp 15 s in the future after a successful profile.
					mLastTime2 = System.currentTimeMillis()+15000;
				}else{
					bCheckServer = false;
					Log.d("onceServiceCore", "init: bCheckServer:"+bCheckServer);
				}

				Log.d("onceServiceCore", "init: 1. zone="+areacode);
				boolean go_solat = false;
				// Prayer data is requested only when the profile has solat_time=1 and a non-empty
				// solat_zone. Solat therefore stays false when the profile is null.
				if(solat){

					Log.d("onceServiceCore", "init: 2. zone="+areacode);

					if(areacode.length()>0){
						Log.d("onceServiceCore", "init: 3. zone="+areacode);
						String use_jakim_time = areacode;
						final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
						prefs.putBoolean("jakimtime", true);
						prefs.putString("LOC_CODE", use_jakim_time);
						prefs.putString("CODE", use_jakim_time);
						prefs.putBoolean("AUTOLOCATION", true);
						prefs.commit();

						// Builds today's date as yyyy-MM-dd with zero padding, for example
						// 2024-3-5 becomes "2024-03-05". This is the key for the stored-count
						// lookup.
						final Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH)+1;
						int day = c.get(Calendar.DAY_OF_MONTH);
						String smonth = String.valueOf(month);
						if(smonth.length() < 2)
							smonth = "0"+smonth;
						String sday = String.valueOf(day);
						if(sday.length() < 2)
							sday = "0"+sday;

						String date = String.valueOf(year)+"-"+smonth+"-"+sday;

						int count = mOpenHelper.getSolatTimeCount(areacode,date);
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 799);
						intent.putExtra("count", count);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						Log.d("onceServiceCore", "init: mWaktuSolatList.solatcalc.use_jakim_time=true"+", count="+String.valueOf(count)+" areazone:"+areacode);
						String reload = mOpenHelper.get_meta_data("reload", "solat");

						boolean work_done = false;

						// A missing or "0" reload marker forces a download even when enough days
						// are stored. The marker is set to "1" before requesting, so the forced
						// reload happens only once.
						if(reload.length()==0 || reload.equals("0"))
							work_done = true;

						// A download is triggered when 30 or fewer days are stored for this zone
						// from today onward. In that case go_solat is true and the event sync
						// below is skipped; case 83 starts it after the prayer data arrives.
						if(count<=30||work_done) {

							mOpenHelper.save_meta_data("reload", "solat", "1");
							chkServer.areacode = areacode;

							chkServer.do_svr_action(83,null,null,true);
							mLastTime = System.currentTimeMillis();
							
							go_solat = true;
						}
					}else{
						final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
						prefs.putBoolean("jakimtime", false);
						prefs.putString("LOC_CODE", "");
						prefs.putBoolean("AUTOLOCATION", true);
						prefs.commit();
					}
				}
				
				// Event sync starts here only when the profile loaded and no prayer download was
				// started. This avoids two concurrent server syncs.
				if(!go_solat && get_profile_done) {
					
					// The counter is reset before the sync, so case 161/0 counts only this batch's
					// events.
					SignageApplication.total_event = 0;
					Log.d("onceServiceCore", " sync_event: aftersolat:");
					
					ChkServer server = new ChkServer(this,"https://www.signage-server.example/","apps");
					server.mHandler = mUpdateHandler;
					server.sync_server(venueid, "onceServiceCore: sync_event: aftersolat");
					mLastTime = System.currentTimeMillis();
				}
				break;
			}
			case 83: {
				// solat data received
				Intent intent = new Intent("SERVICE_UPDATE");
				intent.putExtra("update_type", 83);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				SignageApplication.total_event = 0;
				long cur_time = System.currentTimeMillis();
				// Event sync is throttled to at most once per 300000 ms (5 minutes) after prayer
				// data arrives.
				if(cur_time - last_sync_event > 300000) {
					Log.d("onceServiceCore", "sync_event: GET_SOLAT_DATA:...3");
					ChkServer chkServer = new ChkServer(this, "https://www.signage-server.example/", "apps");
					chkServer.mHandler = mUpdateHandler;
					chkServer.sync_server(venueid, "onceServiceCore: sync_event: GET_SOLAT_DATA");
					last_sync_event = mLastTime = System.currentTimeMillis();
				}
				break;
			}
			case 133: {
				// solat parameters, requested one prayer at a time by tag
				int update_type = msg.arg1;
				switch (update_type) {
				case 0: {
					JSONObject solat_param = (JSONObject) msg.obj;
					// solat_param is dereferenced for logging before any null check, so a null
					// msg.obj throws here.
					Log.d("onceServiceCore","get_solat_param: GET_SPECIFIC_SOLAT_PARAM: tag:"+tag+" param:"+solat_param.toString());

					_mutex.lock();
					
					// The result is filed under the prayer named by the current tag. This relies
					// on responses arriving in request order.
					switch(tag) {
						case 1:
							get_solat_files(solat_param,"Subuh");
							mOpenHelper.save_meta_data("solat_param", "Subuh",solat_param.toString());
							break;
						case 2:
							get_solat_files(solat_param,"Zohor");
							mOpenHelper.save_meta_data("solat_param", "Zohor",solat_param.toString());
							break;
						case 3:
							get_solat_files(solat_param,"Asar");
							mOpenHelper.save_meta_data("solat_param", "Asar",solat_param.toString());
							break;
						case 4:
							get_solat_files(solat_param,"Maghrib");
							mOpenHelper.save_meta_data("solat_param", "Maghrib",solat_param.toString());
							break;
						case 5:
							get_solat_files(solat_param,"Isyak");
							mOpenHelper.save_meta_data("solat_param", "Isyak",solat_param.toString());
							break;
						case 6:
							get_solat_files(solat_param,"Jumaat");
							mOpenHelper.save_meta_data("solat_param", "Jumaat",solat_param.toString());
							break;
					}

					_mutex.unlock();
					break;
				}
				case 1:
					tag++;
					switch(tag) {
					case 2:
						chkServer.get_solat_param(venueid, "Zohor",tag,"onceServiceCore: get_solat_param: Zohor");
						break;
					case 3:
						chkServer.get_solat_param(venueid, "Asar",tag,"onceServiceCore: get_solat_param: Asar");
						break;
					case 4:
						chkServer.get_solat_param(venueid, "Maghrib",tag,"onceServiceCore: get_solat_param: Maghrib");
						break;
					case 5:
						chkServer.get_solat_param(venueid, "Isyak",tag,"onceServiceCore: get_solat_param: Isyak");
						break;
					case 6:
				        chkServer.get_solat_param(venueid, "Jumaat",tag,"onceServiceCore: get_solat_param: Jumaat");
						break;
					case 7:
						
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 133);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						
						Log.d("onceServiceCore", "sync_event: get doctor listing");

						// query_done guards against starting a second first sync while one is
						// still running.
						if(plugginManager.query_done) {
							total_specialist = 0;
							plugginManager.query_done = false;
							plugginManager.firstSyncData(mUpdateHandler);
						}
						
						break;
					}
					mLastTime = System.currentTimeMillis();

					break;
				}
				break;
			}
			case 161: {
				// event sync
				int update_type = msg.arg1;
				
				switch (update_type) {
				case 1: {
					Log.d("onceServiceCore", "sync_event: SERVICE_UPDATE:1");
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 161);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					// A non-zero count means the last batch returned events, so another page is
					// fetched and the follow-up work is deferred. FileAsync.bloading holds paging
					// back while downloads are in progress.
					if(SignageApplication.total_event>0 && !FileAsync.bloading) {
						// more events pending on the server, fetch the next batch
						Log.d("onceServiceCore", "sync_event: more:total_event:"+SignageApplication.total_event);
						SignageApplication.total_event = 0;
						ChkServer server = new ChkServer(this, "https://www.signage-server.example/", "apps");
						server.mHandler = mUpdateHandler;
						server.sync_server(venueid, "onceServiceCore: sync_event: more");
						return;
					}
					// Hadith is refreshed at most every 7200000 ms (2 hours).
					if(System.currentTimeMillis() - refresh_hadith_freq > 7200000)
						new refreshHadith().execute(new Context[0]);
					// Only tag 1 starts the prayer-parameter chain. After the chain has run, tag
					// stays past 1 and this does nothing.
					if(tag==1) {
						chkServer.get_solat_param(venueid, "Subuh",tag,"onceServiceCore: get_solat_param: Subuh");
						mLastTime = System.currentTimeMillis();
					}
					// The image query runs at most every 120000 ms (2 minutes). It is skipped
					// while one is already running, which the querying_image flag tracks.
					if(System.currentTimeMillis() - refresh_image_query > 120000 && !querying_image) {
						refresh_image_query = System.currentTimeMillis();
						querying_image = true;
						Log.d("onceServiceCore", "1. once_start query image...");
						QueryEventDB queryEventDB = new QueryEventDB(0);
						new Thread(queryEventDB).start();
					}
					break;
				}
				case 0:
					mLastTime = System.currentTimeMillis();
					JSONObject events_solat = (JSONObject) msg.obj;
					if(events_solat!=null){
						// A record without "count" still counts as an event, so paging continues.
						if(events_solat.has("count")){
							if(events_solat.optInt("count")>0)
								SignageApplication.total_event++;
						}else
							SignageApplication.total_event++;

						final Calendar c = Calendar.getInstance();
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String formattedDate = df.format(c.getTime());
						Log.d("onceServiceCore", "sync_event: today-date:"+formattedDate);

						_mutex.lock();
						SQLiteDatabase db = mOpenHelper.getWritableDB();
						String eventid = events_solat.optString("eventid");
						String sync_date = events_solat.optString("last_sync");
						
						Log.d("onceServiceCore","sync_event: eventid:"+eventid+" total_event:"+SignageApplication.total_event+" sync_date:"+sync_date+" "+events_solat.toString());
						
						// This local venueid shadows the field. The record's own venue goes into
						// the row, while this.venueid keys the sync_date meta and the download
						// owner.
						String venueid = events_solat.optString("venueid");
						
						String event_status = events_solat.optString("event_status");
						String category = events_solat.optString("event_category");
						String start_date = events_solat.optString("start_date");
						String end_date = events_solat.optString("end_date");
						String file_type = events_solat.optString("file_type");
						int start_active_day = events_solat.optInt("start_active_day");
						// A zero or missing start_active_day is stored as 1.
						if(start_active_day==0)
							start_active_day = 1;
						int end_active_day = events_solat.optInt("end_active_day");
						
						if(events_solat.has("count")&&events_solat.optInt("count")>0)
							mOpenHelper.save_meta_data("sync_date", this.venueid, sync_date);
						
						String event_name = events_solat.optString("event_name");
						String event_desc = events_solat.optString("event_desc");
						String package_name = events_solat.optString("package");
						String promote = events_solat.optString("promote");
						String fileloc = events_solat.optString("fileloc");
						String details = events_solat.toString();
						String type = "";
						String filesize = "0";
						String filetime = "0";
						int display = 1;
						try {

							JSONObject obj = new JSONObject(details);

							MixedArray unserialize = null;
							if(!file_type.equals("text")){
								if(obj.has("design")&&!obj.optString("design").equals("[]")){
									JSONObject design = obj.getJSONObject("design");
									Log.d("onceServiceCore","sync_event: design:"+design.toString());
								}
								if(obj.has("event_location")){
									// event_location holds PHP-serialized data, which Pherialize
									// decodes into a MixedArray.
									unserialize = Pherialize.unserialize(obj.optString("event_location")).toArray();
									if(unserialize!=null){
										if(unserialize.containsKey("signage_display")){
											// Any signage_display other than 1 suppresses all file
											// download and deletion below. The row is still
											// stored.
											if(unserialize.getInt("signage_display")!=1)
												display = 0;
										}
										if(unserialize.containsKey("file_type"))
											type = unserialize.getString("file_type");
										if(unserialize.containsKey("filesize")){
											// filetime is read whenever filesize is present. If it
											// is missing, getString may return null and the later
											// parseLong fails.
											filesize = unserialize.getString("filesize");
											filetime = unserialize.getString("filetime");
										}
										if(unserialize.containsKey("overlay")){ //download speaker image
											if(unserialize.getString("overlay").equals("1")){
												if(unserialize.containsKey("speakers")){
													MixedArray speaker_list = unserialize.getArray("speakers");
													Log.d("onceServiceCore","speaker_list: size:"+speaker_list.size());
													if(speaker_list.size()>0){
														// Only the first speaker's image is downloaded.
														if(speaker_list.getArray(0).containsKey("fileloc")){
															String fileloc2 = speaker_list.getArray(0).getString("fileloc");
															String speaker_id = speaker_list.getArray(0).getString("speaker_id");
															String s_link = speaker_list.getArray(0).getString("link");
															String speaker_url = "speakerid"+speaker_id;
															Log.d("onceServiceCore","sync_event:"+speaker_url+" "+fileloc2+" "+s_link);
															plugginManager.fileAsync.do_svr_action(
																	"speaker_sync",speaker_url, s_link
																	, fileloc2, "speaker_id",sync_date,false
															);
														}
													}
												}
											}
										}
										if(unserialize.containsKey("items")){
											MixedArray items = unserialize.getArray("items");
											for(int i=0;i<items.size();i++){
												if(items.getArray(i).containsKey("type")){
													if(items.getArray(i).getString("type").equals("image")){
														String fileloc2 = items.getArray(i).getString("fileloc");
														String spec_img = items.getArray(i).getString("file");
														String attach_id = "attach_id_"+items.getArray(i).getString("attach_id");
														
														Log.d("onceServiceCore","sync_event: sync_data: stock image:"+items.getArray(i).getString("fileloc")+" link:"+items.getArray(i).getString("file")+" attach_id:"+attach_id);
														// Stock images carry a fixed sync date string rather
														// than the event's sync date.
														plugginManager.fileAsync.do_svr_action("stock_image",attach_id,spec_img,fileloc2,"stock_images","2017-01-01",false);
													}
												}
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							Log.d("onceServiceCore", "sync_event: json:"+e.getMessage()+" details:"+details);
						}
						
						Log.d("onceServiceCore","sync_event: sync_data: sync_event: eventid:"+eventid+" event_status:"+event_status+" details:"+events_solat.optString("event_location"));
						
						// Files are touched only when the event is displayable and content is not
						// disabled. The database row below is written either way.
						if(display==1&&(!disable_content&&!disable_video_content)) {
							if(file_type.equals("local_video")){
								
								String local_path = SignageApplication.serverIpAddress;
								Log.d("onceServiceCore","sync_event: sync_data: sync_event: fileAsync.loading:"+FileAsync.bloading+" local_path"+local_path);
								plugginManager.fileAsync.do_svr_action("sync_event",eventid, local_path, fileloc, this.venueid+"_venue", sync_date, true);
							}else if(!file_type.equals("text")){
								if(event_status.equals("ACTIVE")){
									if(category.equals("event")){
										try {
											// end_date must match "yyyy-MM-dd HH:mm:ss". On
											// ParseException nothing is downloaded or deleted for
											// this event.
											Date endDate = df.parse(end_date);
											long cur_time = System.currentTimeMillis();
											Date currentDate = new Date(cur_time);
											int compare = endDate.compareTo(currentDate);
											Log.d("onceServiceCore","sync_event: end_date:"+end_date+" result:"+compare);
											// An expired image event has its file deleted instead
											// of downloaded. Video events are never deleted here.
											if(compare<0&&(file_type.equals("image")&&!type.equals("video"))){
												File directory = null;
												directory = SignageApplication.get_external_path();
												String store_fileloc = "uploads"+fileloc;
												File file = new File(directory, store_fileloc);
												// The background shape file is shared and never
												// deleted. in_uploads keeps the deletion from
												// leaving the uploads folder.
												if(file.exists()&&!fileloc.equals("/shapes/while_backgnd.png")&&in_uploads(directory, fileloc)){
													Log.d("onceServiceCore","delete file:sync_event: end_date:"+end_date+" event_status:"+event_status+" event_category:"+category+" :deleted!");
													file.delete();
												}
											}else if(file_type.equals("image")&&in_uploads(SignageApplication.get_external_path(), fileloc))
												plugginManager.fileAsync.do_svr_action("sync_event",eventid, events_solat.optString("file"), fileloc, this.venueid+"_venue", sync_date, false
														, 0, Long.parseLong(filesize), Long.parseLong(filetime)*1000,"uploads");
										} catch (ParseException e) {
									
										}
									}else if(in_uploads(SignageApplication.get_external_path(), fileloc))
										plugginManager.fileAsync.do_svr_action("sync_event",eventid, events_solat.optString("file"), fileloc, this.venueid+"_venue", sync_date, false
												, 0, Long.parseLong(filesize), Long.parseLong(filetime)*1000,"uploads");
								}else{
									// Events that are not ACTIVE have their local file removed,
									// except videos and the shared background.
									File directory = null;
									directory = SignageApplication.get_external_path();
									String store_fileloc = "uploads"+fileloc;
									File file = new File(directory, store_fileloc);
									if(file.exists()&&!type.equals("video")&&!file_type.equals("video")&&!fileloc.equals("/shapes/while_backgnd.png")&&in_uploads(directory, fileloc)){
										Log.d("onceServiceCore","delete file:sync_event: end_date:"+end_date+" event_status:"+event_status+" event_category:"+category+" :deleted!");
										file.delete();
									}
								}
							}
						}
						
						ContentValues values = new ContentValues();
						values.put("venueid", venueid);
						values.put("eventid", eventid);
						values.put("category", category);
						values.put("event_status", event_status);
						values.put("file_type", file_type);
						values.put("start_active_day", start_active_day);
						values.put("end_active_day", end_active_day);
						values.put("start_date", start_date);
						values.put("end_date", end_date);
						values.put("sync_date", sync_date);
						values.put("event_name", event_name);
						values.put("event_desc", event_desc);
						values.put("fileloc", fileloc);
						values.put("package", package_name);
						values.put("promote", promote);
						values.put("details", details);


						// This is an upsert keyed on eventid. It inserts when there is no row and
						// otherwise updates the first matching row by id.
						Cursor cursor = db.rawQuery("Select id from events where eventid=?", new String[]{eventid});
						if(cursor!=null){
							if(cursor.getCount()==0){
								cursor.close();
								Log.d("onceServiceCore","sync_file: eventid:"+eventid+" insert values:"+values.toString());
								db.insert("events", null, values);
							}else{
								cursor.moveToFirst();
								int column_id = cursor.getColumnIndex("id");
								if(column_id>=0){
									int id = cursor.getInt(column_id);
									String where = "id='"+id+"'";
									Log.d("onceServiceCore","sync_event: eventid:"+eventid+" update values:"+values.toString()+" filter:"+where);
									db.update("events", values, where, null);
								}
								cursor.close();
							}
						}
						_mutex.unlock();
					}
					break;
				}
				break;
			}
			case 167: {
				// doctor list sync
				final int update_type = msg.arg1;
				switch (update_type) {
					case 1: {
						// On completion, a non-zero count with no downloads running marks the
						// plugin synced now. A zero count switches the next pass to the
						// "update_sync" field. total_specialist becomes 1 only on the first
						// switch.
						if(total_specialist>0 && !FileAsync.bloading){
							total_specialist = 0;
							ActifPluggin actifPlg = plugginManager.pluggin_sync_list.get("doctor_list");
							if(actifPlg!=null)
								actifPlg.last_sync = System.currentTimeMillis();
						}else if(total_specialist==0) {
							if(!sync_field.equals("update_sync"))
								total_specialist = 1;
							
							sync_field = "update_sync";
						}
						
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 167);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						
						break;
					}
					case 0:
						mLastTime = System.currentTimeMillis();
						JSONObject doctor = (JSONObject) msg.obj;
						if(doctor!=null){

							Log.d("onceServiceCore", "sync:"+doctor.toString());

							total_specialist++;
							_mutex.lock();
							SQLiteDatabase db = mOpenHelper.getWritableDB();
							// sync_field must be set before records arrive. Otherwise optString
							// receives null.
							String sync_date = doctor.optString(sync_field);
							String venueid = doctor.optString("venueid");
							String name = doctor.optString("name");
							String specialistid = doctor.optString("id");
							String userid = doctor.optString("userid");
							String active_status = doctor.optString("active_status");
							String availability = doctor.optString("availability");
							String online = doctor.optString("online");
							String user_type = doctor.optString("user_type");
							String onlineStatus = doctor.optString("onlineStatus");
							String docprofile = "/docprofile/"+doctor.optString("docprofile");

							String details = doctor.toString();
							String filesize = "0";
							String filetime = "0";
							if(doctor.has("filesize")) {
								filesize = doctor.optString("filesize");
								filetime = doctor.optString("filetime");
							}

							// "/docprofile/" is always prefixed, so an empty docprofile gives
							// "/docprofile/". That path still lies inside uploads.
							if(in_uploads(SignageApplication.get_external_path(), docprofile))
								plugginManager.fileAsync.do_svr_action("specialist_sync",specialistid,doctor.optString("profile_url"),docprofile, this.venueid+"_specialist", sync_date, false,
										0, Long.parseLong(filesize), Long.parseLong(filetime)*1000,"uploads");

							ContentValues values = new ContentValues();
							values.put("specialistid", specialistid);
							values.put("userid", userid);
							values.put("name", name);
							values.put("venueid", venueid);
							values.put("user_type", user_type);
							values.put("active_status", active_status);
							values.put("availability", availability);
							values.put("online", online);
							values.put("onlineStatus", onlineStatus);
							values.put("sync_date", sync_date);
							values.put("details", details);

							Cursor cursor = db.rawQuery("Select id from specialist where specialistid=?", new String[]{specialistid});
							if(cursor!=null){
								if(cursor.getCount()==0){
									cursor.close();
									Log.d("insert", values.toString());
									db.insert("specialist", null, values);
								}else{
									cursor.moveToFirst();
									int column_id = cursor.getColumnIndex("id");
									if(column_id>=0){
										int id = cursor.getInt(column_id);
										String where = "id='"+id+"'";
										Log.d("update", values.toString());
										db.update("specialist", values, where, null);
									}
									cursor.close();
								}
							}
							if(doctor.has("update_sync")){

							}
							_mutex.unlock();

						}
						break;
				}
				break;
			}
			case 2600: {
				// user image for qos mode
				int fetch_id = msg.arg1;
				if(fetch_id==100){
					JSONObject obj = (JSONObject) msg.obj;
					// msg.obj must be a non-null JSONObject here. qos_info must parse as JSON,
					// otherwise the image lookup is silently skipped.
					String id = obj.optString("id");
					String qos_info = mOpenHelper.get_meta_data("qos_mode",id);
					try {

						JSONObject obj1 = new JSONObject(qos_info);
						String store_fileloc = "/"+obj1.optString("fileloc");
						File directory = SignageApplication.get_external_path();
						File file = new File(directory, "uploads"+store_fileloc);

						if(file.exists()){

							plugginManager.get_qos_image(file,obj1);
						}
					} catch (JSONException e) {

					}	
				}

				break;
			}
			case 4000: {
				// plugin sync: 0 = one record, 1 = whole list, 2 = plugin finished
				int plugin_state = msg.arg1;
				switch (plugin_state) {
					case 0: {
						ActifReferenceObject ref_object = (ActifReferenceObject) msg.obj;
						if(ref_object!=null){
							JSONObject sync_object = (JSONObject) ref_object.obj;
							ActifPluggin plg = ref_object.actifPluggin;
							// plg and sync_object are dereferenced in this log before the null
							// check below.
							Log.d("onceServiceCore",ref_object.tag+": refresh: plugin_sync: arg:"+msg.arg2+" "+plg.keyid+":"+sync_object.toString()+" cmdid:"+plg.cmdid+" "+plg.line1_field);
							
							if(plg.cmdid==167){
								mLastTime = System.currentTimeMillis();
								if(sync_object!=null){
									Log.d("onceServiceCore", sync_object.toString());
									total_specialist++;
									_mutex.lock();
									SQLiteDatabase db = mOpenHelper.getWritableDB();
									String sync_date = sync_object.optString(plg.sync_field);
									// The sync date is saved per record, so after an interruption
									// the next sync resumes from the last record processed.
									mOpenHelper.save_meta_data("sync_date", venueid+"_specialist", sync_date);
									String doc_venueid = sync_object.optString("venueid");
									String name = sync_object.optString("name");
									String specialistid = sync_object.optString("id");
									String userid = sync_object.optString("userid");
									String active_status = sync_object.optString("active_status");
									String availability = sync_object.optString("availability");
									String online = sync_object.optString("online");
									String user_type = sync_object.optString("user_type");
									String onlineStatus = sync_object.optString("onlineStatus");
									String docprofile = "/docprofile/"+sync_object.optString("docprofile");
									String details = sync_object.toString();
									String filesize = "0";
									String filetime = "0";
									if(sync_object.has("filesize")) {
										filesize = sync_object.optString("filesize");
										filetime = sync_object.optString("filetime");
									}
									Log.d("onceServiceCore","timer: keyid:"+plg.keyid+" sync_field:"+plg.sync_field+" sync_val:"+sync_date);
									if(in_uploads(SignageApplication.get_external_path(), docprofile))
										plugginManager.fileAsync.do_svr_action("specialist_sync",specialistid,sync_object.optString("profile_url"),docprofile, venueid+"_specialist", sync_date, false,
												0, Long.parseLong(filesize), Long.parseLong(filetime)*1000,"uploads");

									ContentValues values = new ContentValues();
									values.put("specialistid", specialistid);
									values.put("userid", userid);
									values.put("name", name);
									values.put("venueid", doc_venueid);
									values.put("user_type", user_type);
									values.put("active_status", active_status);
									values.put("availability", availability);
									values.put("online", online);
									values.put("onlineStatus", onlineStatus);
									values.put("sync_date", sync_date);
									values.put("details", details);

									Cursor cursor = db.rawQuery("Select id from specialist where specialistid=?", new String[]{specialistid});
									if(cursor!=null){
										if(cursor.getCount()==0){
											cursor.close();
											Log.d("onceServiceCore", "insert:"+values.toString());
											db.insert("specialist", null, values);
										}else{
											cursor.moveToFirst();
											int column_id = cursor.getColumnIndex("id");
											if(column_id>=0){
												int id = cursor.getInt(column_id);
												String where = "id='"+id+"'";
												Log.d("onceServiceCore", "update:"+values.toString());
												db.update("specialist", values, where, null);
											}
											cursor.close();
										}
									}
									_mutex.unlock();
								}
							}else if(plg.cmdid==400){
								String meta_key = "local_video_content_"+venueid;
								String filename = sync_object.optString("filename");
								mOpenHelper.save_meta_data(meta_key, filename, sync_object.toString());
								if(sync_object.optString("astatus").equals("active")){
									long size = sync_object.optLong("size");
									File directory = BravivexApplication.get_external_path();
									String store_fileloc = "uploads"+filename;
									File file = new File(directory, store_fileloc);
									// file_error=1 removes the local copy. The file is then
									// missing, so it is downloaded again below.
									if(sync_object.has("file_error")&&sync_object.optInt("file_error")==1){
										Log.d("onceServiceCore","delete file:"+ref_object.tag+": sync_data: video_sync: delete: file_error:"+file.getAbsolutePath());
										if(file.exists()&&in_uploads(directory, filename))
											file.delete();
									}
									boolean download = !file.exists();
									String filetime = "0";
									// Any filetime present forces a re-download even when the file
									// exists. FileAsync receives the time in milliseconds.
									if(sync_object.has("filetime")){
										filetime = sync_object.optString("filetime");
										download = true;
									}
									if(download&&in_uploads(directory, filename)){
										String local_path = "http://"+SignageApplication.serverIpAddress+filename;
										Log.d("onceServiceCore",ref_object.tag+": sync_data: video_sync: local_path:"+local_path+" size:"+size);
										Log.d("onceServiceCore",ref_object.tag+": sync_data: video_sync: fileAsync.loading:"+FileAsync.bloading+" local_path:"+local_path);
										plugginManager.fileAsync.do_svr_action("onceServiceCore: "+ref_object.tag,filename, SignageApplication.serverIpAddress, filename, venueid, "", true,
												400, size, Long.parseLong(filetime)*1000,"uploads");
									}else
										Log.d("onceServiceCore",ref_object.tag+": sync_data: video_sync: active file exist:"+file.getAbsolutePath()+" size:"+size);
								}else{
									File directory = BravivexApplication.get_external_path();
									String store_fileloc = "uploads"+filename;
									File file = new File(directory, store_fileloc);
									if(!filename.equals("/shapes/while_backgnd.png")&&in_uploads(directory, filename)){
										Log.d("onceServiceCore","delete file:"+ref_object.tag+": sync_data: video_sync: delete: inactive file exist4:"+file.getAbsolutePath());
										if(file.exists())
											file.delete();
									}
								}
								// The checkpoint is stored only for plugins whose line1_field is
								// "update_time".
								if(plg.line1_field.equals("update_time")&&sync_object.has("last_sync"))
									mOpenHelper.save_meta_data("last_sync", plg.keyid+"_sync_"+venueid, sync_object.optString("last_sync"));
							}else if(plg.cmdid==500){
								String fileloc = sync_object.optString("fileloc");
								String last_sync = sync_object.optString("last_sync");
								String eventid = sync_object.optString("eventid");
								String event_status = sync_object.optString("event_status");
								long size = sync_object.optLong("size");
								Log.d("onceServiceCore","timer: refresh: sync_image:"+fileloc+" last_sync:"+last_sync+" event_status:"+event_status+" size:"+size+" eventid:"+eventid);
								_mutex.lock();
								SQLiteDatabase db = mOpenHelper.getWritableDB();
								String category = sync_object.optString("event_category");
								String start_date = sync_object.optString("start_date");
								String end_date = sync_object.optString("end_date");
								String file_type = sync_object.optString("file_type");
								int start_active_day = sync_object.optInt("start_active_day");
								if(start_active_day==0)
									start_active_day = 1;
								int end_active_day = sync_object.optInt("end_active_day");
								String sync_date = sync_object.optString("last_sync");
								String event_name = sync_object.optString("event_name");
								String event_desc = sync_object.optString("event_desc");
								String details = sync_object.toString();
								try {
									// This only checks that the record re-parses as JSON and logs
									// a failure. The result is unused.
									new JSONObject(details).has("event_location");
								} catch (JSONException e) {
									Log.d("onceServiceCore",ref_object.tag+": refresh: json:"+e.getMessage()+" details:"+details);
								}
								
								ContentValues values = new ContentValues();
								values.put("venueid", venueid);
								values.put("eventid", eventid);
								values.put("category", category);
								values.put("event_status", event_status);
								values.put("file_type", file_type);
								values.put("start_active_day", start_active_day);
								values.put("end_active_day", end_active_day);
								values.put("start_date", start_date);
								values.put("end_date", end_date);
								values.put("sync_date", sync_date);
								values.put("event_name", event_name);
								values.put("event_desc", event_desc);
								values.put("fileloc", fileloc);
								values.put("details", details);
								
								String sql = "Select id from events where eventid=?";
								Log.d("onceServiceCore",ref_object.tag+": 4000: 500: eventid:"+eventid+" sql:"+sql);
								Cursor cursor = db.rawQuery(sql, new String[]{eventid});
								if(cursor!=null){
									if(cursor.getCount()==0){
										cursor.close();
										Log.d("onceServiceCore",ref_object.tag+": 4000: 500: eventid:"+eventid+" insert values:"+values.toString());
										db.insert("events", null, values);
									}else{
										cursor.moveToFirst();
										int column_id = cursor.getColumnIndex("id");
										if(column_id>=0){
											int id = cursor.getInt(column_id);
											String where = "id='"+id+"'";
											Log.d("onceServiceCore",ref_object.tag+": 4000: 500: eventid:"+eventid+" update values:"+values.toString()+" filter:"+where);
											db.update("events", values, where, null);
										}
										cursor.close();
									}
								}
								_mutex.unlock();
								
								// Inactive records, or disabled content, remove the local file.
								// Either lowercase or uppercase "active" counts as active.
								if((!event_status.equals("active")&&!event_status.equals("ACTIVE"))||disable_content||disable_video_content){
									File directory = BravivexApplication.get_external_path();
									String store_fileloc = "uploads"+fileloc;
									File file = new File(directory, store_fileloc);
									if(!fileloc.equals("/shapes/while_backgnd.png")&&in_uploads(directory, fileloc)){
										Log.d("onceServiceCore","delete file:"+ref_object.tag+": sync_data: video_sync: delete: inactive file exist3:"+file.getAbsolutePath());
										if(file.exists())
											file.delete();
									}
								}else{
									File directory = BravivexApplication.get_external_path();
									String store_fileloc = "uploads"+fileloc;
									boolean download = !new File(directory, store_fileloc).exists();
									String filetime = "0";
									if(sync_object.has("filetime")){
										filetime = sync_object.optString("filetime");
										download = true;
									}
									if(download&&in_uploads(directory, fileloc))
										plugginManager.fileAsync.do_svr_action("onceServiceCore: "+ref_object.tag,eventid, SignageApplication.serverIpAddress, fileloc, venueid+"_local_image", "", true,
												500, size, Long.parseLong(filetime)*1000,"uploads");
								}
								// The cmdid 500 checkpoint is stored only for plugins whose
								// line1_field is "last_sync".
								if(plg.line1_field.equals("last_sync")&&sync_object.has("last_sync"))
									mOpenHelper.save_meta_data("last_sync", plg.keyid+"_sync_"+venueid, sync_object.optString("last_sync"));
							}else{
								if(plg.file_field!=null&&plg.file_field.length()>0&&sync_object.has(plg.file_field)){
									String fileloc = sync_object.optString(plg.file_field);
									// A subfolder plugin stores its files under "/"+keyid, for
									// example keyid "news" with "/a.png" gives "/news/a.png".
									if(plg.subfolder)
										fileloc = "/"+plg.keyid+fileloc;
									// By default the link points at the local queue server. The
									// plugin's link field overrides it when the record has one.
									String link = "http://"+SignageApplication.serverIpAddress+"/actif"+fileloc;
									if(plg.link_field.length()>0&&sync_object.has(plg.link_field))
										link = sync_object.optString(plg.link_field);
									String attach_id = "";
									if(plg.attach_id.length()>0&&sync_object.has(plg.attach_id))
										attach_id = plg.keyid+"_"+sync_object.optString(plg.attach_id);
									String filesize = "0";
									String filetime = "0";
									if(sync_object.has("filesize")){
										filesize = sync_object.optString("filesize");
										filetime = sync_object.optString("filetime");
									}
									Log.d("onceServiceCore","timer: sync_data: stock image:"+fileloc+" key:"+plg.keyid+" link:"+link+" attach_id:"+attach_id);
									if(in_uploads(BravivexApplication.get_external_path(), fileloc))
										plugginManager.fileAsync.do_svr_action("stock_image",attach_id,link,fileloc,plg.keyid,"2017-01-01",false,
												plg.cmdid, Long.parseLong(filesize), Long.parseLong(filetime)*1000,"uploads");
								}
							}
						}
						break;
					}
					case 1: {
						ActifReferenceObject ref_object = (ActifReferenceObject) msg.obj;
						JSONArray sync_list = (JSONArray) ref_object.obj;
						// Doctor-list arrays are skipped because their records were already stored
						// one by one under state 0.
						if(ref_object.actifPluggin.cmdid!=167){
							_mutex.lock();
							// cmdid 350 does not store the list. It copies the first message's
							// text into the saved venue profile, and only when a profile already
							// exists.
							if(ref_object.actifPluggin.cmdid!=350)
								mOpenHelper.save_meta_data("pluggin", ref_object.actifPluggin.keyid, sync_list.toString());
							else if(sync_list.length()>0){
								// scrolling message goes into the venue profile
								try {
									JSONObject scroll_message = sync_list.getJSONObject(0);
									String profile = mOpenHelper.get_meta_data("venue", "profile");
									if(profile.length()>0){
										JSONObject venue_profile = new JSONObject(profile);
										venue_profile.put("scroll_text", scroll_message.optString("MessageDesc"));
										mOpenHelper.save_meta_data("venue", "profile", venue_profile.toString());
									}
								} catch (JSONException e) {
								}
							}
							_mutex.unlock();
						}
						break;
					}
					case 2: {
						ActifReferenceObject ref_object = (ActifReferenceObject) msg.obj;
						int cmdid = ref_object.actifPluggin.cmdid;
						if(cmdid==167){
							// A follow-up local fetch runs only when this pass received records
							// and all downloads and server calls are idle. Otherwise the plugin
							// manager is told this plugin is finished.
							if(total_specialist>0&&!FileAsync.bloading&&!chkServer.bloading&&plugginManager.fileAsync.v.size()==0){
								total_specialist = 0;
								ChkServer server = new ChkServer(this,"https://www.signage-server.example/","apps");
								server.actifPluggin = ref_object.actifPluggin;
								server.thread_safe = true;
								server.TAG = "sync_file";
								server.mHandler = mUpdateHandler;
								server.get_local_data("eventPlugin");
							}else
								plugginManager.processWhenDone(mUpdateHandler);
						}else if(cmdid==400||cmdid==500)
							plugginManager.query_done = true;
						else
							plugginManager.processWhenDone(mUpdateHandler);
						break;
					}
				}
				break;
			}
		}
	}	

}
