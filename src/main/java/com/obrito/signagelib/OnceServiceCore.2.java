package com.obrito.signagelib;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.imin.printerlib.port.UsbPrinter;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service core that drives venue profile loading, plugin syncing, the queue call
 * announcer and the listen-socket keep-alive, all from TimerTick.
 */
public class OnceServiceCore extends BaseService {

    public Map file_list;
    protected long mLastTime = 0l;
    protected long mLastTime2 = 0l;
    private long start_interval = 10000l;
    static PlugginManager plugginManager = null;
    private static UsbPrinter usbPrinter;
    protected ChkServer chkServer;
    public ArrayList<MixedArray> call_list;
    public final Lock _mutex;
    private MyDatagramReceiver myDatagramReceiver;
    private String venueid = "";
    private String refresh_keyid = "";
    private boolean refresh_pluggin_now = false;
    private int bKeepRunning = 0;
    private int restartingCount = 0;
    private boolean first_connect = false;
    private boolean resync_event = false;
    private boolean bCheckServer = false;
    private boolean get_profile_done = false;
    private boolean effective_disable_content = false;
    private int tag = 0;
    private boolean queue_display_mode = false;
    private boolean printer_display_mode = false;
    private boolean mute_voice = false;
    private boolean disable_content = false;
    private boolean doctor_listing = false;

