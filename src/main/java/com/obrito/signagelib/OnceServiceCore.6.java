package com.obrito.signagelib;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service core that turns command intents into settings writes, downloads, queue requests and
 * "SERVICE_UPDATE" local broadcasts; the numeric "id" extra picks the branch.
 */
public class OnceServiceCore extends BaseService {
    private boolean disable_content, resync_event, printer_display_mode, mute_voice, doctor_listing;
    static PlugginManager plugginManager;
    private boolean queue_display_mode;
    private long refresh_hadith_freq;

    private boolean print_ticket_http;
    private String userid;
    private String venueid;
    /**
     * Called per start command with a non-null intent; "id" defaults to 0 when absent. Work
     * happens only when a "json" extra is present, and START_STICKY is returned either way.
     */
    @Override
    public int defaultStartCommamd( Intent intent, int flags, int startId) {

        int id = intent.getIntExtra("id", 0);
        String meta_value = intent.getStringExtra("meta_value");
        String meta_key = intent.getStringExtra("meta_key");
        if (null != meta_value)
            Log.i("meta_value", meta_value);
        if (null != meta_key)
            Log.i("meta_key", meta_key);
        String json = intent.getStringExtra("json");
        if (null != json) {
            try {
                JSONObject jsonMessage = new JSONObject(json);
                // The extra "meta_key" wins; the JSON copy is only a fallback when the extra is
                // missing. Branches that call meta_key.equals still throw if neither source
                // supplies it.
                if (null == meta_key) {
                    if(jsonMessage.has("meta_key"))
                        meta_key = jsonMessage.optString("meta_key");
                }
                // Stays empty unless the JSON carries "message"; only the 3029-3085 broadcast
                // branch forwards it.
                String message = "";
                if (jsonMessage.has("message")) {
                    message = jsonMessage.optString("message");
                }
                Log.i("signagelib", jsonMessage.toString());

                if (id == 101) {

                    Intent my_intent = new Intent(this, DownloadQuran.class);
                    my_intent.putExtra("download_type", 1);
                    my_intent.putExtra("userid", userid);
                    my_intent.putExtra("id", 0);

                    Log.i("meta_value", jsonMessage.optString("meta_value"));
                    // Here meta_value is read from the JSON, while the value passed on to the
                    // download service is the intent extra, so the two may differ.
                    MixedArray ret = Pherialize.unserialize(jsonMessage.optString("meta_value")).toArray();
                    if(ret.containsKey("language")){
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("language", ret.getString("language"));
                        editor.commit();
                    }
                    // A payload "id" targets a specific item and blanks venueid; without it the
                    // download is scoped to this service's venueid.
                    if(ret.containsKey("id")) {
                        my_intent.putExtra("id", ret.getInt("id"));
                        my_intent.putExtra("venueid", "");
                    } else {
                        my_intent.putExtra("venueid", venueid);
                    }
                    my_intent.putExtra("filename", ret.getString("filename"));
                    my_intent.putExtra("meta_value", meta_value);
                    my_intent.putExtra("url_link", ret.getString("url"));

                    // From Android O onward a background app must use startForegroundService, and
                    // the started service then has to call startForeground promptly or the system
                    // stops it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(my_intent);
                    } else {
                        startService(my_intent);
                    }
                } else if (id == 102) {
                    MixedArray ret = Pherialize.unserialize(jsonMessage.optString("meta_value")).toArray();

                    int id_cmd = ret.getInt("id_cmd");

                    String attach_id = ret.getString("attach_id");
                    // Only the exact string "1" enables the download; any other value skips it but
                    // still lets the theme save below run.
                    boolean enable = ret.getString("enable").equals("1");
                    String filename = ret.getString("fileloc");
                    String url_link = ret.getString("link");
                    if(enable) {
                        String filesize = "0";
                        String filetime = "0";
                        // filetime is read only together with filesize, so a payload with filetime
                        // alone still sends 0 for both.
                        if(ret.containsKey("filesize")) {
                            filesize = ret.getString("filesize");
                            filetime = ret.getString("filetime");
                        }
                        Log.d("onceServiceCore", "backgnd_params: sync_data: solat_param: image file:" + filename + " meta_key:" + jsonMessage.optString("meta_key") + " filesize:" + filesize + " filetime:" + filetime + " id_cmd:" + id_cmd);

                        // filetime arrives in seconds and is scaled to milliseconds, e.g.
                        // 1500000000 becomes 1500000000000. Both parse calls throw
                        // NumberFormatException on non-numeric text, which the JSONException catch
                        // does not handle.
                        plugginManager.fileAsync.do_svr_action("onceServiceCore", attach_id, url_link, filename, jsonMessage.optString("meta_key"), "2017-01-01", false, id_cmd, Long.parseLong(filesize), Long.parseLong(filetime) * 1000L, "backgnd_theme");
                    }
                    // 103 saves the "clock" theme and 104 "count_down"; the theme is saved and a
                    // result of 1000 broadcast even when no download was started.
                    if((id_cmd == 103)||(id_cmd == 104)) {
                        mOpenHelper.save_meta_data("backgnd_theme", (id_cmd == 103)?("clock"):("count_down"), meta_value);
                        Intent localIntent = new Intent("DOWNLOAD_PROGRESS");
                        localIntent.putExtra("result", 1000);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

                    } else if(id_cmd == 121) {
                        mOpenHelper.save_meta_data("backgnd_theme", "solat_time", meta_value);
                        Intent localIntent = new Intent("DOWNLOAD_PROGRESS");
                        localIntent.putExtra("result", 1000);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    }
                } else if(id == 3000) {
                    // meta_value here is the intent extra; a missing extra makes the equals check
                    // below throw.
                    mOpenHelper.save_meta_data("venueid", "imsak_enable", meta_value);
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    if(meta_value.equals("1"))
                        localIntent.putExtra("enable", true);
                    else
                        localIntent.putExtra("enable", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3001) {
                    mOpenHelper.save_meta_data("venueid", "dhuha_enable", meta_value);
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    if(meta_value.equals("1"))
                        localIntent.putExtra("enable", true);
                    else
                        localIntent.putExtra("enable", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3010){
                    // Refreshes hadith at most once every two hours: 60*60*2*1000 = 7200000 ms
                    // since refresh_hadith_freq.
                    if(System.currentTimeMillis() - refresh_hadith_freq > 60*60*2*1000) {
                        new refreshHadith().execute();
                    }
                } else if(id == 5000) {
                    registerPatientAppoinment(jsonMessage.optString("meta_value"));
                } else if(id == 7000) {
                    registerSMSCommand(jsonMessage.optString("meta_value"));
                } else if(id == 9001) {
                    //resetting date
                    if(meta_key.equals("reset_sync_date")) {
                        Calendar cal = Calendar.getInstance();
                        // Moving the sync date back 45 days makes the next sync fetch the last 45
                        // days of events again.
                        cal.add(Calendar.DATE, -45);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String reset_date = sdf.format(cal.getTime());
                        Log.d("onceServiceCore", "sync_event: today-date: reset:" + reset_date + " :reset_sync_date");
                        // The row is keyed by venueid, so a null venueid writes under a different
                        // key than the one the sync reads.
                        mOpenHelper.save_meta_data("sync_date", venueid, reset_date);
                        // Only sets the flag; the resync itself is left to whatever reads
                        // resync_event.
                        resync_event = true;
                    } else if(meta_key.equals("reset_sync_date_start")) {
                        //reset to default date
                        mOpenHelper.save_meta_data("sync_date", venueid, "2017-01-01");
                        resync_event = true;
                    }
               } else if(id == 4000) {
                    verifyPhone(jsonMessage.optString("meta_value"), jsonMessage.optString("meta_data"));
                   Log.d("onceServiceCore", "verifyphone:" + jsonMessage.toString());
               } else if(id == 4001) {
                    verifiedPhone(jsonMessage.optString("meta_value"), jsonMessage.optString("meta_data"), jsonMessage.optString("meta_msg"), jsonMessage.optString("meta_userid"));
                    Log.d("onceServiceCore", "verifyphone:" + jsonMessage.toString());
                } else if(id == 6000) {
                    String phone = jsonMessage.optString("phone");
                    // With print_ticket_http the ticket is made through the HTTP server; otherwise
                    // it goes out as a /queuemgnt query.
                    if (print_ticket_http) {
                        ChkServer pickserver = new ChkServer(OnceServiceCore.this, "https://www.signage.example/", "apps");
                        pickserver.thread_safe = true;
                        pickserver.TAG = "sync_data";
                        pickserver.gen_new_qticket(jsonMessage.optString("meta_value"), phone);
                    } else {
                        // "prevnum" takes priority over a phone number; the phone is appended to
                        // the command only when no prevnum is given.
                        if (jsonMessage.has("prevnum")) {
                            int prevnum = jsonMessage.optInt("prevnum");
                            ExecuteQuery(500, "/queuemgnt", SignageApplication.QOSUserID, SignageApplication.UserID, jsonMessage.optString("meta_value"), prevnum, 109);
                        } else if (phone.length() > 0) {
                            ExecuteQuery(500, "/queuemgnt " + phone, SignageApplication.QOSUserID, SignageApplication.UserID, jsonMessage.optString("meta_value"), 57, 105);
                        } else {
                            ExecuteQuery(500, "/queuemgnt", SignageApplication.QOSUserID, SignageApplication.UserID, jsonMessage.optString("meta_value"), 57, 105);
                        }
                    }
                } else if(id == 6001) {
                    double val = 0;
                    //use active_real_queue_num if any
                    String active_queue_num = jsonMessage.optString("active_queue_num");
                    String real_active_queue_num = jsonMessage.optString("active_real_queue_num");
                    // The real queue number replaces active_queue_num only when non-empty;
                    // optString yields "" for a missing key.
                    if(real_active_queue_num.length() != 0)
                        active_queue_num = real_active_queue_num;

                    // optDouble gives NaN when total_rate is missing, which then shows up as "NaN"
                    // in the message.
                    double total_rate = jsonMessage.optDouble("total_rate");
                    // rate1 is the best score (5), rate5 the lowest (1)
                    String rate = jsonMessage.optString("meta_value");
                    // Any other rating string leaves val at 0, which is still sent, e.g.
                    // "0.0/4.5".
                    if(rate.equals("rate1"))
                        val = 5;
                    if(rate.equals("rate2"))
                        val = 4;
                    if(rate.equals("rate3"))
                        val = 3;
                    if(rate.equals("rate4"))
                        val = 2;
                    if(rate.equals("rate5"))
                        val = 1;
                    Log.d("onceServiceCore", "val:"+val+"/"+total_rate+" active_queue_num:"+active_queue_num + " QOSServiceID:" + plugginManager.QOSServiceID);
                    String print_msg = val + "/" + total_rate;
                    // Builds a command such as "/queuemgnt *5.0/4.2 A12"; doubles print with ".0"
                    // when whole.
                    ExecuteQuery(500, "/queuemgnt *" + print_msg + " " + active_queue_num, plugginManager.qosid, plugginManager.qosid, plugginManager.QOSServiceID, 57, 105);
                } else if(id == 3003) {
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("language", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3004) {
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3005) {
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3020){
                    resync_event = true;

                } else if(id == 3021){
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3022){
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3023){
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3024){
                    if(meta_value.equals("1"))
                        queue_display_mode = true;
                    else
                        queue_display_mode = false;
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else if(id == 3025){
                    // A leading '/' is stripped from the in-memory address only; the stored
                    // "ipaddress" keeps the raw value. An empty meta_value throws
                    // StringIndexOutOfBoundsException at charAt(0).
                    if(meta_value.charAt(0) == '/')
                        SignageApplication.serverIpAddress = meta_value.substring(1);
                    else
                        SignageApplication.serverIpAddress = meta_value;
                    mOpenHelper.save_meta_data("client", "ipaddress", meta_value);
                    String json_text = mOpenHelper.get_meta_data("venue", "profile");
                    // The profile is updated only when one is already stored; a malformed profile
                    // is left as it was and the error is ignored.
                    if(json_text.length() > 0) {
                        try {
                            JSONObject jsonMessage2 = new JSONObject(json_text);
                            jsonMessage2.put(meta_key, meta_value);
                            mOpenHelper.save_meta_data("venue", "profile", jsonMessage2.toString());
                        } catch (JSONException e) {
                        }
                    }
                } else if(id == 3026){
                    mOpenHelper.save_meta_data("signage", "enable_auto_start", meta_value);
                    String json_text = mOpenHelper.get_meta_data("venue", "profile");
                    if(json_text.length() > 0) {
                        try {
                            JSONObject jsonMessage2 = new JSONObject(json_text);
                            jsonMessage2.put(meta_key, meta_value);
                            mOpenHelper.save_meta_data("venue", "profile", jsonMessage2.toString());
                        } catch (JSONException e) {
                        }
                    }
                } else if(id == 3027){
                    // One value sets terminal, user and display id together, so they stay
                    // identical after this command.
                    SignageApplication.TerminalID = meta_value;
                    SignageApplication.UserID = meta_value;
                    SignageApplication.DisplayID = meta_value;
                    mOpenHelper.save_meta_data("client", "terminalid", meta_value);
                    mOpenHelper.save_meta_data("client", "userid", meta_value);
                    String json_text = mOpenHelper.get_meta_data("venue", "profile");
                    if(json_text.length() > 0) {
                        try {
                            JSONObject jsonMessage2 = new JSONObject(json_text);
                            jsonMessage2.put(meta_key, meta_value);
                            mOpenHelper.save_meta_data("venue", "profile", jsonMessage2.toString());
                        } catch (JSONException e) {
                        }
                    }
                } else if(id == 3051){
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    if(meta_value.equals("1"))
                        printer_display_mode = true;
                    else
                        printer_display_mode = false;
                } else if(id == 3052){
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    if(meta_value.equals("1"))
                        mute_voice = true;
                    else
                        mute_voice = false;
                } else if((id >= 3029 && id <= 3050)
                        ||(id >= 3053 && id <= 3061)
                        ||(id >= 3070 && id <= 3080)
                        ||(id == 3085)
                        ) {
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    localIntent.putExtra("meta_key", meta_key);
                    localIntent.putExtra("message", message);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

                    if (id == 3085) {
                        if (meta_key.equals("refresh_hijri")) {
                            new refreshHijriCalendar().execute();
                        } else if (meta_key.equals("option_setting")) {
                            // An empty option_setting is ignored so existing options are not
                            // overwritten.
                            if(meta_value.length() > 0)
                                set_option_setting(meta_value,false);
                        }
                    } else if (id == 3031) {
                        if(meta_value.equals("1"))
                            disable_content = true;
                        else
                            disable_content = false;
                    } else if (id == 3042) {
                        if(meta_value.equals("1"))
                            doctor_listing = true;
                        else
                            doctor_listing = false;
                    } else if (id == 3070) {
                        //set potrait mode
                        String json_text = mOpenHelper.get_meta_data("venue", "profile");
                        if(json_text.length() > 0) {
                            try {
                                JSONObject jsonMessage2 = new JSONObject(json_text);
                                // Stored as a JSON boolean under "potrait_mode" instead of the raw
                                // string; only "1" means true.
                                jsonMessage2.put("potrait_mode", meta_value.equals("1"));
                                mOpenHelper.save_meta_data("venue", "profile", jsonMessage2.toString());
                            } catch (JSONException e) {
                            }
                        }
                    } else {
                        String json_text = mOpenHelper.get_meta_data("venue", "profile");
                        if (json_text.length() > 0) {
                            try {
                                JSONObject jsonMessage2 = new JSONObject(json_text);
                                jsonMessage2.put(meta_key, meta_value);
                                mOpenHelper.save_meta_data("venue", "profile", jsonMessage2.toString());
                            } catch (JSONException e) {
                            }
                        }
                    }
                } else if (id >= 3081 && id <= 3084) {
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    String json_text = mOpenHelper.get_meta_data("venue", "profile");
                    if(json_text.length() > 0) {
                        try {
                            JSONObject jsonMessage2 = new JSONObject(json_text);
                            jsonMessage2.put(meta_key, meta_value);
                            mOpenHelper.save_meta_data("venue", "profile", jsonMessage2.toString());
                        } catch (JSONException e) {
                        }
                    }
                } else if (id == 3086) {
                    mOpenHelper.save_meta_data("voice_init", "voice_init", meta_value);
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    localIntent.putExtra("meta_value", meta_value);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                } else {
                    // any other id is treated as an enable/disable switch
                    Intent localIntent = new Intent("SERVICE_UPDATE");
                    localIntent.putExtra("update_type", id);
                    if(meta_value.equals("1"))
                        localIntent.putExtra("enable", true);
                    else
                        localIntent.putExtra("enable", false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                }

            } catch(JSONException e) {
                    // getMessage may be null, and Log.e with a null message throws.
                    Log.e("json", e.getMessage());
            }
        }
        Log.i("onceServiceCore", "here...id:" + id);
        return Service.START_STICKY;
    }
}
