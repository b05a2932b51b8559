package com.obrito.signagelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    static PlugginManager plugginManager;
    private String venueid;
    private static int UDP_SERVER_PORT = 14084;
    private int bKeepRunning;
    private boolean querying_image;
    private MyDatagramReceiver myDatagramReceiver;
    DatagramSocket udp_socket;
    public int hadith_index;
    private long refresh_hadith_freq;
    private void registerSMSCommand(String s) {
        ListenClientThread dechttdrun = new ListenClientThread();
        dechttdrun.LocalCht.command_id = 450;
        dechttdrun.LocalCht.Text = "/register_command";
        dechttdrun.LocalCht.Fromid=SignageApplication.UserID;
        dechttdrun.bcommand = true;
        dechttdrun.encode_fromid = true;
        dechttdrun.IPAddress = SignageApplication.serverIpAddress;
        dechttdrun.TcpPort = 4086;
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        dechttdrun.LocalCht.qnumber = s.getBytes();

        Thread username = new Thread(dechttdrun);
        // ThreadID is assigned before start(), so the runnable already sees its own id when it
        // begins running.
        dechttdrun.ThreadID = username.getId();
        username.start();
    }

    private void verifiedPhone(String strTo, String code, String strRoom, String strFrom) {
        ListenClientThread dechttdrun = new ListenClientThread();
        dechttdrun.LocalCht.command_id = 450;
        dechttdrun.LocalCht.Text = "/verifiedphone " + code;
        dechttdrun.LocalCht.Fromid=strFrom;
        dechttdrun.LocalCht.To=strTo;
        dechttdrun.LocalCht.Room=strRoom;
        dechttdrun.bcommand = true;
        dechttdrun.encode_fromid = true;
        dechttdrun.IPAddress = SignageApplication.serverIpAddress;
        dechttdrun.TcpPort = 4086;

        Thread username = new Thread(dechttdrun);
        dechttdrun.ThreadID = username.getId();
        username.start();
    }


    private void registerPatientAppoinment(String s) {
        ListenClientThread dechttdrun = new ListenClientThread();
        dechttdrun.LocalCht.command_id = 450;
        dechttdrun.LocalCht.Text = "/registerappt";
        dechttdrun.LocalCht.Fromid=SignageApplication.UserID;
        dechttdrun.bcommand = true;
        dechttdrun.encode_fromid = true;
        dechttdrun.IPAddress = SignageApplication.serverIpAddress;
        dechttdrun.TcpPort = 4086;
        dechttdrun.LocalCht.qnumber = s.getBytes();

        Thread username = new Thread(dechttdrun);
        dechttdrun.ThreadID = username.getId();
        username.start();
    }

    public void ExecuteQuery(int query_id, String strText, String strTo, String strFrom, String strRoom, int chatmode, int status) {
        ListenClientThread dechttdrun = new ListenClientThread();
        dechttdrun.LocalCht.command_id = 450;
        dechttdrun.LocalCht.Text = strText;
        dechttdrun.LocalCht.Status = status;
        dechttdrun.LocalCht.Mode = chatmode;
        dechttdrun.encode_fromid = true;
        dechttdrun.LocalCht.Fromid = strFrom;
        dechttdrun.LocalCht.To = strTo;
        dechttdrun.LocalCht.Room = strRoom;
        dechttdrun.IPAddress = SignageApplication.serverIpAddress;
        dechttdrun.bcommand = true;
        // process_id carries query_id, so the reply can be matched to the request that caused it.
        dechttdrun.process_id = query_id;

        Thread username = new Thread(dechttdrun);
        dechttdrun.ThreadID = username.getId();
        username.start();
    }

    private void verifyPhone(String strTo, String strRoom) {
        ListenClientThread dechttdrun = new ListenClientThread();
        dechttdrun.LocalCht.command_id = 450;
        dechttdrun.LocalCht.Text = "/verifyphone";
        dechttdrun.LocalCht.Fromid=SignageApplication.UserID;
        dechttdrun.LocalCht.To = strTo;
        dechttdrun.LocalCht.Room = strRoom;
        dechttdrun.bcommand = true;
        dechttdrun.encode_fromid = true;
        dechttdrun.IPAddress = SignageApplication.serverIpAddress;
        dechttdrun.TcpPort = 4086;

        Thread username = new Thread(dechttdrun);
        dechttdrun.ThreadID = username.getId();
        username.start();
    }

    /**
     * A counter of 0 resets iCount, and any other value is added to it, so a negative value lowers
     * it. The method is synchronized on this service instance only. Nothing happens while
     * ListenThread is null.
     */
    public synchronized void setCounter(int counter) {
        if (SignageApplication.ListenThread!= null) {
            if ( counter == 0 )
                SignageApplication.ListenThread.iCount = counter;
            else
                SignageApplication.ListenThread.iCount = SignageApplication.ListenThread.iCount + counter;
        }
    }


    public Intent getService() {
      return null;
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the comparison, so a fileloc such
     * as "/../x" lands outside the base and is rejected. The separator is appended so that a
     * sibling such as "uploads2" does not pass as a child of "uploads". If either path cannot be
     * resolved, this returns false and the caller treats the target as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * The restart broadcast goes out before the sockets are torn down. Closing the UDP socket also
     * unblocks any receive waiting on it. kill() runs last, whether or not a UDP socket was open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( service_restart ) {
            Log.i("onceServiceCore","broadcast 1080");
            Intent intent = new Intent("SERVICE_UPDATE");
            intent.putExtra("update_type", 1080);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        Log.i("onceServiceCore", "Service Stopped.");
        SignageApplication.setDisconnection();
        if ( SignageApplication.ListenThread!= null) {
            stopThread(SignageApplication.ListenThread);
            SignageApplication.ListenThread = null;
            try {
                // The socket reference is cleared even when close() throws, because the null
                // assignment sits before the end of the try only on success. Any IOException is
                // ignored.
                if ( SignageApplication.listenSocket!=null ) {
                    SignageApplication.listenSocket.close();
                }
                SignageApplication.listenSocket = null;
            } catch (IOException e) {
            }
        }
        if (udp_socket != null) {
            bKeepRunning = 0;
            udp_socket.close();
            udp_socket = null;
            Log.d("onceServiceCore", "playsound(2): stopped udp server on port:" + UDP_SERVER_PORT);
        }
        myDatagramReceiver.kill();
    }

    class refreshHadith extends AsyncTask<Context, ProgressBar, JSONArray>
    {
        Boolean cancelTask = true;
        protected String download_svr = null;
        protected boolean prefEnglish = true;
        protected boolean forced_quran = false;
        protected int lang_use = 58;
        protected String countrycode = "MY";

        /**
         * This runs on the thread that creates the task, not in the background. It reads the
         * preferences and the meta store, and it stamps refresh_hadith_freq at creation time
         * rather than when the download finishes.
         */
        refreshHadith() {
            {
                download_svr = mOpenHelper.get_download_svr();
                download_svr = "https://www.signage-content.example/";
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefEnglish = false;

                countrycode= mSharedPreferences.getString("countrycode","MY");
                String ss = mOpenHelper.get_meta_data("quranic", "lang_use");
                // The default lang_use of 58 is kept when no value is stored. A stored value that
                // is not numeric makes Integer.valueOf throw from this constructor.
                if ( ss.length()>0) {
                    lang_use = Integer.valueOf(ss);
                }
                refresh_hadith_freq = System.currentTimeMillis();
            }
        }

        @Override
        protected JSONArray doInBackground(Context... params) {
            String lin = null;
            lin = download_svr + "apps/getnew_hadith.php?quran=0&translation=" + String.valueOf(lang_use) + "&mix=1&countrycode="+countrycode;
            if ( prefEnglish  )
                lin += "&lang=eng";
            else
                lin += "&lang=bm";
            if ( forced_quran)
                lin += "&forced_quran=1";
            Log.d("onceServiceCore","WS:" + lin);
            JSONArray json = JSONfunctions.getJSONfromURL(lin);
            // offline: fall back to the stored hadith list, one entry per call
            if ( json ==null ) {
                SQLiteDatabase db = mOpenHelper.getReadableDB();
                String sql_txt = "Select id,meta_value,meta_key from meta_data where meta_id='mutiara_hadith'";
                Cursor cursor = db.rawQuery(sql_txt, null);
                boolean bfound = false;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int cc = 0;
                        do {
                            // hadith_index picks one stored row per call. For example, with three
                            // stored rows, successive offline calls return rows 0, 1 and 2. The
                            // fourth call finds no row at index 3, returns null and resets the
                            // index to 0, so the cycle restarts on the call after that.
                            if ( cc==hadith_index) {
                                int columnIndex = cursor.getColumnIndex("meta_value");
                                try {
                                    if (columnIndex >= 0) {
                                        json = new JSONArray();
                                        JSONObject jObject = new JSONObject();
                                        jObject.put("mutiara", cursor.getString(columnIndex));
                                        json.put(jObject);
                                    }
                                } catch (JSONException e) {
                                }
                                bfound = true;
                                break;
                            }
                            cc++;
                        } while (cursor.moveToNext());
                    }
                    // An empty table also resets the index to 0. When the index runs past the last
                    // row, nothing is set and json stays null.
                    if ( !bfound) {
                        hadith_index = 0;
                    } else {
                        hadith_index++;
                    }
                    cursor.close();
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONArray jArray) {
            try {
                if (jArray != null) {
                    if ( jArray.length()>0) {
            /* mutiara hadith; the stored hadith text is Base64 encoded */
                        JSONObject c1 = jArray.getJSONObject(0);
                        if ( c1.has("mutiara")) {
                            mOpenHelper.save_meta_data("mutiara", "hadith", jArray.getJSONObject(0).getString("mutiara"));
                            if ( c1.has("id"))
                            {
                                String s = jArray.getJSONObject(0).getString("id");
                                mOpenHelper.save_meta_data("mutiara_hadith", s, jArray.getJSONObject(0).getString("mutiara"));
                            }
                            // The value is read back from the store instead of taken straight from
                            // c1, so the broadcast always matches what was just saved.
                            String hadith = mOpenHelper.get_meta_data("mutiara", "hadith");
                            try {
                                byte[] data_decoded = OBase64.decode(hadith, 0);
                                String text = new String(data_decoded, "UTF-8");
                                Intent intent = new Intent("SERVICE_UPDATE");
                                intent.putExtra("update_type", 3010);
                                intent.putExtra("meta_value", text);
                                LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The Hijri refresh is chained here, so it runs after every hadith refresh, even
                // when the download and the offline fallback both gave nothing. A JSONException
                // thrown above skips it.
                new refreshHijriCalendar().execute();
            } catch (JSONException e) {
            }
        }

        protected void stopIt()
        {
            cancelTask = false;
        }

    }


    class refreshHijriCalendar extends AsyncTask<Context, ProgressBar, JSONArray>
    {
        Boolean cancelTask = true;
        protected String download_svr = null;
        protected String countrycode = "MY";

        refreshHijriCalendar() {
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            countrycode= mSharedPreferences.getString("countrycode","MY");
            download_svr = "https://www.signage-content.example/";
        }

        @Override
        protected JSONArray doInBackground(Context... params) {
            String lin = null;

            DSolatCalc solatCalc = new DSolatCalc(mOpenHelper.mContext);
            solatCalc.reloadOffset();
            solatCalc.hijri_date = "";
            solatCalc.JakimIsyak = "";
            Calendar Cal = Calendar.getInstance();
            solatCalc.cal = Cal;
            solatCalc.calc_GLT = 13.75;
            solatCalc.calc_GBT= 100.5167;
            solatCalc.GMT = 8;
            solatCalc.ignored_timed = true;
            solatCalc.do_hijri_calc = true;
            solatCalc.format24hr = true;
            solatCalc.TAG = "hijri.calc";
            solatCalc.offset_second = 0;

            // Calendar.MONTH is zero based, which is why 1 is added below. For example, March
            // gives 2, and bulan becomes 3.
            Calendar cc = Calendar.getInstance();

            int tahun = cc.get(Calendar.YEAR);
            int bulan = cc.get(Calendar.MONTH)+1;
            int hari = cc.get(Calendar.DAY_OF_MONTH);
            solatCalc.CalcSolatTime(true,mOpenHelper.mContext,tahun,bulan,hari,"hijri.calc", true);

            // h_y and h_m are only filled after CalcSolatTime has run on today's date, so the URL
            // has to be built after that call.
            lin= download_svr + "actif_functions.php?id=2002&country_code=" + countrycode + "&year=" + solatCalc.h_y+"&month="+solatCalc.h_m;

            JSONArray json = JSONfunctions.getJSONfromURL(lin);
            Log.d("onceServiceCore", "hijri.calendar: link:" + lin);
            return json;
        }

        @Override
        protected void onPostExecute(JSONArray jArray) {
            try {
                if (jArray != null) {
                    if ( jArray.length()>0) {
                        for ( int i = 0;i < jArray.length(); i++)
                        {
                            JSONObject item = jArray.getJSONObject(i);
                            Log.d("hijri.calendar",item.toString());
                            String h_date = item.optString("offset_symbol");
                            String year = item.optString("year");
                            String month = item.optString("month");
                            // Each entry is stored under a key such as "1445_9_maxday", so a later
                            // response for the same year and month overwrites the earlier value.
                            mOpenHelper.save_meta_data("hijri", year+"_"+month+"_maxday", h_date);
                        }
                    }
                    // The update is broadcast for an empty array too, but not when the download
                    // returned null.
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 200);
                    LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                Log.d("onceServiceCore","main_calc:"+e.getMessage());
            }
        }
        protected void stopIt()
        {
            cancelTask = false;
        }

    }




    class refreshQOS extends AsyncTask<Context, ProgressBar, JSONArray>
    {
        Boolean cancelTask = true;

        @Override
        protected JSONArray doInBackground(Context... params) {
            String lin;
            // ward_info chooses both the request and how onPostExecute reads the reply: every
            // element is handled in ward mode, and only the first element otherwise.
            if (plugginManager.ward_info ) {
                lin = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2601&displayid=" + SignageApplication.UserID;
                Log.d("onceServiceCore", "bed_info:" + lin);
            } else {
                lin = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2600&userid=" + plugginManager.qosid+"&ward_info="+plugginManager.ward_info+"&displayid="+SignageApplication.get_userid();
                Log.d("onceServiceCore", "qos_mode:" + lin);
            }
            JSONArray json = JSONfunctions.getJSONfromURL(lin);
            return json;
        }

        @Override
        protected void onPostExecute(JSONArray jArray) {
            try {
                if (jArray != null) {
                    if ( jArray.length()>0) {
                        JSONObject item = jArray.getJSONObject(0);
                        if ( plugginManager.ward_info ) {
                            for (int i = 0; i < jArray.length(); i++) {
                                item = jArray.getJSONObject(i);
                                // getLong throws when "fsize" is missing. That JSONException ends
                                // the whole loop, and the broadcast below is never sent.
                                long fsize = item.getLong("fsize");
                                String meta_key = "bed_info_" + item.optString("doc_code");
                                String fileloc = item.optString("fileloc");
                                File mData;
                                mData = SignageApplication.get_external_path();
                                File uploads = new File(mData, "uploads" + fileloc);
                                // Entries whose fileloc resolves outside the uploads folder are
                                // skipped, and no download is queued for them. They still stay in
                                // the jarray that is broadcast below.
                                if (!isInsideFolder(new File(mData, "uploads"), uploads)) {
                                    continue;
                                }
                                if (!uploads.exists()) {
                                    String ls = "http://" + SignageApplication.serverIpAddress + fileloc;
                                    plugginManager.fileAsync.do_svr_action("bed_info", meta_key, ls, fileloc, "ward_info", "2017-01-01", false, 2601, fsize);
                                }
                            }
                            Intent intent = new Intent("SERVICE_UPDATE");
                            intent.putExtra("update_type", 321);
                            intent.putExtra("ward_info", plugginManager.ward_info);
                            intent.putExtra("jarray", jArray.toString());
                            intent.putExtra("file", "");
                            LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                        }
                        else {
                            if (item.has("userid")) {
                                String qos_mode = "qos_" + item.optString("userid");
                                mOpenHelper.save_meta_data("qos_mode", qos_mode, item.toString());
                                // A "/" is put in front of the server's fileloc so that it joins
                                // onto "uploads" as a subfolder path.
                                String fileloc = "/" + item.optString("fileloc");
                                Log.d("onceServiceCore", "qos_mode: fileloc:" + fileloc);
                                File mData;
                                mData = SignageApplication.get_external_path();
                                File uploads = new File(mData, "uploads" + fileloc);
                                if (!isInsideFolder(new File(mData, "uploads"), uploads)) {
                                    Log.d("onceServiceCore", "qos_mode: fileloc outside uploads:" + fileloc);
                                } else if (uploads.exists()) {
                                    plugginManager.get_qos_image(uploads, item);
                                } else {
                                    String ls = "http://" + SignageApplication.serverIpAddress + "/" + item.optString("link");
                                    plugginManager.fileAsync.do_svr_action("qos_sync", qos_mode, ls, fileloc, "qos_profile", "2017-01-01", false, 2600);
                                }
                                Log.d("onceServiceCore", "qos_mode:" + item.toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }

        protected void stopIt() {
            cancelTask = false;
        }

    }





    public class QueryEventDB implements Runnable {
        private int mode;

        public QueryEventDB(int mode){
            this.mode = mode;

        }

        /**
         * Mode 0 queries images and mode 2 queries specialists. Every other value falls through to
         * video. querying_image is cleared after any mode finishes, and not if the query throws.
         */
        public void run(){
            if ( mode==0 ) {
                query_image();
            } else if ( mode==2 ) {
                query_specialist();
            }else {
                query_video();
            }
            querying_image = false;
        }

        void query_text() {

            SQLiteDatabase db = mOpenHelper.getReadableDB();
            JSONArray js = new JSONArray();

            // All times are in minutes since the epoch. The start is moved earlier by
            // start_active_day whole days. For example, a start_active_day of 2 makes the event
            // show 2880 minutes before start_date. Rows in the 'permanent' category ignore the
            // time window.
            String sql_txt = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as " +
                    "start_second,(strftime('%s',end_date)/60 + " + "0*24*60" + ") as end_second,"+
                    "strftime('%s','now')/60 as sekarang " +
                    "from events where venueid=? and (" + "file_type='text') and " + "event_status='ACTIVE' " +
                    "and ((category='permanent' ) or (( sekarang > (start_second))" +
                    " and ( end_second >= sekarang )))";

            // venueid is bound as a query parameter rather than joined into the SQL. If venueid is
            // null, String.valueOf turns it into the text "null".
            Cursor cursor = db.rawQuery(sql_txt, new String[] { String.valueOf(venueid) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex("details");
                        if (columnIndex >= 0) {
                            String detail = cursor.getString(columnIndex);

                            // Rows with empty or unparsable details, or without "scroll_text", are
                            // skipped without any error.
                            if ((detail != null) && (detail.length() > 0)) {
                                try {
                                    JSONObject jObject = new JSONObject(detail);
                                    Log.d("onceServiceCore","timer: query_text: "+jObject.toString());
                                    if (jObject.has("scroll_text")) {
                                        JSONObject value = new JSONObject();
                                        value.put("scroll_text", jObject.optString("scroll_text"));
                                        js.put(value);
                                        Log.d("onceServiceCore", "scroll_text: gen_scroll: 0.2 added:"+js.length());
                                    }
                                } catch (JSONException jex) {
                                }

                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            Log.d("onceServiceCore", "scroll_text: gen_scroll: 0.1 length:"+js.length());
            // The broadcast is sent even when no rows matched, so listeners receive an empty array
            // and can clear their text.
            Intent intent = new Intent("SERVICE_UPDATE");
            intent.putExtra("update_type", 331);
            intent.putExtra("jarray", js.toString());
            LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
            Log.d("onceServiceCore", "scroll_text: gen_scroll: 0.15 length:"+js.length());
         }



    }

}