    /**
     * Loads stored prayer-time calc settings from meta_data into file_list, keeping only supported
     * countries and removing the rest.
     */
    void do_load_calc_notify(){
        Cursor c = mOpenHelper.getReadableDB().rawQuery("Select id,meta_value,meta_key from meta_data where meta_id='solat_calc'" , null);
        String s = "";
        String key = "";
        String id = "";

        CalcParam x = null;
        if(c != null ) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                do {
                    int c1 = c.getColumnIndex("meta_value");
                    if (c1 >= 0) {
                        s = c.getString(c1);
                    }
                    c1 = c.getColumnIndex("id");
                    if (c1 >= 0) {
                        id = c.getString(c1);
                    }
                    c1 = c.getColumnIndex("meta_key");
                    if (c1 >= 0) {
                        key = c.getString(c1);
                    }

                    Log.d("solat_calc" ,"id:"+id +" key:" + key + " val:" + s );

                    // Rows with an empty meta_value are skipped without being deleted.
                    if( s.length() > 0 ) {
                        MixedArray dd = Pherialize.unserialize(s).toArray();
                        if (dd !=null && dd.containsKey("id") == true) {

                            // The row is written back with the id from the value before it is
                            // known whether a CalcParam will be built for it.
                            mOpenHelper.save_meta_data("solat_calc", dd.getString("id"), s);

                                // Ids already present in file_list are left as they are; only new
                                // ids that carry an areacode get a CalcParam.
                                x = (CalcParam) file_list.get(dd.getString("id"));
                                if (x == null && dd.containsKey("areacode")) {

                                            boolean state = false;

                                            String z = dd.getString("areacode");

                                            // continue inside the do-while jumps to
                                            // c.moveToNext(), so a skipped row never stops the
                                            // loop.
                                            if(z == null)
                                                continue;

                                            // Area codes starting with "MY0" are skipped, so they
                                            // never get a CalcParam built here.
                                            if (z.substring(0, 3).equals("MY0"))
                                                continue;

                                            CalcParam _x = new CalcParam();

                                            _x.id = dd.getString("id");
                                            _x.ActiveWaktuStr = mOpenHelper.get_meta_data(_x.id, "ActiveWaktuStr");
                                            _x.ActivePreQuranWaktuStr = mOpenHelper.get_meta_data(_x.id, "ActivePreQuranWaktuStr");
                                            _x.ActivePreWaktuStr = mOpenHelper.get_meta_data(_x.id, "ActivePreWaktuStr");
                                            _x.ActiveLapseWaktuStr = mOpenHelper.get_meta_data(_x.id, "ActiveLapseWaktuStr");
                                            _x.ActiveSilenceLapseWaktuStr = mOpenHelper.get_meta_data(_x.id, "ActiveSilenceLapseWaktuStr");
                                            _x.areazone = z;
                                            _x.lat = dd.getDouble("lat");
                                            _x.lng = dd.getDouble("lng");
                                            _x.countrycode = dd.getString("countrycode");

                                            // A missing countrycode is treated as "MY", which then
                                            // counts as a supported country.
                                            if(_x.countrycode == null)
                                                _x.countrycode = "MY";

                                            // Only MY, SG and BN entries are kept in file_list;
                                            // any other country has its row deleted below.
                                            if( _x.countrycode.equals("MY") || _x.countrycode.equals("SG") || _x.countrycode.equals("BN") )
                                                state = true;

                                            _x.gmt_offset = dd.getDouble("gmt_offset");

                                            if(dd.containsKey("calc_method"))
                                                _x.calc_method = dd.getInt("calc_method");
                                            else
                                                _x.calc_method = 0;

                                            if(dd.containsKey("subuh_offset")) {
                                                _x.subuh_offset = dd.getInt("subuh_offset");
                                            }

                                            if(dd.containsKey("syuruk_offset")) {
                                                _x.syuruk_offset = dd.getInt("syuruk_offset");
                                            }

                                            if(dd.containsKey("dhuha_offset")) {
                                                _x.dhuha_offset = dd.getInt("dhuha_offset");
                                            }

                                            if(dd.containsKey("zohor_offset")) {
                                                _x.zohor_offset = dd.getInt("zohor_offset");
                                            }

                                            if(dd.containsKey("asar_offset")) {
                                                _x.asar_offset = dd.getInt("asar_offset");
                                            }

                                            if(dd.containsKey("maghrib_offset")) {
                                                _x.maghrib_offset = dd.getInt("maghrib_offset");
                                            }

                                            if(dd.containsKey("isyak_offset")) {
                                                _x.isyak_offset = dd.getInt("isyak_offset");
                                            }

                                            if(dd.containsKey("juristic"))
                                                _x.juristic = dd.getDouble("juristic");

                                            if(dd.containsKey("area_desc"))
                                                _x.area_desc = dd.getString("area_desc");

                                            if(dd.containsKey("beta_topic")){
                                                _x.topic = dd.getString("beta_topic");
                                            }

                                            // _mutex guards file_list and the meta_data delete so
                                            // the timer thread and other users of _mutex do not
                                            // see a half-applied change.
                                            _mutex.lock();

                                            if(state)
                                                file_list.put(dd.getString("id"), _x);
                                            else{
                                                // Non-supported countries are removed from meta_data
                                                // by the id read from the cursor row, not by the id
                                                // inside the serialized value.
                                                mOpenHelper.getWritableDB().execSQL("Delete from meta_data where id =?", new Object[]{id});
                                            }

                                            _mutex.unlock();
                                        }
                                }
                        }

                } while( c.moveToNext());
            }
            c.close();
        }
    }

    @Override
    public void TimerTick(){

         // Nothing runs until plugginManager is set, so the tick is a no-op during early start-up.
         if( plugginManager == null )
            return;

         // The profile step runs once per service life (bCheckServer latches true) and waits
         // start_interval ms after mLastTime, 10 s at first.
         if( bCheckServer == false && System.currentTimeMillis() - mLastTime > start_interval && venueid.length() > 0){
             Log.d("onceServiceCore","init: refresh: Time bCheckErver");
             mLastTime = System.currentTimeMillis();
             String s = mOpenHelper.get_meta_data("venue","profile");
             // A cached profile is applied at once and then refreshed from the server; without a
             // cache only the server request is made.
             if( s.length()> 0 ){

                 try {
                     JSONObject jObject = new JSONObject(s);

                     // Every flag falls back to false when its key is absent, so removing a key
                     // from the profile turns that feature off.
                     if(jObject.has("doctor_listing") == true) {
                             if(jObject.optInt("doctor_listing") == 1)
                                 doctor_listing = true;
                             else
                                 doctor_listing = false;
                     }else
                         doctor_listing = false;

                     if( doctor_listing == true ){
                             plugginManager.addDoctorListPluggin(venueid);
                     }else{
                             plugginManager.removePluggin("doctor_list");
                     }

                     if(jObject.has("printer_display_mode") == true){
                         if(jObject.optInt("printer_display_mode") == 1)
                             printer_display_mode = true;
                         else
                             printer_display_mode = false;
                     }else
                         printer_display_mode = false;

                     if(jObject.has("mute_voice") == true){
                         if(jObject.optInt("mute_voice") == 1)
                             mute_voice = true;
                         else
                             mute_voice = false;
                     }else{
                         mute_voice = false;
                     }

                     if( jObject.has("queue_display_mode") == true) {
                         if ( jObject.optInt("queue_display_mode") == 1 )
                             queue_display_mode = true;
                         else
                             queue_display_mode = false;
                     }else
                            queue_display_mode = false;

                     if(jObject.has("disable_content") == true) {
                         if ( jObject.optInt("disable_content") == 1 )
                             disable_content = true;
                         else
                             disable_content = false;
                     }else{
                            disable_content = false;
                        }

                     if(jObject.has("queue_svr_ip") ) {
                            SignageApplication.serverIpAddress = jObject.optString("queue_svr_ip");
                     }

                     if(jObject.has("login_id")) {
                            SignageApplication.TerminalID = jObject.optString("login_id");
                            SignageApplication.UserID = jObject.optString("login_id");
                            SignageApplication.DisplayID = jObject.optString("login_id");
                     }
                 }catch(JSONException e){}


                 // update_type 1 tells local receivers the json extra holds the venue profile.
                 Intent intent = new Intent("SERVICE_UPDATE");
                 intent.putExtra("update_type", 1);
                 intent.putExtra("json", s);

                 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                 // effective_disable_content only takes the value of disable_content after a
                 // request has been made, so the first profile fetch always happens.
                 if( effective_disable_content == false ) {
                     chkServer.TAG = "onceServiceCore: init:0";
                     chkServer.get_venue_profile(venueid);
                     effective_disable_content = disable_content;
                 }

                 // 2400000 ms is 40 minutes.
                 start_interval = 2400000l;
             }else{
                 Log.d("onceServiceCore","init: effective_disable_content:"+effective_disable_content);
                 if( effective_disable_content == false ) {
                     Log.d("onceServiceCore","init: get_venue_profile");
                     // A separate ChkServer reports to mUpdateHandler, because chkServer is not
                     // used on this path.
                     ChkServer local_chkServer = new ChkServer(this, "https://www.actif.my/","apps");
                     local_chkServer.mHandler = mUpdateHandler;
                     local_chkServer.get_venue_profile(venueid);
                 }
                 effective_disable_content = disable_content;
             }

             bCheckServer = true;
         }else if( venueid.length() == 0 ){
             Log.d("onceServiceCore","init: load venueid:");
             venueid = mOpenHelper.get_meta_data("signage","venueid");

             if(venueid.length() > 0) {
                 SignageApplication.set_venueid(venueid);
             }
         }
         if( venueid.length() > 0 ) {

             // The printer is static, so it is created and initialised once per process, not once
             // per service instance.
             if( usbPrinter == null ) {
                 _mutex.lock();
                 usbPrinter = new UsbPrinter(this);
                 usbPrinter.initPrinter();
                 _mutex.unlock();
             }

             // The datagram receiver is started at most 3 times between 30-minute resyncs;
             // restartingCount is reset below.
             if( bKeepRunning == 0 && restartingCount < 3){
                 bKeepRunning = 1;

                 restartingCount++;
                 myDatagramReceiver = new MyDatagramReceiver();
                 myDatagramReceiver.start();
             }

             // Calls are announced one at a time, oldest first, and only in queue display mode.
             if(call_list.size() > 0 ){
                 if( BravivexApplication.get_sound_playing() == false && queue_display_mode == true){
                     _mutex.lock();
                     MixedArray x = call_list.get(0);
                     if(x != null ) {
                         Log.d("onceServiceCore","timer: queue_num:"+x.getArray(0).getInt("queue_num"));
                         // The sound flag is set before play_sound so the next tick cannot start a
                         // second announcement.
                         BravivexApplication.set_sound_playing(true);
                         play_sound(x.getArray(0).getString("terminal_label"), x.getArray(0).getString("kaunter_name"), x.getArray(0).getString("queue_num"),
                                 x.getArray(0).getString("kaunter_id"), x);

                         // The entry is removed only after play_sound has been called, while
                         // _mutex is still held.
                         call_list.remove(0);
                     }
                     _mutex.unlock();
                 }
             }

             // 1000 * 60 * 30 ms is 30 minutes; resync_event forces the resync early.
             if ((System.currentTimeMillis() - mLastTime) > (1000 * 60 * 30) || resync_event == true) {

                 resync_event = false;
                 restartingCount = 0;
                 try{
                     // A resync is only started when no file download is running, no server
                     // request is busy and the download queue is empty.
                     if (plugginManager.fileAsync.bloading == false && chkServer.bloading == false && plugginManager.fileAsync.v.size() == 0) {
                        tag = 1;
                        // When the profile step has not run yet, this shortens its wait back to 10
                        // s instead of fetching now.
                        if( bCheckServer == false)
                            start_interval = 10000l;
                        else {

                            Log.d("onceServiceCore", "get_venue_profile: start get venue profile...");
                            if( effective_disable_content == false) {
                                chkServer.TAG = "onceServiceCore: get_venue_profile:2";
                                chkServer.get_venue_profile(venueid);
                            }
                         }
                     }
                 }catch( NullPointerException e ){
                     Log.d("onceServiceCore", "plugginManager.fileAsync.bloading: " + e.getMessage());
                 }
                 // mLastTime is shared with the profile step, so each resync also delays that
                 // step's next start.
                 mLastTime = System.currentTimeMillis();
             }

             // Measured once here so every keep-alive check below uses the same elapsed time.
             long seperate_time = System.currentTimeMillis() - last_time_invoked;
             // Plugin sync checks run every 15 s, or at once when refresh_pluggin_now is set, and
             // only after the profile is done.
             if ((System.currentTimeMillis() - mLastTime2) > 15000l || refresh_pluggin_now == true) {
                 if( get_profile_done == true) {
                     // sync_time is in seconds, e.g. 720000 ms since last_sync gives 720.
                     long sync_time = (System.currentTimeMillis() - plugginManager.last_sync) / 1000l;

                     if (SignageApplication.connected == true && reconnect == false)
                         reconnect = true;

                     // Pending server events take priority over plugin refresh, and resetting
                     // mLastTime pushes the 30-minute resync back.
                     if (SignageApplication.total_event > 0 ) {
                            if( plugginManager.fileAsync.bloading == false && chkServer.bloading == false && plugginManager.fileAsync.v.size() == 0) {
                             // total_event is cleared only when no download or request is running,
                             // so events wait for the next 15 s check.
                             SignageApplication.total_event = 0;
                             if( effective_disable_content == false)
                                    chkServer.sync_server(venueid, "onceServiceCore: sync_event: refresh");
                         }
                         mLastTime = System.currentTimeMillis();
                     } else if( effective_disable_content == false) {
                         if (refresh_keyid.length() > 0 && refresh_pluggin_now == true) {
                             // last_sync is moved forward even when query_done is false, so a busy
                             // query delays the next timed sync by a full interval.
                             plugginManager.last_sync = System.currentTimeMillis();
                             // query_done gates firstSyncData so syncs never overlap; it is
                             // cleared here and set again when the query finishes.
                             if (plugginManager.query_done == true) {

                                 refresh_pluggin_now = false;
                                 plugginManager.query_done = false;
                                 plugginManager.local_sync_only = false;

                                 plugginManager.firstSyncData(refresh_keyid, mUpdateHandler);

                                 // The key is cleared only after its sync has started, so a busy
                                 // query retries it on the next check.
                                 refresh_keyid = "";
                             }
                         }

                         // 60 * 10 s is 10 minutes between full syncs while content is enabled.
                         if (sync_time > (60l * 10l) || refresh_pluggin_now == true) {
                             plugginManager.last_sync = System.currentTimeMillis();
                             if (plugginManager.query_done == true) {

                                 refresh_pluggin_now = false;
                                 plugginManager.query_done = false;
                                 plugginManager.local_sync_only = false;

                                 plugginManager.firstSyncData(mUpdateHandler);

                             }
                         }
                     }else{
                         if (refresh_keyid.length() > 0 && refresh_pluggin_now == true) {
                             plugginManager.last_sync = System.currentTimeMillis();
                             if (plugginManager.query_done == true) {

                                 refresh_pluggin_now = false;
                                 plugginManager.query_done = false;
                                 plugginManager.local_sync_only = false;

                                 plugginManager.firstSyncData(refresh_keyid,mUpdateHandler);

                                 refresh_keyid = "";
                             }
                         }

                         // With content disabled the interval is 60 * 15 s, 15 minutes, and the
                         // sync is local only.
                         if (sync_time > (60l * 15l) || refresh_pluggin_now == true) {
                             plugginManager.last_sync = System.currentTimeMillis();

                             Log.d("onceServiceCore","timer:refresh: plugin_sync: second: query_done:"+plugginManager.query_done);

                             if (plugginManager.query_done == true) {

                                 refresh_pluggin_now = false;
                                 plugginManager.query_done = false;
                                 plugginManager.local_sync_only = true;

                                 plugginManager.firstSyncData(mUpdateHandler);

                             }
                         }
                     }

                     mLastTime2 = System.currentTimeMillis();
                 }
             }

             // The socket login logic runs only with auto login and either local login or queue
             // display mode.
             if( SignageApplication.auto_login  && (SignageApplication.get_enable_local_login() == true || queue_display_mode == true)  ) {

                 if (SignageApplication.connected == false ) {
                     // Login attempts are spaced at least 15 s apart through last_time_invoked.
                     if (seperate_time > (15000)) {
                         long seperate_second = seperate_time / 1000;

                         Log.d("onceServiceCore","timer:check_alive: listen socket invoked!:" + seperate_second + "s total_event:" + SignageApplication.total_event + " first_connect:" + first_connect+" fileAsync:"+plugginManager.fileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size() +" connect:"+SignageApplication.connected +" check_alive:"+SignageApplication.check_alive );

                         // The first attempt always does a full Login; later ones reuse the listen
                         // thread if it is still there.
                         if (first_connect == false) {
                             first_connect = true;
                             last_time_invoked = System.currentTimeMillis();
                             SignageApplication.check_alive = false;
                             Login();
                         } else if (SignageApplication.ListenThread == null) {
                                 last_time_invoked = System.currentTimeMillis();
                                 SignageApplication.check_alive = false;
                                 Login();
                        } else {
                                 last_time_invoked = System.currentTimeMillis();
                                 SignageApplication.check_alive = false;

                             if( queue_display_mode == true)
                                 RegisterDisplayTerminal();
                             else
                                 ContinueLogin();
                            }

                     }
                 }else{
                        if( SignageApplication.ListenThread == null ){
                         if (seperate_time > (15000)) {
                             last_time_invoked = System.currentTimeMillis();
                             SignageApplication.check_alive = false;
                             Login();
                                }
                            }
                 }

                 if (SignageApplication.ListenThread != null) {
                     // A keep-alive check starts after time_to_check ms of silence, unless one is
                     // already pending.
                     if (seperate_time > time_to_check && SignageApplication.check_alive == false) {
                         long seperate_second = seperate_time / 1000;


                         Log.d("onceServiceCore" ,"timer: check_alive: listen socket invoked!:" + seperate_second + "s total_event:" + SignageApplication.total_event+" fileAsync:"+plugginManager.fileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size()+" connect:"+SignageApplication.connected+" check_alive:"+SignageApplication.check_alive+" count:"+SignageApplication.ListenThread.iCount+"/"+ SignageApplication.checkAliveInterval);

                         CheckAlive();
                     }

                     // A check that is still pending after time_to_check plus wait_check ms counts
                     // as a lost connection.
                     if (SignageApplication.check_alive == true && seperate_time > (time_to_check + wait_check)) {
                         last_time_invoked = System.currentTimeMillis();
                         SignageApplication.check_alive = false;

                         // After one successful connection the terminal re-registers or continues
                         // the login; before that it does a full Login.
                         if (reconnect) {


                             Log.d("onceServiceCore" ,"timer: check_alive: Reconnecting...!");
                             SignageApplication.setDisconnection();
                             if( queue_display_mode == true)
                                 RegisterDisplayTerminal();
                                 else
                             ContinueLogin();

                            } else{
                                Login();
                         }

                        }
                    }
                }
           }
    }

    /**
     * Clears the venue's specialist rows once; the doc/reset flag set to "1" stops it from running
     * again.
     */
    void reset_speacialist(){

        String reset = mOpenHelper.get_meta_data("doc","reset");

        if( !reset.equals("1") ){

                // The sync date is moved back so the next specialist sync fetches from that date
                // onward.
                mOpenHelper.save_meta_data("sync_date", venueid+"_specialist","2016-01-01");
                mOpenHelper.getWritableDB().execSQL("Delete from specialist where venueid=?", new Object[]{venueid});
            // The flag is written last, so an interrupted reset runs again in full.
            mOpenHelper.save_meta_data("doc", "reset","1");
        }
    }
}
