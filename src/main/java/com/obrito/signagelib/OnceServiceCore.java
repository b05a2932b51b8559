/*
 * Keeps a signage display's local state in step with its servers and drives what the player shows.
 * onCreate restores identity, options and the cached venue profile from the meta_data store, asks
 * Firebase for a messaging token when none is stored, and starts a UDP receiver. TimerTick then
 * runs a set of time-gated steps that refresh the venue profile, start event and plugin syncs,
 * announce queued calls and keep the listen-socket session alive. Server replies return through
 * service_handleMessage keyed by message code. There, records are upserted into the events and
 * specialist tables and file downloads are queued on the plugin manager's FileAsync. QueryEventDB
 * threads read those tables back and publish playable images, videos, text and plugins as
 * SERVICE_UPDATE broadcasts, while _mutex serializes database writes, the call queues and printer
 * creation across the timer, handler, query and UDP threads.
 */
package com.obrito.signagelib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.imin.printerlib.port.UsbPrinter;
import com.bravivex.lib.ActifPluggin;
import com.bravivex.lib.ActifReferenceObject;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.UserStatus;
import com.posin.device.Printer;

import de.ailis.pherialize.Mixed;
import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service core that drives venue profile loading, plugin syncing, the queue call
 * announcer and the listen-socket keep-alive, all from TimerTick.
 *
 * Service core that turns command intents into settings writes, downloads, queue requests and
 * "SERVICE_UPDATE" local broadcasts; the numeric "id" extra picks the branch.
 *
 * Service core that turns the local events table into SERVICE_UPDATE broadcasts for the player;
 * plugin and timing state is static, so it is shared by every instance in the process.
 */
public class OnceServiceCore extends BaseService {
    /**
     * Shared printer connection. TimerTick creates it once when a venue is known. doPrintTicket
     * and the /ANDROID_PRINT branch of sendAMessage replace it with a fresh, re-initialised
     * instance before every print. Creation is done under _mutex so a print and the timer do not
     * build it at the same time.
     */
    private static UsbPrinter usbPrinter;
    /**
     * What-codes that handleMainMessage turns into listen-socket work: MSG_REGISTER_TERM runs
     * RegisterQueueTerminal, MSG_CONTINUE_LOGIN runs ContinueLogin, MSG_RECONNECT runs Reconnect,
     * and MSG_STOP_THREAD stops the listen thread and then the service. The plain code 5 there
     * starts Login.
     */
    public static final int MSG_REGISTER_TERM = 6;
    public static final int MSG_CONTINUE_LOGIN = 7;
    static final int MSG_RECONNECT = 8;
    static final int MSG_STOP_THREAD = 9;
    private final String atag = "onceServiceCore";
    /**
     * Fair ReentrantLock; the true argument hands the lock to the longest-waiting thread. It
     * serializes SQLite writes, call_list and call_list_queue changes and printer creation between
     * the timer, the message handler, QueryEventDB threads and the UDP receiver. Being reentrant,
     * a thread that already holds it may lock it again, as doPrintTicket does around printer
     * creation. Each lock must still be paired with its own unlock or other threads stay blocked.
     */
    public final Lock _mutex = new ReentrantLock(true);
    /**
     * Static, so one plugin manager is shared by every instance in the process. It is built in
     * onCreate with mUpdateHandler, and TimerTick does nothing while it is still null.
     */
    static PlugginManager plugginManager;
    /**
     * Step counter for the per-prayer parameter chain in service_handleMessage code 133. A value
     * of 1 means Subuh is current, each arg1 1 reply increments it, and 7 ends the chain. Code 161
     * restarts the chain only while it is 1, and the 30-minute resync in TimerTick sets it back to
     * 1.
     */
    private int tag = 1;
    /**
     * Duplicate filter for calls and tickets. It is keyed by the Chattext Mode for /call and by
     * Status for /QPTICKET, and each value is a MixedArray stamped with time_start. Once an insert
     * takes it past MAX_CALL_QUEUE entries, the entry with the largest age is removed, so a key is
     * accepted again only after it has been evicted.
     */
    public Map call_list_queue = Collections.synchronizedMap(new HashMap<>());//sync
    /**
     * What-codes for handleMainMessage. The image, video and plugin query codes start QueryEventDB
     * in modes 0, 1 and 2. The MSG_SET_* codes toggle plugin manager options from arg1, and
     * MSG_QUERY_BED_INFO reruns refreshQOS.
     */
    public final static int MSG_QUERY_IMAGE = 126;
    public final static int MSG_QUERY_VIDEO = 125;
    public final static int REGISTER_DISPLAY_TERMINAL = 135;
    public final static int MSG_ASSIGN_VIDEO_CONTENT = 145;
    public final static int MSG_QUERY_PLUGGIN = 136;
    public final static int MSG_SET_PLUGGIN = 138;
    public final static int MSG_SET_LOCAL_SVR_TIME = 139;
    public final static int MSG_SET_DOCTOR_LIST = 140;
    public final static int MSG_QUERY_BED_INFO = 142;
    public final static int MSG_SET_QOS_MODE = 141;
    public final static int MSG_QUERY_COMMITTEE = 143;
    public final static int MSG_QUERY_SPECIALIST = 144;
	public final static int MSG_RESET_VENUE_PROFILE = 127;

    /**
     * Flips on each type-2 banner broadcast in query_image. Unless always_full_screen is set, the
     * player alternately gets only the wide banners and then the full banner list.
     */
    private boolean full_screen_toggle = true;
    /**
     * The same two literal strings are used inline when defaultStartCommamd broadcasts download
     * results with result 1000.
     */
    public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
    public static final String RESULT = "result";
    /**
     * Time of the last hadith refresh, stamped when a refreshHadith task is constructed. Code 161
     * and intent id 3010 skip a new refresh until 7,200,000 ms (two hours) have passed since then.
     */
    private long refresh_hadith_freq = 0L;

    private static final int CHECK_ALIVE = 134;
    /**
     * mLastTime paces the startup profile check (start_interval) and the 30-minute resync in
     * TimerTick; many response handlers also reset it, so steady server traffic pushes the resync
     * back. mLastTime2 paces the 15-second plugin sync, and a received profile sets it 15 s into
     * the future, so the first plugin sync waits roughly 30 s.
     */
    protected long mLastTime = 0L, mLastTime2 = 0L;

    /**
     * Set by intent ids 9001 and 3020 to force the resync step on the next TimerTick instead of
     * waiting 30 minutes. The timer clears it when that step runs.
     */
    private boolean resync_event = false;
    /**
     * Single-flight flag for QueryEventDB. handleMainMessage and code 161 set it before starting a
     * query thread, and QueryEventDB.run clears it when finished. Code 137 starts a mode-2 thread
     * without checking it.
     */
    private boolean querying_image = false;
    /**
     * Shared server helper created in onCreate. Its bloading flag is checked together with
     * FileAsync state before TimerTick or the handlers start new syncs.
     */
    protected ChkServer chkServer = null;
    /**
     * Position in the stored hadith list used when refreshHadith cannot reach the server. It
     * advances once per offline refresh and wraps to 0 when it runs past the last stored row.
     */
    public int hadith_index = 0;
    /**
     * FIFO of calls waiting to be announced. The UDP receiver and sendAMessage append to it, and
     * TimerTick removes and broadcasts the head, one call per tick, under _mutex.
     */
    public ArrayList<MixedArray> call_list = new ArrayList<>();
    /**
     * Time of the last image query started by code 161, which waits 120,000 ms between such
     * queries.
     */
    private long refresh_image_query = 0L;
    private int play_file_index = 0;
    /**
     * Lets TimerTick's first disconnected keep-alive pass always use Login. Later passes prefer
     * re-registering or continuing on the existing listen thread.
     */
    private boolean first_connect = false;

	/**
	 * When true, the display acts as a queue screen. /call messages are queued and announced,
	 * queue-related commands are accepted, and every banner image goes to the full-screen list
	 * regardless of its shape.
	 */
	private boolean queue_display_mode = false;
	//UDP receive
	private static int UDP_SERVER_PORT = 14084;
	/**
	 * Receive buffer size in bytes. DatagramSocket.receive cuts a longer datagram down to the
	 * buffer length, so text beyond it is lost.
	 */
	private static int MAX_UDP_DATAGRAM_LEN = 2400; //800*3
	private static final int SET_GENQUEUE = 500;

    /**
     * Read from option_setting. When true, intent id 6000 asks the server for a ticket over HTTP;
     * otherwise it sends a /queuemgnt query over the listen socket.
     */
    private boolean print_ticket_http = false;
	/**
	 * Limit for call_list_queue. An insert that takes it to 15 entries triggers the eviction of
	 * the entry that has waited longest.
	 */
	private static int MAX_CALL_QUEUE = 14;
    private boolean doctor_listing = false;
    /**
     * JSON key read as the sync date of doctor records in code 167. After the first batch that
     * brings no records, it switches to update_sync for the rest of the service's life.
     */
    private String sync_field = "upload_sync";
    private boolean mute_voice = false;
    private boolean printer_display_mode = false;
	private double prevtime = 0.0;
    /**
     * Delay in milliseconds before TimerTick's startup profile check. It is 10,000 at first and is
     * raised to 2,400,000 once a stored profile is applied. The resync puts it back to 10,000 when
     * the check has not succeeded.
     */
    private long start_interval = 10000L;
    /**
     * Time of the last event sync started by code 83, which skips another start within 300,000 ms.
     */
    long last_sync_event = 0;
    /**
     * Count of doctor records in the batch now syncing. Code 167 and code 4000 with cmdid 167 use
     * it to tell an empty batch from one that brought records.
     */
    protected int total_specialist = 0;
    /**
     * Static, so the 120-second throttle in query_specialist holds across every instance in the
     * process.
     */
    static long last_query_specialist;
    /**
     * Request to run a plugin sync on the next TimerTick regardless of the 15-second and 10- or
     * 15-minute gates. It is set by plugin and doctor-list changes and by a /extrainfo refresh
     * message, and cleared when a sync actually starts.
     */
    private boolean refresh_pluggin_now = false;
    static long last_query_pluggin;
    /**
     * Display options set by set_option_setting. disable_video_content blocks video lists and
     * downloads. banner_image_alternate with alernate_image_max makes banner and video lists go
     * out only on some queries. disable_banner sends the no-banner update instead, and
     * always_full_screen stops full_screen_toggle from alternating.
     */
    public boolean disable_video_content = false;
    private int alternate_image = 0;
    private int alternate_video = 0;
    private boolean banner_image_alternate = false;
    private int alernate_image_max = 4;
    private boolean disable_banner = false;
    private boolean always_full_screen = false;
    /**
     * Story this display belongs to. Content whose event_location names another story is skipped,
     * and an empty story on either side counts as main.
     */
    public String device_storyid = "";
    private boolean same_department = false;
    private String Department = "";
    private String userid;
    /**
     * Set once a venue profile reply is handled. TimerTick's plugin and event sync step stays off
     * until then.
     */
    private boolean get_profile_done = false;
    /**
     * Starts true, so content stays disabled unless a stored or received venue profile says
     * otherwise.
     */
    private boolean disable_content = true;
    /**
     * Copy of disable_content taken at the startup check. While it is false, TimerTick keeps
     * requesting the venue profile and event syncs; once true, those requests stop.
     */
    private boolean effective_disable_content = false;
    private String venueid = "";
    /**
     * True once the startup profile check in TimerTick has run. A null profile reply in code 6
     * clears it so the check runs again.
     */
    private boolean bCheckServer = false;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothSocket mmSocket = null;
    BluetoothDevice mmDevice = null;
    /**
     * Plugin keyid named by a /extrainfo refresh message. TimerTick syncs just that plugin first
     * and then clears it.
     */
    private String refresh_keyid = "";
    /**
     * CalcParam entries keyed by their id, filled by do_load_calc_notify. Entries already present
     * are not rebuilt.
     */
    public Map file_list = Collections.synchronizedMap(new HashMap<>());
    private MyDatagramReceiver myDatagramReceiver = null;
    /**
     * UDP receiver state. onCreate and TimerTick set 1 before starting a receiver, run sets 2 on
     * entry and 3 once the socket is bound, and the receive loop continues only while it is at
     * least 3. kill or the end of run sets 0, and TimerTick restarts the receiver only when it
     * sees 0.
     */
    private int bKeepRunning = 0;
    /**
     * Number of receiver restarts by TimerTick. It allows at most 3, and the 30-minute resync sets
     * it back to 0.
     */
    private int restartingCount = 0;
    /**
     * RegisterDisplayTerminal does its work only while this is below 2.
     */
    private int registerTermCount = 0;
    /**
     * Socket owned by the receiver thread. onDestroy closes it, which makes a blocked receive
     * throw and ends the thread.
     */
    DatagramSocket udp_socket = null;

    /**
     * Restores the service from stored meta_data before the first timer tick. Identity and server
     * address go into SignageApplication; then come the per-venue migration, plugins, options and
     * the disable_content flag from the cached profile. It then builds the shared ChkServer,
     * starts both timer baselines at the current time, requests a Firebase token when none is
     * stored and starts the UDP receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before loadPluggin below and before TimerTick, which returns early while
        // plugginManager is null.
        plugginManager = new PlugginManager(this,mUpdateHandler);
        Log.d(atag, "Service Created!");

        userid =  mOpenHelper.get_meta_data("profile", "user_id");
        this.device_storyid = mOpenHelper.get_meta_data("storyid","value");
        // An empty story becomes main, the same normalisation query_image and query_video apply to
        // content, so untagged content and an unconfigured device match.
        if (this.device_storyid.length() == 0) this.device_storyid = "main"; //default value
        SignageApplication.QOSUserID = mOpenHelper.get_meta_data("client", "qos_userid");
        // DisplayID is kept equal to UserID here and wherever a login id is applied later.
        SignageApplication.TerminalID = mOpenHelper.get_meta_data("client", "terminalid","display");
        SignageApplication.UserID = mOpenHelper.get_meta_data("client", "userid","display");
        SignageApplication.DisplayID = SignageApplication.UserID;
        SignageApplication.serverIpAddress = mOpenHelper.get_meta_data("client", "ipaddress","127.0.0.1");

		this.venueid = this.mOpenHelper.get_meta_data("signage", "venueid");
        Log.d(atag, "previousVersion:" + DatabaseHandler.previousVersion + " venueid:" + venueid);
        if(venueid.length()>0){
            SignageApplication.set_venueid(venueid);
            // One-time migration per venue, run while local_video_file_<venueid> is at version 0.
            // The local video last_sync stamp is reset to a fixed early value and every meta_data
            // row under local_video_content_<venueid> is deleted, so local video content is synced
            // again from scratch. The version is written as 1 so the block does not run again.
            String init_set_status = this.mOpenHelper.get_meta_data("local_video_file_" + venueid, "version","0");
            if (init_set_status.equals("0")){
                this.mOpenHelper.save_meta_data("last_sync", "local_video_sync_" + venueid, "2020-01-01 00:00:00");
                this.mOpenHelper.save_meta_data("local_video_file_" + venueid, "version", "1");
                String module = "local_video_content_" + venueid;
                String query = "Select id,meta_value,meta_key from meta_data where meta_id=?";
                SQLiteDatabase db2 = this.mOpenHelper.getReadableDB();
                Cursor mCursor = db2.rawQuery(query, new String[]{module});
                if (mCursor != null && mCursor.moveToFirst()) {
                    do {
                        int columnIndex = mCursor.getColumnIndex("id");
                        if (columnIndex >= 0) {
                            String identity = mCursor.getString(columnIndex); // obtaining id
                            // Rows are deleted by their id while the cursor is still walking the
                            // same query result.
                            if(identity.length() > 0) this.mOpenHelper.delete_meta_data_by_id(identity);

                        }
                    } while (mCursor.moveToNext());
                }
            }
            if(mOpenHelper.previousVersion == 10){
            }
            // reset_speacialist is guarded by its own stored flag, so the specialist table is
            // cleared only once.
            reset_speacialist();
            plugginManager.loadPluggin(venueid);
        }

        // Options are looked up per venue first. Only when that lookup returns null is the global
        // entry (empty meta_id) applied and copied under the venue; an empty per-venue value
        // applies nothing.
        String last_setting = this.mOpenHelper.get_meta_data(venueid, "option_setting");

        if(last_setting != null){
            if(last_setting.length() > 0) this.set_option_setting(last_setting,false);
        }
        else{
            String g_option_setting = this.mOpenHelper.get_meta_data("", "option_setting");
            if (g_option_setting != null) {
                if ((g_option_setting.length() > 0) ){
                    set_option_setting(g_option_setting,false);
                    this.mOpenHelper.save_meta_data(venueid, "option_setting", g_option_setting);
                }
            }
        }

        // With a cached profile, disable_content becomes true only when the key holds 1, and false
        // when it holds anything else or is absent. A profile that fails to parse leaves the
        // default true.
        String venue_profile = this.mOpenHelper.get_meta_data("venue","profile");
        if(venue_profile.length() > 0){
            try {
                JSONObject obj = new JSONObject(venue_profile);
                if(obj.has("disable_content")){
                    int disable = obj.optInt("disable_content");
                    if(disable == 1) this.disable_content = true;
                    else this.disable_content = false;
                }
                else this.disable_content = false;
            } catch (JSONException e) {
            }
        }

		Log.i(atag,"Service Started.");
		
        // Set before any socket is created here, so later sockets in this process prefer IPv4
        // addresses.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Random r = new Random();
        r.nextInt(2);
        // Shared helper for venue profile and event sync requests. mUpdateHandler is the handler
        // whose messages reach service_handleMessage and handleMainMessage.
        chkServer = new ChkServer(this,"https://www.vendor.example/","apps");
        chkServer.thread_safe = true;
        chkServer.mHandler = mUpdateHandler;
        // Both baselines start now. The startup profile check therefore runs on the first tick
        // after start_interval (10 s), and the first plugin sync gate opens 15 s after start.
        mLastTime = System.currentTimeMillis();
        mLastTime2 = System.currentTimeMillis();

         // A token is requested only when none is stored. The callback saves it later on another
         // thread, so the log below still shows the stored, possibly empty, value.
         String token = mOpenHelper.get_meta_data("token","venueid");
		 if(token.length() == 0) {
             Log.d(atag, "FirebaseApp.initializeApp");
             Log.d(atag, "FirebaseApp.initializeApp..done");
             FirebaseMessaging.getInstance().getToken()
                     .addOnCompleteListener(new OnCompleteListener<String>() {
                         @Override
                         public void onComplete(Task<String> task) {
                             if (!task.isSuccessful()) {
                                 Log.w(atag, "Fetching FCM registration token failed", task.getException());
                                 return;
                             } else {
                                 // Get new FCM registration token
                                 String mToken = task.getResult();
                                 Log.d(atag, "new method service:" + mToken);
                                 mOpenHelper.save_meta_data("token", "venueid", mToken);
                             }
                         }
                     });
         }
        Log.d(atag, "fcm token:" + token);
		// Marks the receiver as starting before its thread runs, so TimerTick, which restarts only
		// at state 0, does not start a second one.
		if(bKeepRunning == 0){
			bKeepRunning = 1;
			myDatagramReceiver = new MyDatagramReceiver();
			myDatagramReceiver.start();
		}
    }



    /**
     * Dispatches local what-codes from the service handler. Connection codes start login,
     * registration or reconnect work on ListenClientThread instances. Query codes start a
     * QueryEventDB thread in the mode matching the content. The remaining codes switch plugin
     * manager features from arg1 and arg2 and then list the current plugins.
     */
    @Override
    public void handleMainMessage(Message mg) {
        switch (mg.what) {
            // Stops the listen thread before the service, so its socket loop is asked to exit
            // first.
            case MSG_STOP_THREAD:
                stopThread(SignageApplication.ListenThread);
                stopForeground(true);
                stopSelf();
                break;
            case 5: // start login
                Log.d("CBSERVICE", "StartLogin()" );
                Login();
                break;    
            case MSG_CONTINUE_LOGIN:
                Log.d("CBSERVICE", "ContinueLogin()" );
                ContinueLogin();
                break;
            case MSG_REGISTER_TERM:
                RegisterQueueTerminal();
                break;
		case REGISTER_DISPLAY_TERMINAL:
			 
			 RegisterDisplayTerminal();
			
			   break;
            case MSG_RECONNECT:
                Reconnect();
                break;
            // The flag is set on this thread before the worker starts. A second query message
            // arriving before the worker finishes is therefore dropped instead of starting a
            // parallel query.
            case MSG_QUERY_IMAGE:
                if(!this.querying_image){
                    this.querying_image = true;
                    Log.d("debug_msg", "query image: ...");
                    QueryEventDB db0 = new QueryEventDB(0);
                    Thread t0 = new Thread(db0);
                    t0.start();
                }

                break;
			case MSG_QUERY_VIDEO:
				if(!this.querying_image){

					this.querying_image = true;
					QueryEventDB db1 = new QueryEventDB(1);
					Thread t1 = new Thread(db1);
					t1.start();
				}
			    break;
            case MSG_QUERY_PLUGGIN:
                // Mode 2 runs query_specialist, which answers from the last result when called
                // again within 120 s.
                if(!this.querying_image) {this.querying_image = true;Log.d("timer","refresh: query specialist: start");QueryEventDB db2 = new QueryEventDB(2);Thread t2 = new Thread(db2);t2.start();}
                else {Log.d("timer","refresh: query specialist: on going:");}

                break;

            // arg1 1 adds the doctor list plugin for the venue and asks for an immediate plugin
            // sync; any other value removes it.
            case MSG_SET_DOCTOR_LIST:
                if(mg.arg1 == 1){
                    doctor_listing = true;
                    plugginManager.addDoctorListPluggin(this.venueid);
                    this.refresh_pluggin_now = true;
                }
                else{
                    doctor_listing = false;
                    plugginManager.removePluggin("doctor_list");

                }
                plugginManager.listAllpluggin();
                break;

            // Committee display switch. With arg1 1, the stored, Pherialize-serialized
            // committee_display setting supplies committe_display_max_time in seconds. It is
            // converted to milliseconds, so 7 becomes 7000.0, with 5000 ms as the default. When
            // the setting is empty or missing, no plugin is added.
            case 137: // committee display toggle

                if(mg.arg1 == 1){
                    plugginManager.enable_committee_display = true;
                    String committe_display = this.mOpenHelper.get_meta_data(venueid, "committee_display");
                    if(committe_display != null) {
                        Log.d("contentPlugin", "meta_value:" + committe_display);
                        if (committe_display.length() > 0) {

                            Mixed gson = Pherialize.unserialize(committe_display);
                            MixedArray obj = gson.toArray();
                            float max_time = 5000.0f;
                            if(obj.containsKey("committe_display_max_time")){
                                float _vmax = obj.getFloat("committe_display_max_time");
                                max_time = 1000.0f * _vmax;
                            }
                            Log.d("contentPlugin", "committe_display_max_time:" + max_time);
                            plugginManager.addCommitteePluggin(max_time);
                            this.refresh_pluggin_now = true;
                        }
                    }
                }
                else{
                    plugginManager.enable_committee_display = false;
                    plugginManager.removePluggin("committee_list");
                }


                // A plugin query always follows. It is started without the querying_image check,
                // so it can run alongside another query thread.
                QueryEventDB db2 = new QueryEventDB(2);
                Thread t2 = new Thread(db2);
                t2.start();
                plugginManager.listAllpluggin();
                break;
            // arg1 1 turns QOS mode on, arg2 1 also turns ward information on, and refreshQOS
            // fetches the data right away. Any other arg1 only turns QOS mode off and leaves
            // ward_info as it was.
            case MSG_SET_QOS_MODE:
                if(mg.arg1 == 1){
                    plugginManager.qos_mode = true;
                    if(mg.arg2 == 1){
                        plugginManager.ward_info = true;
                    }
                    else{
                        plugginManager.ward_info = false;
                    }

                    Log.d("qos_mode", "qosid:" + plugginManager.qosid + " DISPLAYGROUP:" +  plugginManager.DisplayGroup + " arg2:" + mg.arg2);
                    refreshQOS taskRefresh = new refreshQOS();
                    taskRefresh.execute();

                }
                else{
                    plugginManager.qos_mode = false;
                }
                Log.d("qos_mode", "qosid:" + plugginManager.qosid + " DISPLAYGROUP:" +  plugginManager.DisplayGroup);
                break;
            // Bed information is reloaded only when both QOS mode and ward information are on.
            case MSG_QUERY_BED_INFO:
                if(plugginManager.qos_mode && plugginManager.ward_info){
                    new refreshQOS().execute();
                }
                break;
            // obj must be a MixedArray plugin description. arg1 1 adds it and asks for an
            // immediate sync; anything else removes the matching plugin.
            case MSG_SET_PLUGGIN:
                MixedArray pluggin = (MixedArray) mg.obj;
                if (pluggin.containsKey("line1_field")) {
                    Log.d("pluggin_setting", "3. line1_field:" + pluggin.getString("line1_field"));
                }
                if (mg.arg1 == 1) {
                    plugginManager.addPluggin(pluggin);
                    this.refresh_pluggin_now = true;
                } else {

                    plugginManager.removePluggin(pluggin);
                }
                plugginManager.listAllpluggin();
                break;
                // With the offset on, query_image and query_video add the server's offset_second
                // to SQLite's current time when deciding what is inside its display window.
                case MSG_SET_LOCAL_SVR_TIME:
                if(mg.arg1 == 1){
                    plugginManager.offset_enabled = true;
                }
                else{
                    plugginManager.offset_enabled = false;
                }
                break;
        }
    }

    /**
     * Applies a Pherialize-serialized options map to the service fields; a flag value of "1" means
     * true and any other string false. Missing keys leave disable_video_content, disable_banner,
     * banner_image_alternate and always_full_screen unchanged. They reset alernate_image_max to 4,
     * and same_department, the local-login setting and print_ticket_http to false. An unserialize
     * failure is logged and changes nothing.
     */
    void set_option_setting(String last_setting, boolean play_now){
        Log.d("option_set", last_setting);
        //process serialized string
        try {
            Mixed gson = Pherialize.unserialize(last_setting);
            MixedArray obj = gson.toArray();

            if(obj.containsKey("disable_video_content")) {
                String _disable_video_content = obj.getString("disable_video_content");
                if (_disable_video_content.equals("1")) {
                    this.disable_video_content = true;
                } else {
                    this.disable_video_content = false;
                }
            }
            if(obj.containsKey("video_as_live")){
                String _video_as_live =  obj.getString("video_as_live");
                // value is read but currently has no effect
                _video_as_live.equals("1");
            }

            
            if(obj.containsKey("disable_banner")){
                String _disable_banner = obj.getString("disable_banner");
                if(_disable_banner.equals("1")){
                    this.disable_banner = true;
                }
                else{
                    this.disable_banner = false;
                }
            }
            
            if(obj.containsKey("banner_image_alternate")){
                String _banner_image_alternate = obj.getString("banner_image_alternate");
                if(_banner_image_alternate.equals("1")){
                    this.banner_image_alternate = true;
                }
                else{
                    this.banner_image_alternate = false;
                }
            }
            if(obj.containsKey("alernate_image_max")){

                // Number of queries in one alternation cycle for banners and videos. A value of 0
                // makes the counters reset after a send, so lists are not held back.
                this.alernate_image_max = obj.getInt("alernate_image_max");
            }
            else{
                this.alernate_image_max = 4;
            }

            if(obj.containsKey("same_department")){
                String _department = obj.getString("same_department");
                if(_department.equals("1")){
                    this.same_department = true;
                }
                else{
                    this.same_department = false;
                }
            }
            else this.same_department = false;
            if(obj.containsKey("enable_local_login")){
                String _local_login = obj.getString("enable_local_login");
                if(_local_login.equals("1")){
                    SignageApplication.set_enable_local_login(true);
                }
                else{
                    SignageApplication.set_enable_local_login(false);
                }
            }
            else{
                SignageApplication.set_enable_local_login(false);
            }
            if(obj.containsKey("print_ticket_http")){
                String _print_terminal_print = obj.getString("print_ticket_http");
                if(_print_terminal_print.equals("1")){
                    this.print_ticket_http = true;

                }
                else{
                    this.print_ticket_http = false;

                }
            }
            else{
                this.print_ticket_http = false;

            }

            Log.d("same_department", "same_department:" + this.same_department);
            if(obj.containsKey("always_full_screen")){
                String always_full_screen = obj.getString("always_full_screen");
                if(always_full_screen.equals("1")){
                    this.always_full_screen = true;
                }
                else{
                    this.always_full_screen = false;
                }
            }
        } catch (UnserializeException e) {
            Log.e("set_option",e.getMessage());
        }

    }

    /**
     * Announces one call to the player as a SERVICE_UPDATE with update_type 10. It passes the
     * queue number and the whole call entry re-serialized with Pherialize, including the
     * time_start stamp added when the call was queued.
     */
    private void play_sound(String keydate, String chinese,String num, String accountid, MixedArray sqnObj){
        Intent intent = new Intent("SERVICE_UPDATE");
        intent.putExtra("update_type", 10);
        intent.putExtra("queue_num", num);
        String serial = Pherialize.serialize(sqnObj);
        intent.putExtra("serialize", serial);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    /**
     * Copies a stream in 1 KiB chunks until read returns 0 or -1, then always closes both streams.
     * The nested finally closes the input even when closing the output throws.
     */
    public void copy(InputStream in, FileOutputStream out) throws IOException {
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Rebuilds CalcParam entries from every solat_calc row in meta_data. Each row's
     * Pherialize-serialized value is saved again under its own id. A CalcParam is built only when
     * file_list has none for that id and the value carries an areacode. Entries whose country code
     * (default MY) is MY, SG or BN go into file_list; for other countries the source row is
     * deleted instead.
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

                    if( s.length() > 0 ) {
                        MixedArray dd = Pherialize.unserialize(s).toArray();
                        // Rows whose value lacks an id are left as they are.
                        if (dd !=null && dd.containsKey("id") == true) {

                            mOpenHelper.save_meta_data("solat_calc", dd.getString("id"), s);

                                x = (CalcParam) file_list.get(dd.getString("id"));
                                if (x == null && dd.containsKey("areacode")) {

                                            boolean state = false;

                                            String z = dd.getString("areacode");

                                            // continue inside this do-while jumps to the
                                            // moveToNext test, so only the current row is skipped.
                                            if(z == null)
                                                continue;

                                            // Area codes beginning with MY0 never produce a
                                            // CalcParam; only the first three characters are
                                            // compared.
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

                                            // A missing country code is treated as MY, which keeps
                                            // the entry.
                                            if(_x.countrycode == null)
                                                _x.countrycode = "MY";

                                            if( _x.countrycode.equals("MY") || _x.countrycode.equals("SG") || _x.countrycode.equals("BN") )
                                                state = true;

                                            _x.gmt_offset = dd.getDouble("gmt_offset");

                                            // calc_method defaults to 0. The per-prayer offsets,
                                            // juristic, area description and topic keep
                                            // CalcParam's own defaults when their keys are absent.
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

                                            // Only the map update or row delete happens under the
                                            // lock; the reads above run without it.
                                            _mutex.lock();

                                            if(state)
                                                file_list.put(dd.getString("id"), _x);
                                            else{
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

    /**
     * Runs a fixed sequence of time-gated steps on each call: the one-shot startup profile check,
     * and loading a venueid that is still missing. Then come creating the printer, restarting the
     * UDP receiver, announcing one queued call, the 30-minute resync, the 15-second plugin sync,
     * and the listen-socket login and keep-alive logic. Every gate compares
     * System.currentTimeMillis with mLastTime, mLastTime2 or last_time_invoked, so handlers that
     * reset these fields shift the schedule.
     */
    @Override
    public void TimerTick(){

         if( plugginManager == null )
            return;

         // Startup check, run once start_interval has passed since mLastTime and a venue is set. A
         // cached profile is applied and rebroadcast at once as update_type 1, so the player need
         // not wait for the network. Without one, a fresh request is the only source.
         if( bCheckServer == false && System.currentTimeMillis() - mLastTime > start_interval && venueid.length() > 0){
             Log.d("onceServiceCore","init: refresh: Time bCheckErver");
             mLastTime = System.currentTimeMillis();
             String s = mOpenHelper.get_meta_data("venue","profile");
             if( s.length()> 0 ){

                 try {
                     JSONObject jObject = new JSONObject(s);

                     // Each profile flag follows one rule: it is true only when the key is present
                     // with the value 1, and false otherwise.
                     if(jObject.has("doctor_listing") == true) {
                             if(jObject.optInt("doctor_listing") == 1)
                                 doctor_listing = true;
                             else
                                 doctor_listing = false;
                     }else
                         doctor_listing = false;

                     // The doctor list plugin is added or removed to match the cached flag.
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

                     // Server address and login id from the cached profile replace the values
                     // loaded in onCreate, in memory only; code 6 is where they are also saved.
                     if(jObject.has("queue_svr_ip") ) {
                            SignageApplication.serverIpAddress = jObject.optString("queue_svr_ip");
                     }

                     if(jObject.has("login_id")) {
                            SignageApplication.TerminalID = jObject.optString("login_id");
                            SignageApplication.UserID = jObject.optString("login_id");
                            SignageApplication.DisplayID = jObject.optString("login_id");
                     }
                 }catch(JSONException e){}


                 Intent intent = new Intent("SERVICE_UPDATE");
                 intent.putExtra("update_type", 1);
                 intent.putExtra("json", s);

                 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                 // While content is still enabled, a fresh profile is requested.
                 // effective_disable_content then latches the cached flag, and when that is true,
                 // later profile and sync requests are skipped.
                 if( effective_disable_content == false ) {
                     chkServer.TAG = "onceServiceCore: init:0";
                     chkServer.get_venue_profile(venueid);
                     effective_disable_content = disable_content;
                 }

                 // After a cached profile, the next startup check waits 2,400,000 ms (40 minutes);
                 // it is only reached if a null reply clears bCheckServer.
                 start_interval = 2400000l;
             }else{
                 Log.d("onceServiceCore","init: effective_disable_content:"+effective_disable_content);
                 // No cached profile: a separate ChkServer instance fetches it, without the shared
                 // instance's TAG and thread_safe settings.
                 if( effective_disable_content == false ) {
                     Log.d("onceServiceCore","init: get_venue_profile");
                     ChkServer local_chkServer = new ChkServer(this, "https://www.actif.my/","apps");
                     local_chkServer.mHandler = mUpdateHandler;
                     local_chkServer.get_venue_profile(venueid);
                 }
                 effective_disable_content = disable_content;
             }

             // Set even though the reply is still pending; a null reply in code 6 clears it again.
             bCheckServer = true;
         }else if( venueid.length() == 0 ){
             Log.d("onceServiceCore","init: load venueid:");
             venueid = mOpenHelper.get_meta_data("signage","venueid");

             if(venueid.length() > 0) {
                 SignageApplication.set_venueid(venueid);
             }
         }
         if( venueid.length() > 0 ) {

             if( usbPrinter == null ) {
                 _mutex.lock();
                 usbPrinter = new UsbPrinter(this);
                 usbPrinter.initPrinter();
                 _mutex.unlock();
             }

             // Restarts a receiver that has stopped (state 0), at most 3 times until the next
             // 30-minute resync resets restartingCount.
             if( bKeepRunning == 0 && restartingCount < 3){
                 bKeepRunning = 1;

                 restartingCount++;
                 myDatagramReceiver = new MyDatagramReceiver();
                 myDatagramReceiver.start();
             }

             // Only one call is announced per tick, and only in queue mode when no sound is
             // playing. The sound flag is set before the broadcast, so later ticks hold the next
             // call until that flag is cleared elsewhere.
             if(call_list.size() > 0 ){
                 if( BravivexApplication.get_sound_playing() == false && queue_display_mode == true){
                     _mutex.lock();
                     MixedArray x = call_list.get(0);
                     if(x != null ) {
                         // Each call entry keeps its fields in its first element, which is why
                         // getArray(0) is read.
                         Log.d("onceServiceCore","timer: queue_num:"+x.getArray(0).getInt("queue_num"));
                         BravivexApplication.set_sound_playing(true);
                         play_sound(x.getArray(0).getString("terminal_label"), x.getArray(0).getString("kaunter_name"), x.getArray(0).getString("queue_num"),
                                 x.getArray(0).getString("kaunter_id"), x);

                         call_list.remove(0);
                     }
                     _mutex.unlock();
                 }
             }

             // Resync every 1,800,000 ms (30 minutes) or when forced, but only while FileAsync and
             // ChkServer are idle and no file is queued. tag goes back to 1, so the next event
             // sync restarts the prayer-parameter chain. If the startup check never succeeded,
             // start_interval drops to 10 s so it retries soon; otherwise a fresh profile is
             // requested.
             if ((System.currentTimeMillis() - mLastTime) > (1000 * 60 * 30) || resync_event == true) {

                 resync_event = false;
                 restartingCount = 0;
                 try{
                     if (plugginManager.fileAsync.bloading == false && chkServer.bloading == false && plugginManager.fileAsync.v.size() == 0) {
                        tag = 1;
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
                     // The fileAsync object may still be null early on. The exception is logged
                     // and the resync waits for the next window.
                     Log.d("onceServiceCore", "plugginManager.fileAsync.bloading: " + e.getMessage());
                 }
                 // Updated even when the services were busy, so a busy resync waits a full 30
                 // minutes more.
                 mLastTime = System.currentTimeMillis();
             }

             // Time since the last login or registration attempt, used by the keep-alive logic
             // below.
             long seperate_time = System.currentTimeMillis() - last_time_invoked;
             // Plugin and event sync runs every 15,000 ms or on demand, once a profile has been
             // handled. sync_time is in seconds since the plugin manager's last sync.
             if ((System.currentTimeMillis() - mLastTime2) > 15000l || refresh_pluggin_now == true) {
                 if( get_profile_done == true) {
                     long sync_time = (System.currentTimeMillis() - plugginManager.last_sync) / 1000l;

                     // Once a connection has been seen, a failed keep-alive re-registers or
                     // continues the session instead of logging in again.
                     if (SignageApplication.connected == true && reconnect == false)
                         reconnect = true;

                     // total_event above 0 means the last event batch carried records. The next
                     // batch is fetched as soon as downloads are idle, and plugin syncs wait until
                     // the event batches drain.
                     if (SignageApplication.total_event > 0 ) {
                            if( plugginManager.fileAsync.bloading == false && chkServer.bloading == false && plugginManager.fileAsync.v.size() == 0) {
                             SignageApplication.total_event = 0;
                             if( effective_disable_content == false)
                                    chkServer.sync_server(venueid, "onceServiceCore: sync_event: refresh");
                         }
                         mLastTime = System.currentTimeMillis();
                     } else if( effective_disable_content == false) {
                         // A keyid named by /extrainfo is synced on its own first. Both this and
                         // the full sync start only when the previous plugin query has set
                         // query_done; otherwise the request stays pending. last_sync is still
                         // moved, which restarts the interval. Example: with last_sync 601 s ago
                         // and query_done true, 601 > 600 starts the full sync and resets the
                         // clock.
                         if (refresh_keyid.length() > 0 && refresh_pluggin_now == true) {
                             plugginManager.last_sync = System.currentTimeMillis();
                             if (plugginManager.query_done == true) {

                                 refresh_pluggin_now = false;
                                 plugginManager.query_done = false;
                                 plugginManager.local_sync_only = false;

                                 plugginManager.firstSyncData(refresh_keyid, mUpdateHandler);

                                 refresh_keyid = "";
                             }
                         }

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
                         // With content disabled, the same steps run, but the periodic sync waits
                         // 900 s (15 minutes) and is marked local_sync_only.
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

                     // Moved only when the profile has been handled. Before that, the 15-second
                     // gate stays open and the check repeats every tick.
                     mLastTime2 = System.currentTimeMillis();
                 }
             }

             // Session management runs only with auto-login and either local login enabled or
             // queue mode on.
             if( SignageApplication.auto_login  && (SignageApplication.get_enable_local_login() == true || queue_display_mode == true)  ) {

                 // While disconnected, one attempt is made every 15,000 ms. The first attempt, and
                 // any attempt with no listen thread, uses Login; otherwise the display
                 // re-registers in queue mode or continues the existing login.
                 if (SignageApplication.connected == false ) {
                     if (seperate_time > (15000)) {
                         long seperate_second = seperate_time / 1000;

                         Log.d("onceServiceCore","timer:check_alive: listen socket invoked!:" + seperate_second + "s total_event:" + SignageApplication.total_event + " first_connect:" + first_connect+" fileAsync:"+plugginManager.fileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size() +" connect:"+SignageApplication.connected +" check_alive:"+SignageApplication.check_alive );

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
                        // Connected but with no listen thread: log in again after 15 s.
                        if( SignageApplication.ListenThread == null ){
                         if (seperate_time > (15000)) {
                             last_time_invoked = System.currentTimeMillis();
                             SignageApplication.check_alive = false;
                             Login();
                                }
                            }
                 }

                 // Keep-alive: once time_to_check has passed with no probe pending, CheckAlive
                 // sends one and sets check_alive. If check_alive is still set after time_to_check
                 // plus wait_check, the session is treated as lost. A session that has connected
                 // before is marked disconnected and re-registered or continued; otherwise Login
                 // starts over.
                 if (SignageApplication.ListenThread != null) {
                     if (seperate_time > time_to_check && SignageApplication.check_alive == false) {
                         long seperate_second = seperate_time / 1000;


                         Log.d("onceServiceCore" ,"timer: check_alive: listen socket invoked!:" + seperate_second + "s total_event:" + SignageApplication.total_event+" fileAsync:"+plugginManager.fileAsync.bloading+" chkServer:"+chkServer.bloading+" v.Size:"+plugginManager.fileAsync.v.size()+" connect:"+SignageApplication.connected+" check_alive:"+SignageApplication.check_alive+" count:"+SignageApplication.ListenThread.iCount+"/"+ SignageApplication.checkAliveInterval);

                         CheckAlive();
                     }

                     if (SignageApplication.check_alive == true && seperate_time > (time_to_check + wait_check)) {
                         last_time_invoked = System.currentTimeMillis();
                         SignageApplication.check_alive = false;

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
     * Clears the venue's specialist rows and rewinds their sync date to a fixed early value, so
     * the next doctor sync asks for records from that point. The doc/reset flag it writes is not
     * tied to a venue, so this happens once per install even if the venue later changes.
     */
    void reset_speacialist(){

        String reset = mOpenHelper.get_meta_data("doc","reset");

        if( !reset.equals("1") ){

                mOpenHelper.save_meta_data("sync_date", venueid+"_specialist","2016-01-01");
                mOpenHelper.getWritableDB().execSQL("Delete from specialist where venueid=?", new Object[]{venueid});
            mOpenHelper.save_meta_data("doc", "reset","1");
        }
    }

	/**
	 * Checks that uploads plus fileloc resolves strictly inside the uploads folder. Both paths are
	 * canonicalized, so ".." steps and symbolic links are resolved first; fileloc is joined by
	 * string concatenation, so it must begin with a separator. Examples: "/a/b.png" gives
	 * uploads/a/b.png and true; "/../x" resolves beside uploads and gives false; "abc" names a
	 * sibling called uploadsabc and gives false. The folder itself and any IO error also give
	 * false.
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
	
    
	/**
	 * Handles replies from server helpers by message code: 6 venue profile, 83 prayer-time data,
	 * 133 per-prayer parameters, 161 events, 167 doctors, 2600 QOS image and 4000 plugin records.
	 * Records are upserted by their server id under _mutex, and files are queued on FileAsync only
	 * when their path stays inside uploads. Each stage chains the next request: the profile leads
	 * to prayer data or an event sync, and the last event batch to the prayer-parameter chain. The
	 * chain's end leads to a plugin sync.
	 */
	@Override
	public void service_handleMessage(Message msg) {
		switch(msg.what){
			
			case 6: {
				// venue profile received
				JSONObject sync_object = (JSONObject) msg.obj;
				boolean solat = false;
				String areacode = "";
				Log.d("onceServiceCore","init: GET_VENUE_PROFILE:");
				// A null profile means the request failed; the else branch clears bCheckServer so
				// TimerTick tries again.
				if(sync_object!=null){
					Log.d("onceServiceCore","init: GET_VENUE_PROFILE:"+sync_object.toString());
					try {

						if(sync_object.has("storyid")) {
							device_storyid = sync_object.optString("storyid");
							mOpenHelper.save_meta_data("storyid", "value", device_storyid);
						}

						// Writes location and prayer-calculation settings to default shared
						// preferences. gmt defaults to 24 and juristic to 1 when the profile lacks
						// them, and both are parsed as doubles before being saved to the
						// calculation table.
						if(sync_object.has("country_code")){
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("countrycode",sync_object.optString("country_code"));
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
							// getJSONObject throws when solat_time_offset is not an object. The
							// jump to the catch then skips the commit, the calculation update,
							// venue_activated and the imp_dates downloads below.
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
							editor.commit();
							// Defaults for every country except ID, which gets its own parameter
							// set.
							double fajr=18, isha=17;
							int altitude=0;
							int asr=0;
							int high_lat =0, dosa=0, misr=0, hanifi=0;
							int dhuha=0, syuruk=0;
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

						// venue_activated is stored under signage and broadcast to the player as
						// update_type 7510.
						if(sync_object.has("venue_activated")){
							mOpenHelper.save_meta_data("signage", "venue_activated",sync_object.optString("venue_activated"));
							Intent intent2 = new Intent("SERVICE_UPDATE");
							intent2.putExtra("update_type", 7510);
							intent2.putExtra("venue_activated",sync_object.optString("venue_activated"));
							LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
						}

						// imp_dates is required here. When it is missing, getJSONArray throws, but
						// everything before it in this block has already been applied.
						JSONArray arrays = sync_object.getJSONArray("imp_dates");
						for(int i=0;i<arrays.length();i++){
							JSONObject obj = arrays.getJSONObject(i);
							if(obj.has("logo_link")){
								// A logo is queued only when logo_link exists and
								// logo_link_fileloc is non-empty; the stored path is kept under
								// imp_date_logo as logo_<id>.
								String logo_link = obj.optString("logo_link_fileloc");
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
					// These fields are outside the try, so they are applied even when the block
					// above stopped on a JSON error. Unlike TimerTick, this path also saves the
					// server address and login id.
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
					
					// The doctor list plugin is kept in line with the flag just read.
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

					// The whole profile is cached, so onCreate and the TimerTick startup check can
					// apply it without a network call.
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
								// lang_support must accompany language. When it is missing,
								// getJSONArray throws and set_language is skipped.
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
					// Marks the profile as handled, which enables the plugin sync in TimerTick.
					// mLastTime2 is set 15 s ahead, so the first sync waits about 30 s.
					get_profile_done = true;
					
					mLastTime2 = System.currentTimeMillis()+15000;
				}else{
					bCheckServer = false;
					Log.d("onceServiceCore", "init: bCheckServer:"+bCheckServer);
				}

				Log.d("onceServiceCore", "init: 1. zone="+areacode);
				boolean go_solat = false;
				// With prayer times on and a zone given, zone-based times are enabled in
				// preferences. The count of stored times for the zone from today is broadcast as
				// update_type 799. New prayer data are requested when 30 or fewer are stored, or
				// when the reload flag is empty or 0. The flag is then set to 1, so afterwards
				// only the count can trigger a request.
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

						final Calendar c = Calendar.getInstance();
						int year = c.get(Calendar.YEAR);
						// Calendar months are zero-based, so 1 is added. Month and day are
						// zero-padded, so month 3 day 5 gives "-03-05".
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

						if(reload.length()==0 || reload.equals("0"))
							work_done = true;

						if(count<=30||work_done) {

							mOpenHelper.save_meta_data("reload", "solat", "1");
							chkServer.areacode = areacode;

							// The zone is set on the shared helper before request 83, whose reply
							// arrives as code 83.
							chkServer.do_svr_action(83,null,null,true);
							mLastTime = System.currentTimeMillis();
							
							go_solat = true;
						}
					}else{
						// Prayer times on but no zone: zone-based times are switched off in
						// preferences.
						final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
						prefs.putBoolean("jakimtime", false);
						prefs.putString("LOC_CODE", "");
						prefs.putBoolean("AUTOLOCATION", true);
						prefs.commit();
					}
				}
				
				// When no prayer-data request was started, the event sync starts here directly;
				// otherwise the code 83 reply starts it. total_event is cleared first, so code 161
				// counts the new batch from zero.
				if(!go_solat && get_profile_done) {
					
					SignageApplication.total_event = 0;
					Log.d("onceServiceCore", " sync_event: aftersolat:");
					
					ChkServer server = new ChkServer(this,"https://www.signage-server.example/","apps");
					server.mHandler = mUpdateHandler;
					server.sync_server(venueid, "onceServiceCore: sync_event: aftersolat");
					mLastTime = System.currentTimeMillis();
				}
				break;
			}
			// Tells the player, then starts an event sync unless one was started within the last
			// 300,000 ms (5 minutes).
			case 83: {
				// solat data received
				Intent intent = new Intent("SERVICE_UPDATE");
				intent.putExtra("update_type", 83);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				SignageApplication.total_event = 0;
				long cur_time = System.currentTimeMillis();
				if(cur_time - last_sync_event > 300000) {
					Log.d("onceServiceCore", "sync_event: GET_SOLAT_DATA:...3");
					ChkServer chkServer = new ChkServer(this, "https://www.signage-server.example/", "apps");
					chkServer.mHandler = mUpdateHandler;
					chkServer.sync_server(venueid, "onceServiceCore: sync_event: GET_SOLAT_DATA");
					last_sync_event = mLastTime = System.currentTimeMillis();
				}
				break;
			}
			// arg1 0 carries the parameters of the prayer at the current tag, whose files are
			// queued and JSON saved under solat_param. arg1 1 advances tag and requests the next
			// prayer. Example: tag 1 saves Subuh; then arg1 1 makes it 2 and requests Zohor. After
			// Jumaat, tag 7 broadcasts update_type 133 and starts a plugin sync if the last plugin
			// query is done.
			case 133: {
				// solat parameters, requested one prayer at a time by tag
				int update_type = msg.arg1;
				switch (update_type) {
				case 0: {
					JSONObject solat_param = (JSONObject) msg.obj;
					Log.d("onceServiceCore","get_solat_param: GET_SPECIFIC_SOLAT_PARAM: tag:"+tag+" param:"+solat_param.toString());

					// The lock is held while the files are queued and parameters saved, so a
					// concurrent database writer waits until the whole prayer is stored.
					_mutex.lock();
					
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

						if(plugginManager.query_done) {
							total_specialist = 0;
							plugginManager.query_done = false;
							plugginManager.firstSyncData(mUpdateHandler);
						}
						
						break;
					}
					// Every step of the chain counts as server activity and pushes the 30-minute
					// resync back.
					mLastTime = System.currentTimeMillis();

					break;
				}
				break;
			}
			// arg1 0 delivers one event record; arg1 1 marks the end of a batch.
			case 161: {
				// event sync
				int update_type = msg.arg1;
				
				switch (update_type) {
				case 1: {
					Log.d("onceServiceCore", "sync_event: SERVICE_UPDATE:1");
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 161);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					// The return means hadith, prayer parameters and the image query wait until a
					// batch ends with no new events.
					if(SignageApplication.total_event>0 && !FileAsync.bloading) {
						// more events pending on the server, fetch the next batch
						Log.d("onceServiceCore", "sync_event: more:total_event:"+SignageApplication.total_event);
						SignageApplication.total_event = 0;
						ChkServer server = new ChkServer(this, "https://www.signage-server.example/", "apps");
						server.mHandler = mUpdateHandler;
						server.sync_server(venueid, "onceServiceCore: sync_event: more");
						return;
					}
					// After the last batch: a hadith refresh every 7,200,000 ms, the
					// prayer-parameter chain when it is at its start, and an image query at most
					// every 120,000 ms when none is running.
					if(System.currentTimeMillis() - refresh_hadith_freq > 7200000)
						new refreshHadith().execute(new Context[0]);
					if(tag==1) {
						chkServer.get_solat_param(venueid, "Subuh",tag,"onceServiceCore: get_solat_param: Subuh");
						mLastTime = System.currentTimeMillis();
					}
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
					// total_event counts records that report a count above 0, or carry no count at
					// all. Any value above 0 makes the batch end fetch more.
					if(events_solat!=null){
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
						
						// This local venueid from the record shadows the field. this.venueid is
						// used where the device's own venue is meant, such as the sync_date key
						// and the download groups.
						String venueid = events_solat.optString("venueid");
						
						String event_status = events_solat.optString("event_status");
						String category = events_solat.optString("event_category");
						String start_date = events_solat.optString("start_date");
						String end_date = events_solat.optString("end_date");
						String file_type = events_solat.optString("file_type");
						int start_active_day = events_solat.optInt("start_active_day");
						// A value of 0 becomes 1. By the window used in query_image and
						// query_video, the event then starts showing one day (1440 minutes) before
						// start_date.
						if(start_active_day==0)
							start_active_day = 1;
						int end_active_day = events_solat.optInt("end_active_day");
						
						// The sync date moves only when the record reports a count, so the next
						// batch starts after it.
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
								// design is parsed only for logging. getJSONObject throws when
								// design is not an object, which also skips the event_location
								// handling below.
								if(obj.has("design")&&!obj.optString("design").equals("[]")){
									JSONObject design = obj.getJSONObject("design");
									Log.d("onceServiceCore","sync_event: design:"+design.toString());
								}
								if(obj.has("event_location")){
									// event_location is a Pherialize-serialized map.
									// signage_display other than 1 hides the event, and file_type,
									// filesize and filetime describe the file. An overlay of 1
									// queues the first speaker's image, and image items are queued
									// as stock images.
									unserialize = Pherialize.unserialize(obj.optString("event_location")).toArray();
									if(unserialize!=null){
										if(unserialize.containsKey("signage_display")){
											if(unserialize.getInt("signage_display")!=1)
												display = 0;
										}
										if(unserialize.containsKey("file_type"))
											type = unserialize.getString("file_type");
										if(unserialize.containsKey("filesize")){
											filesize = unserialize.getString("filesize");
											filetime = unserialize.getString("filetime");
										}
										if(unserialize.containsKey("overlay")){ //download speaker image
											if(unserialize.getString("overlay").equals("1")){
												if(unserialize.containsKey("speakers")){
													MixedArray speaker_list = unserialize.getArray("speakers");
													Log.d("onceServiceCore","speaker_list: size:"+speaker_list.size());
													if(speaker_list.size()>0){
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
						
						// Files are fetched or removed only for displayed events while content and
						// video content are enabled. The record itself is saved below in every
						// case.
						if(display==1&&(!disable_content&&!disable_video_content)) {
							// Local videos are fetched from the local server address rather than a
							// link.
							if(file_type.equals("local_video")){
								
								String local_path = SignageApplication.serverIpAddress;
								Log.d("onceServiceCore","sync_event: sync_data: sync_event: fileAsync.loading:"+FileAsync.bloading+" local_path"+local_path);
								plugginManager.fileAsync.do_svr_action("sync_event",eventid, local_path, fileloc, this.venueid+"_venue", sync_date, true);
							}else if(!file_type.equals("text")){
								// For active events in the event category, an image whose end_date
								// has passed is deleted from uploads, and other images are
								// fetched. For other active categories the file is fetched.
								// Inactive records lose their local file unless they are video.
								// The shared background file /shapes/while_backgnd.png is never
								// deleted.
								if(event_status.equals("ACTIVE")){
									if(category.equals("event")){
										try {
											// df parses end_date with the same yyyy-MM-dd HH:mm:ss
											// pattern used for today's date. A parse failure skips
											// both the delete and the download.
											Date endDate = df.parse(end_date);
											long cur_time = System.currentTimeMillis();
											Date currentDate = new Date(cur_time);
											int compare = endDate.compareTo(currentDate);
											Log.d("onceServiceCore","sync_event: end_date:"+end_date+" result:"+compare);
											if(compare<0&&(file_type.equals("image")&&!type.equals("video"))){
												File directory = null;
												directory = SignageApplication.get_external_path();
												String store_fileloc = "uploads"+fileloc;
												File file = new File(directory, store_fileloc);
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
						
						// Upsert keyed by eventid: an existing row is updated by its numeric id,
						// otherwise a new row is inserted. The cursor is closed on both paths.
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
			// arg1 0 delivers one doctor record; arg1 1 ends a batch.
			case 167: {
				// doctor list sync
				final int update_type = msg.arg1;
				switch (update_type) {
					case 1: {
						// A batch with records, while no download runs, marks the doctor list
						// plugin as synced now. An empty batch switches sync_field to update_sync.
						// The first switch sets total_specialist to 1, so the following batch end
						// takes the synced branch.
						if(total_specialist>0 && !FileAsync.bloading){
							total_specialist = 0;
							ActifPluggin actifPlg = (ActifPluggin) plugginManager.pluggin_sync_list.get("doctor_list");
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
							// Profile images live under /docprofile/ in uploads and are fetched
							// only when that path stays inside uploads.
							String docprofile = "/docprofile/"+doctor.optString("docprofile");

							String details = doctor.toString();
							String filesize = "0";
							String filetime = "0";
							if(doctor.has("filesize")) {
								filesize = doctor.optString("filesize");
								filetime = doctor.optString("filetime");
							}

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

							// Upsert keyed by specialistid, updating an existing row by its
							// numeric id.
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
			// arg1 100 names an id whose stored qos_mode record points at an image. The plugin
			// manager gets the image only when the file exists in uploads.
			case 2600: {
				// user image for qos mode
				int fetch_id = msg.arg1;
				if(fetch_id==100){
					JSONObject obj = (JSONObject) msg.obj;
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
					// What the record means depends on the plugin's cmdid: 167 doctors, 400 local
					// video files, 500 local image events, and anything else a generic file
					// plugin.
					case 0: {
						ActifReferenceObject ref_object = (ActifReferenceObject) msg.obj;
						if(ref_object!=null){
							JSONObject sync_object = (JSONObject) ref_object.obj;
							ActifPluggin plg = ref_object.actifPluggin;
							Log.d("onceServiceCore",ref_object.tag+": refresh: plugin_sync: arg:"+msg.arg2+" "+plg.keyid+":"+sync_object.toString()+" cmdid:"+plg.cmdid+" "+plg.line1_field);
							
							// Doctor record through the plugin path. It works like code 167, but
							// the sync date comes from the plugin's own sync_field and is saved
							// after every record.
							if(plg.cmdid==167){
								mLastTime = System.currentTimeMillis();
								if(sync_object!=null){
									Log.d("onceServiceCore", sync_object.toString());
									total_specialist++;
									_mutex.lock();
									SQLiteDatabase db = mOpenHelper.getWritableDB();
									String sync_date = sync_object.optString(plg.sync_field);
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
								// Local video record: metadata is kept under
								// local_video_content_<venueid> by filename. Active files are
								// fetched when missing or when filetime is given. A file_error of
								// 1 deletes the local copy first, so it is fetched again. Inactive
								// files are deleted, except the shared background.
								String meta_key = "local_video_content_"+venueid;
								String filename = sync_object.optString("filename");
								mOpenHelper.save_meta_data(meta_key, filename, sync_object.toString());
								if(sync_object.optString("astatus").equals("active")){
									long size = sync_object.optLong("size");
									File directory = BravivexApplication.get_external_path();
									String store_fileloc = "uploads"+filename;
									File file = new File(directory, store_fileloc);
									if(sync_object.has("file_error")&&sync_object.optInt("file_error")==1){
										Log.d("onceServiceCore","delete file:"+ref_object.tag+": sync_data: video_sync: delete: file_error:"+file.getAbsolutePath());
										if(file.exists()&&in_uploads(directory, filename))
											file.delete();
									}
									boolean download = !file.exists();
									String filetime = "0";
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
								// Only plugins whose line1_field is update_time advance their
								// stored last_sync.
								if(plg.line1_field.equals("update_time")&&sync_object.has("last_sync"))
									mOpenHelper.save_meta_data("last_sync", plg.keyid+"_sync_"+venueid, sync_object.optString("last_sync"));
							}else if(plg.cmdid==500){
								// Local image event: stored as an event row. Its file is then
								// deleted when the event is inactive or content is disabled, or
								// fetched from the local server when missing or when filetime is
								// given.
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
								
								// Both spellings are compared because records may carry active or
								// ACTIVE.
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
								if(plg.line1_field.equals("last_sync")&&sync_object.has("last_sync"))
									mOpenHelper.save_meta_data("last_sync", plg.keyid+"_sync_"+venueid, sync_object.optString("last_sync"));
							}else{
								// Generic plugin file: the file_field value is the path, prefixed
								// with /<keyid> when subfolder is set. The link defaults to the
								// local server address plus /actif and the path, unless link_field
								// supplies one. Example: keyid news, subfolder on and /a.png give
								// the path /news/a.png and a link ending in /actif/news/a.png.
								if(plg.file_field!=null&&plg.file_field.length()>0&&sync_object.has(plg.file_field)){
									String fileloc = sync_object.optString(plg.file_field);
									if(plg.subfolder)
										fileloc = "/"+plg.keyid+fileloc;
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
					// Whole list for a plugin: stored as JSON under pluggin/<keyid>. The exception
					// is cmdid 350, whose first entry's MessageDesc becomes scroll_text in the
					// cached venue profile. Doctor lists are not stored here.
					case 1: {
						ActifReferenceObject ref_object = (ActifReferenceObject) msg.obj;
						JSONArray sync_list = (JSONArray) ref_object.obj;
						if(ref_object.actifPluggin.cmdid!=167){
							_mutex.lock();
							if(ref_object.actifPluggin.cmdid!=350)
								mOpenHelper.save_meta_data("pluggin", ref_object.actifPluggin.keyid, sync_list.toString());
							else if(sync_list.length()>0){
								// scrolling message goes into the venue profile
								try {
									JSONObject scroll_message = sync_list.getJSONObject(0);
									String profile = mOpenHelper.get_meta_data("venue", "profile");
									if(profile.length()>0){
										JSONObject venue_profile = new JSONObject(profile);
										// The cached profile is updated only when one exists;
										// otherwise the message is dropped.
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
					// A doctor plugin that brought records while everything is idle is followed by
					// a local data request. cmdid 400 and 500 just set query_done, which lets
					// TimerTick start the next plugin sync. Others go to processWhenDone.
					case 2: {
						ActifReferenceObject ref_object = (ActifReferenceObject) msg.obj;
						int cmdid = ref_object.actifPluggin.cmdid;
						if(cmdid==167){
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

	/**
	 * Handles one display element of a prayer's parameters. With a prefix the key becomes
	 * <prefix>_<type>: prefix Zohor and type backgnd read Zohor_backgnd_params,
	 * Zohor_backgnd_fileloc, right_mode_Zohor_backgnd and Zohor_backgnd_video. It queues every
	 * image, video and image-list file named in the serialized params. It then saves the params,
	 * fileloc and right_mode (default 0), and queues the main file and, when present, the
	 * element's video.
	 */
	void get_solat_file(JSONObject jo, String key_type,String key_prefix) {
		 String key = key_type;
		 if ( key_prefix .length() > 0 ) 
				key = key_prefix + "_" + key_type ;
				
				String backgnd_params = key + "_params";
		        Log.d("onceServiceCore","get_solat_param: get_solat_file: key:"+backgnd_params);
		        
		        if ( jo.has(backgnd_params) ) {
		        	String values = jo.optString(backgnd_params);
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params:"+backgnd_params+":"+values);
		        	
		        	// Params are a Pherialize-serialized list. Each entry may name an image file,
		        	// a video map and an images list, and each is queued separately.
		        	if ( values.length() > 0 ) {
		        			MixedArray arr_backgnd_params = Pherialize.unserialize(values).toArray();
		        			Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: size:"+arr_backgnd_params.size());
		        			
		        			for(int pm =0;pm< arr_backgnd_params.size();pm++) {
		        				Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params:"+pm+":"+arr_backgnd_params.getArray(pm).toString());
		        				
		        				if (arr_backgnd_params.getArray(pm).containsKey("type") ) {
				        				String type = arr_backgnd_params.getArray(pm).getString("type");
				        				Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params"+pm+": type:"+type);
				        				if ( type.equals("image") ) {
				        					
										String loc = arr_backgnd_params.getArray(pm).getString("fileloc");
										String target = arr_backgnd_params.getArray(pm).getString("file");
										String attach_id = arr_backgnd_params.getArray(pm).getString("attach_id");;
										String filesize="0",filetime ="0";
										if ( arr_backgnd_params.getArray(pm).containsKey("filesize") ) {
											filesize = arr_backgnd_params.getArray(pm).getString("filesize");
											filetime = arr_backgnd_params.getArray(pm).getString("filetime");
										}
										Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: sync_data: solat_param: image file:"+ arr_backgnd_params.getArray(pm).getString("fileloc") +
												" link:"+arr_backgnd_params.getArray(pm).getString("file"));
										 plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": backgnd_params", attach_id, target, loc, venueid + "_backgnd","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
				        				}
		        				} else {
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file"+": backgnd_params: type:notexist");
		        				}
		        				
		        				if ( arr_backgnd_params.getArray(pm).containsKey("video") ) {
		        					MixedArray video_arr = arr_backgnd_params.getArray(pm).getArray("video");
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: video:"+video_arr.toString());
		        					
		        					String file_location = video_arr.getString("fileloc");
		        					String target_location = video_arr.getString("file");
		        					String filesize="0",filetime ="0";
									if ( video_arr.containsKey("filesize") ) {
										filesize = video_arr.getString("filesize");
										filetime = video_arr.getString("filetime");
									}
									String video_attach = "0";
		        					if ( video_arr.containsKey("attach_id") ) video_attach = video_arr.getString("attach_id");
		        					
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: video: file:"+file_location);
		        					plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+" backgnd_params: video: file: "+file_location, video_attach,target_location,
											file_location, venueid+"_backgnd","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
		        				}
		        				
		        				if ( arr_backgnd_params.getArray(pm).containsKey("images") ) {
		        					MixedArray image_arr = arr_backgnd_params.getArray(pm).getArray("images");
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file: images:" +image_arr.toString());

		        					for(int i=0;i<image_arr.size();i++) {
		        						if (image_arr.getArray(i).containsKey("type") ) {
		        							String type = image_arr.getArray(i).getString("type");
		        							Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params"+pm+": type:"+type);
		        							if ( type.equals("image") ) {
											
												String loc = image_arr.getArray(i).getString("fileloc");
												String target = image_arr.getArray(i).getString("file");
												String attach_id = image_arr.getArray(i).getString("attach_id");
												String filesize="0",filetime ="0";
												if ( image_arr.getArray(i).containsKey("filesize") ) {
													filesize = image_arr.getArray(i).getString("filesize");
													filetime = image_arr.getArray(i).getString("filetime");
												}
												Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: sync_data: solat_param: image file:"+ image_arr.getArray(i).getString("fileloc") +
														" link:"+image_arr.getArray(i).getString("file"));
												 plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+" backgnd_params", attach_id, target, loc, venueid + "_backgnd","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
		        							}
		        						} else {
		        							Log.d("onceServiceCore","get_solat_param: get_solat_file"+": backgnd_params: type:notexist");
		        						}
		        					}
		        					
		        				}
		        			}
		        	}
		        	// The raw params are saved even when empty, and a missing key saves an empty
		        	// value, so stale params for the key are cleared.
		        	mOpenHelper.save_meta_data("solat_params", backgnd_params, values);
		        } else {
		        	mOpenHelper.save_meta_data("solat_params", backgnd_params, "");
		        }
		        
		        // optString gives an empty path when the key is missing, and that empty path is
		        // still saved and passed to the download queue.
		        String backgnd_file = jo.optString(key+"_fileloc");
		        mOpenHelper.save_meta_data("solat_file", key, backgnd_file);
		        Log.d("onceServiceCore","get_solat_param: get_solat_file: init: solat_file key:"+key +" file:"+backgnd_file );
		        
		        String right_mode_ = "right_mode_"+key;
		        if ( jo.has(right_mode_) ) {
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: rmode: save:right_mode:"+key+":"+jo.optString(right_mode_));
		        	mOpenHelper.save_meta_data("right_mode", key, jo.optString(right_mode_));	
		        } else {
		        	mOpenHelper.save_meta_data("right_mode", key, "0");	
		        	
		        }
		        
		        // Size and time, when provided, are passed on; filetime is in seconds and
		        // converted to milliseconds.
		        if ( jo.has(key+"_filesize") ) {
		        	String filesize = jo.optString(key+"_filesize");
		        	String filetime = jo.optString(key+"_filetime");
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: fileloc:"+backgnd_file+" filetime:"+filetime+" filesize:"+filesize);
		        	plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": solat_param", key, jo.optString(key), backgnd_file, 
		                    venueid+"_solat","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
		        } else {
		        	plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": solat_param", key, jo.optString(key), backgnd_file, 
		                  venueid+"_solat","2017-01-01",false);
		        }
		        
		        if ( jo.has(key+"_video") ) {
		        	//json object
		        	try {
		        	JSONObject jo_video = jo.getJSONObject(key+"_video");
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: video: key:"+key +" values:"+jo_video.toString());
		        	
		        	String file_location = jo_video.optString("fileloc");
		        	String video_size ="0",video_time="0";
		        	if ( jo_video.has("filesize") ) {
		        		video_size = jo_video.optString("filesize");
		        		video_time = jo_video.optString("filetime");
		        	}
		        	
		        	String target = jo_video.optString("file");
		        	plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": video: key:"+key, key + "_video", target, file_location,
							venueid+"_solat_video","",false,0,Long.parseLong(video_size), Long.parseLong(video_time)*1000);
		        	} catch ( JSONException e) {
		        		
		        	}
		        }
	}
	/**
	 * Processes the six element types first without a prefix, then with lang_str as prefix.
	 * Callers in code 133 pass the prayer name, so per-prayer variants are stored under their own
	 * keys beside the shared ones.
	 */
	void get_solat_files(JSONObject jo,String lang_str) {
        if ( jo.has("backgnd") ) get_solat_file(jo,"backgnd","") ;  
        if ( jo.has("prior_solat") ) get_solat_file(jo,"prior_solat","") ;
        if ( jo.has("during_azan") ) get_solat_file(jo,"during_azan","") ;
        if ( jo.has("iqamah") ) get_solat_file(jo,"iqamah","") ;
        if ( jo.has("solat") ) get_solat_file(jo,"solat","") ;
        if ( jo.has("isolat") ) get_solat_file(jo,"isolat","") ;
        
        // language-prefixed variants
        if ( jo.has(lang_str+"_backgnd") ) get_solat_file(jo,"backgnd",lang_str) ;
        if ( jo.has(lang_str+"_prior_solat") ) get_solat_file(jo,"prior_solat",lang_str) ;
        if ( jo.has(lang_str+"_during_azan") ) get_solat_file(jo,"during_azan",lang_str) ;
        if ( jo.has(lang_str+"_iqamah") ) get_solat_file(jo,"iqamah",lang_str) ;
        if ( jo.has(lang_str+"_solat") ) get_solat_file(jo,"solat",lang_str) ;
        if ( jo.has(lang_str+"_isolat") ) get_solat_file(jo,"isolat",lang_str) ;
	}
	 /**
	  * Sends two messages to every bound client: what 3 with the value as arg1, and what 4 with a
	  * bundle string wrapping the value, such as "ab5cd" for 5.
	  */
	 private void sendMessageToUI(int intvaluetosend) {
	        for ( int i=mClients.size()-1;i>=0; i--) {
	            try {
	                mClients.get(i).send(Message.obtain(null, 3, intvaluetosend, 0));

	                Bundle b = new Bundle();
	                b.putString("str1", "ab" + intvaluetosend + "cd");
	                Message msg = Message.obtain(null, 4);
	                msg.setData(b);
	                mClients.get(i).send(msg);
	                
	               

	            } catch (RemoteException e) {
	                // The client is dead. Remove it from the list; we are going
	                // through the list from back to front so this is safe to do
	                // inside the loop.
	                mClients.remove(i);
	            }
	        }
	    }
	/**
	 * The extra parameter is ignored; handling is the same as the two-argument version.
	 */
	@Override
	  public void sendAMessage(com.bravivex.lib.Chattext chatText,int mode,int param1) {
		  sendAMessage(chatText,mode);

	  }
	
	 
	   /**
	    * Prints a ticket once per chatText.Status. The first sighting is stamped, recorded in
	    * call_list_queue and printed; later ones with the same Status are only logged. The whole
	    * method runs under _mutex, including printing, so ticket handling and call queueing never
	    * interleave. The USB printer is rebuilt for every ticket, and when its status is negative
	    * the bytes go to the device Printer instead, which is closed afterwards.
	    */
	   void doPrintTicket(Chattext chatText,int m) {
		   _mutex.lock();
		   
		   int key = 0;
       	MixedArray val_ = (MixedArray) call_list_queue.get(chatText.Status);
       	
       	
        boolean insert_flag = false;
        
        if ( val_ == null )  {
        	val_ = new MixedArray();
        	val_.put("time_start", System.currentTimeMillis());
        	
        	call_list_queue.put(chatText.Status, val_);
        	insert_flag = true;

        	Log.d("onceServiceCore","playsound("+m+"): inserted: mode: "+chatText.Status+" size:"+call_list_queue.size());
        } else {
        	Log.d("onceServiceCore","playsound("+m+"): already inserted:  mode: "+chatText.Status+" size:"+call_list_queue.size());
        }
        
        /*
         *      evict the oldest entry once the queue grows past MAX_CALL_QUEUE
         */
        int removekey = 0;
        long max_time = 0 ;
        
        // When the queue exceeds MAX_CALL_QUEUE, the entry with the largest age is removed. An
        // entry whose key is 0 or below is never removed.
        if ( call_list_queue.size() > MAX_CALL_QUEUE ) {
         	Iterator mapIterator = call_list_queue.keySet().iterator();
         	while (mapIterator.hasNext()) {

         		 // Keys must be Integer, which holds because Mode and Status are ints autoboxed on
         		 // insert.
         		 key = (int) mapIterator.next();
         		 MixedArray val = (MixedArray) call_list_queue.get(key);
         		 long time_capture = val.getLong("time_start");
         		 long time_lapse = System.currentTimeMillis() - time_capture;

         		 Log.d("onceServiceCore","playsound("+m+"): key:"+key+" time_lapse:"+time_lapse);
         		 if ( time_lapse > max_time ) {
         			 max_time = time_lapse;
         			 removekey  = key;
         		 }
         		
         		
         	}
         	
         	if ( removekey > 0 ) {
         		call_list_queue.remove(removekey);
         		Log.d("onceServiceCore","playsound("+m+"): removekey:"+removekey+" max_time:"+max_time);
         	}
       }
        
        if ( insert_flag ) {
        	
        	Printer printer = null;

	       	try {
	       	    byte[] out_=chatText.ByteArray.toByteArray();

	       		_mutex.lock();

	       		// The printer is rebuilt under a nested lock, which the reentrant lock allows
	       		// while the outer lock is held.
	       		usbPrinter = new UsbPrinter(this);
	       		usbPrinter.initPrinter();
	       		_mutex.unlock();
	       		
	       		// writePort sends only chatText.Size bytes, while the fallback writes the whole
	       		// buffer.
	       		if (usbPrinter.getPrinterStatus() >=0) {
	       			_mutex.lock();
					try {
						usbPrinter.writePort(out_,chatText.Size);
					} finally {
						_mutex.unlock();
					}
	       		} else {
	       			printer = Printer.newInstance();
		       	    OutputStream output = printer.getOutputStream();
		       	    output.write(out_);
	       		}
	       		
	       	} catch (Throwable e) {

	       		e.printStackTrace();
	       		Log.e("print",String.valueOf(e.getMessage()));
	       	} finally {
	       		

	       		if ( printer != null ) printer.close();
	       		
	       	}
        }
       	
       	 _mutex.unlock();
   }

	/**
	 * Asks a ListenClientThread to stop. exit_thread is always raised, but the selector wake-up,
	 * the thread interrupt and the clearing of cThread happen only when the thread has a
	 * readSelector. Clearing cThread lets startThread run the object again.
	 */
	public static synchronized void stopThread(ListenClientThread cThread) {
		if (cThread != null) {
			if (cThread.cThread != null) {
				cThread.exit_thread = true;
				if (cThread.readSelector != null) {
					Thread dthread = cThread.cThread;
					cThread.readSelector.wakeup();
					cThread.cThread = null;
					dthread.interrupt();
				}
			}
		}
	}

	public void RegisterQueueTerminal() {
		ListenClientThread t1 = new ListenClientThread();
		t1.LocalCht.command_id = 450;
		if (SignageApplication.QOSUserID.length() > 0) {
			t1.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID + " " + SignageApplication.QOSUserID;
		} else {
			t1.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID;
		}

		t1.LocalCht.Fromid = SignageApplication.UserID;
		t1.LocalCht.To = "COUNTER";
		t1.LocalCht.Room = "COUNTER";

		t1.IPAddress = SignageApplication.serverIpAddress;
		t1.init = true;
		Thread timerThread2 = new Thread(t1);
		t1.ThreadID = timerThread2.getId();
		timerThread2.start();

	}

	/**
	 * Replaces the shared listen thread. The old one is stopped, and a new one is prepared to send
	 * the app version as command 101 and keep listening, then started by startThread.
	 * last_time_invoked is stamped first, so TimerTick waits its full interval before another
	 * attempt.
	 */
	public void ContinueLogin() {

		last_time_invoked = System.currentTimeMillis();
		stopThread(SignageApplication.ListenThread);
		SignageApplication.ListenThread = new ListenClientThread();
		SignageApplication.ListenThread.LocalCht.command_id = 101;
		SignageApplication.ListenThread.LocalCht.Mode = 0;
		SignageApplication.ListenThread.LocalCht.Text = "/version " + getAppVersionName();
		SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
		SignageApplication.ListenThread.listen_thread = true;
		SignageApplication.ListenThread.process_id = 146;
		SignageApplication.ListenThread.listen_block = SignageApplication.listen_block;

		SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
		startThread(SignageApplication.ListenThread);

	}

	/**
	 * Registers this display with the queue server on a one-shot thread after stopping the shared
	 * listen thread. The message carries the UDP port in Mode, the device id in To and the local
	 * wall-clock time in seconds in Room.
	 */
	public void RegisterDisplayTerminal() {
		if (registerTermCount < 2) {
			last_time_invoked = System.currentTimeMillis();
			if (SignageApplication.ListenThread != null) {
				stopThread(SignageApplication.ListenThread);
			}
			Log.d("onceServiceCore", "server_time: register display term...:"
					+ String.format("%d", Long.valueOf(System.currentTimeMillis())) + " deviceid:"
					+ SignageApplication.getDeviceId(this));
			ListenClientThread t1 = new ListenClientThread();
			t1.LocalCht.command_id = 450;
			t1.LocalCht.Mode = UDP_SERVER_PORT;
			t1.LocalCht.Text = "/!registerm " + SignageApplication.UserID;
			t1.LocalCht.Fromid = SignageApplication.UserID;
			t1.LocalCht.To = SignageApplication.getDeviceId(this);
			Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			// Room adds the zone offset to the epoch seconds. For example, 1,000,000,000,000 ms
			// with an offset of +28,800,000 ms gives 1,000,000,000 + 28,800 = 1,000,028,800.
			Date now = new Date();
			// local time in seconds
			t1.LocalCht.Room = String.format("%d",
					Long.valueOf(System.currentTimeMillis() / 1000L + tz.getOffset(now.getTime()) / 1000));
			t1.init = true;
			t1.IPAddress = SignageApplication.serverIpAddress;
			t1.process_id = 135;
			Thread timerThread2 = new Thread(t1);
			t1.ThreadID = timerThread2.getId();
			timerThread2.start();
		}
	}

	/**
	 * Starts a thread for the object only when it has none, so calling this twice on the same
	 * object starts one thread.
	 */
	public synchronized void startThread(ListenClientThread cThread) {
		if (cThread.cThread == null) {
			cThread.cThread = new Thread(cThread);
			cThread.ThreadID = cThread.cThread.getId();
			cThread.cThread.start();
		}
	}

	/**
	 * Handles a message from the listen socket by its text prefix, then forwards it to bound
	 * clients unless it was a /call. Every check confirms the text length before substring, so
	 * short texts skip a branch instead of throwing. setCounter(0) first resets the listen
	 * thread's idle count.
	 */
	@Override
	public void sendAMessage(Chattext cht, int msg) {
		setCounter(0);
		if (cht.Text.length() >= 12) {
			if (queue_display_mode || SignageApplication.get_enable_local_login()) {
				// /extrainfo is read only in queue mode or with local login. The text after the
				// command and one space is the payload, and Room selects its use:
				// refresh_pluggin_now names a plugin to sync, memo sets a user's availability, and
				// terminal_label sets a user's label.
				if (cht.Text.substring(0, 10).equals("/extrainfo")) {
					if (cht.Room.equals("refresh_pluggin_now")) {
						refresh_pluggin_now = true;
						refresh_keyid = cht.Text.substring(11);
						Log.d("onceServiceCore", "timer: refresh: refresh_pluggin_now:" + refresh_pluggin_now);
					}
					if (cht.Room.equals("memo")) {
						_mutex.lock();
						String temp_availability = cht.Text.substring(11);
						UserStatus sd = SignageApplication.get_user_status(cht.Fromid);
						mOpenHelper.save_meta_data(cht.Fromid, "availability", temp_availability);
						if (sd != null) {
							// last_time_changed moves only when availability really changes, so
							// repeated identical memos keep the original change time.
							if (!temp_availability.equals(sd.availability)) {
								sd.availability = temp_availability;
								sd.last_time_changed = System.currentTimeMillis();
							}
						} else {
							sd = new UserStatus();
							sd.user_id = cht.Fromid;
							sd.availability = temp_availability;
							sd.last_time_changed = System.currentTimeMillis();
							SignageApplication.set_user_status(sd);
						}
						Log.d("onceServiceCore", "local_msg: first: avail:" + temp_availability + " userid:" + cht.Fromid);
						UserStatus aa = SignageApplication.get_user_status(cht.Fromid);
						if (aa != null) {
							Log.d("onceServiceCore", "local_msg: first: avail2:" + aa.availability + " userid:"
									+ cht.Fromid);
						}
						_mutex.unlock();
					} else if (cht.Room.equals("terminal_label")) {
						_mutex.lock();
						String temp_label = cht.Text.substring(11);
						UserStatus sd = SignageApplication.get_user_status(cht.Fromid);
						mOpenHelper.save_meta_data(cht.Fromid, "terminal_label", temp_label);
						if (sd != null) {
							// A label for a user not yet cached is saved but not cached, unlike
							// availability.
							if (!temp_label.equals(sd.terminal_label)) {
								sd.terminal_label = temp_label;
							}
						}
						_mutex.unlock();
					}
				}
			}
		}

		if (cht.Text.length() >= 9) {
			if (cht.Size > 0) {
				// Tickets need a byte payload. Printing goes through doPrintTicket, which drops
				// duplicates by Status.
				if (cht.Text.substring(0, 9).equals("/QPTICKET")) {
					doPrintTicket(cht, 0);
				}
			}
		}

		if (cht.Text.length() >= 14) {
			if (cht.Size > 0) {
				// Raw print jobs are printed every time with no duplicate check: USB first, and
				// the device Printer when the USB status is negative.
				if (cht.Text.substring(0, 14).equals("/ANDROID_PRINT")) {
					Printer printer = null;
					try {
						byte[] byteArray = cht.ByteArray.toByteArray();
						_mutex.lock();
						try {
							usbPrinter = new UsbPrinter(this);
							usbPrinter.initPrinter();
						} finally {
							_mutex.unlock();
						}
						if (usbPrinter.getPrinterStatus() >= 0) {
							Log.d("onceServiceCore", "printer: usb");
							_mutex.lock();
							try {
								usbPrinter.writePort(byteArray, cht.Size);
							} finally {
								_mutex.unlock();
							}
						} else {
							Log.d("onceServiceCore", "printer: default");
							printer = Printer.newInstance();
							printer.getOutputStream().write(byteArray);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						Log.e("onceServiceCore", "print:" + e.getMessage());
					} finally {
						if (printer != null) {
							printer.close();
						}
					}
				}
			}
		}
		if (cht.Text.length() >= 12) {
			// Server time sync: Room carries the offset in whole seconds and To the department
			// name. Both are kept, and the offset is broadcast as update_type 124.
			if (cht.Text.substring(0, 12).equals("/server_time")) {
				plugginManager.offset_second = Integer.valueOf(cht.Room);
				Department = cht.To;
				mOpenHelper.save_meta_data("department", "name", Department);

				Intent intent = new Intent("SERVICE_UPDATE");
				intent.putExtra("update_type", 124);
				intent.putExtra("offset_second", cht.Room);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			}
		}
		if (cht.Text.length() >= 11) {
			// Device command: the payload is a JSON object whose id, json and meta_value go into
			// the intent that getService returns. That method returns null in this class, so
			// nothing is started from here.
			if (cht.Text.substring(0, 11).equals("/device_cmd")) {
				Log.d("onceServiceCore", "timer: refresh: sendAMessage:7: what:" + msg + " txt:" + cht.Text + " Size:"
						+ cht.Size + " From:" + cht.Fromid + " To:" + cht.To + " rm:" + cht.Room + " mode:" + cht.Mode
						+ " status:" + cht.Status);
				byte[] byteArray = cht.ByteArray.toByteArray();
				String jsonarray = new String(byteArray);
				Log.d("device_cmd", jsonarray);
				try {
					JSONObject jobject = new JSONObject(jsonarray);
					Intent intent = getService();
					if (intent != null) {
						intent.putExtra("id", jobject.optInt("id"));
						intent.putExtra("json", jobject.toString());
						intent.putExtra("meta_value", jobject.optString("meta_value"));
						startService(intent);
					}
					if (jobject.has("restart_device")) {
						Log.d("onceServiceCore", "device_cmd: restart_device:" + jobject.optString("restart_device"));
					}
				} catch (JSONException e) {
					Log.d("device_cmd", e.getMessage());
				}
			}
		}

		if (cht.Text.length() >= 10) {
			if (cht.Text.substring(0, 10).equals("/ward_info")) {
				if (plugginManager.qos_mode && plugginManager.ward_info) {
					refreshQOS do_refresh = new refreshQOS();
					do_refresh.execute();
				}
			}
		}
		if (cht.Text.length() >= 6) {
			// /qosid records the QOS user, display group and service id, and refreshes when QOS
			// mode is on. /display_group below moves the QOS user only when the group matches this
			// display's.
			if (cht.Text.substring(0, 6).equals("/qosid")) {
				plugginManager.qosid = cht.Fromid;
				plugginManager.DisplayGroup = cht.Room;
				plugginManager.QOSServiceID = cht.To;
				if (plugginManager.qos_mode) {
					refreshQOS do_refresh = new refreshQOS();
					do_refresh.execute();
				}
			}
		}

		if (cht.Text.length() >= 14) {
			if (cht.Text.substring(0, 14).equals("/display_group")) {
				if (plugginManager.DisplayGroup.equals(cht.Room)) {
					plugginManager.qosid = cht.Fromid;
					if (plugginManager.qos_mode) {
						refreshQOS do_refresh = new refreshQOS();
						do_refresh.execute();
					}
				}
			}
		}

		// Service buttons need both printer display and queue modes. Status bit 1 means the text
		// carries an alias and a number after the command, and bit 2 marks a barcode button.
		// Example: "/service_button A 12" with Status 1 gives Alias A and Alias_Num 12.
		if (cht.Text.length() >= 15 && printer_display_mode && queue_display_mode) {
			if (cht.Text.substring(0, 15).equals("/service_button")) {
				JSONArray jarray = new JSONArray();
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("Service", cht.Room);
					jObject.put("Title", cht.To);
					jObject.put("Mode", cht.Fromid);
					String token = "";
					String token1 = "";
					String alias = cht.Text;
					if ((cht.Status & 1) == 1) {
						// skip the command, then alias and alias number
						StringTokenizer st = new StringTokenizer(alias);
						if (st.hasMoreElements()) {
							st.nextElement();
							if (st.hasMoreElements()) {
								token1 = (String) st.nextElement();
								if (st.hasMoreElements()) {
									token = (String) st.nextElement();
								}
							}
						}

					}
					if ((cht.Status & 2) == 2) {
						Log.d("onceServiceCore", "barcode:" + cht.Status + " service:" + cht.Room);
						jObject.put("barcode", 1);
					}
					jObject.put("Alias", token1);
					jObject.put("Alias_Num", token);
					jarray.put(jObject);
					Log.d("Alias", jObject.toString());
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 125);
					intent.putExtra("jarray", jarray.toString());
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				} catch (JSONException e) {
				}
			}
		}

		boolean playsound = false;
		if (cht.Text.length() >= 5) {
			if (queue_display_mode) {
				// Calls need a payload and queue mode. The payload is a Pherialize-serialized call
				// entry and is parsed only when Mode is at least 1.
				if (cht.Text.substring(0, 5).equals("/call") && cht.Size > 0) {
					byte[] byteArray = cht.ByteArray.toByteArray();
					try {
						String jsonarray = new String(byteArray, "UTF-8");
						Log.d("onceServiceCore", "playsound(0):" + jsonarray);
						if (cht.Mode >= 1) {

							MixedArray queue_details = Pherialize.unserialize(jsonarray).toArray();
							if (queue_details != null) {
								_mutex.lock();
								queue_details.put("time_start", System.currentTimeMillis());
								boolean found = false;
								// Mode 1 is appended to call_list every time and never kept in
								// call_list_queue. Any other mode is appended only when
								// call_list_queue has no entry for it.
								if (call_list_queue.get(cht.Mode) == null) {
									found = true;
								}
								// mode 1 is always inserted, other modes only once
								if (cht.Mode == 1) {
									found = true;
								}
								if (found) {
									if (cht.Mode > 1) {
										call_list_queue.put(cht.Mode, queue_details);
									}
									call_list.add(queue_details);
									Log.d("onceServiceCore",
											"playsound(0): inserted: mode: " + cht.Mode
													+ " queue_num:" + queue_details.getArray(0).getString("queue_num")
													+ " size:" + call_list_queue.size());
								} else {
									Log.d("onceServiceCore",
											"playsound(0): already inserted:  mode: " + cht.Mode
													+ " queue_num:" + queue_details.getArray(0).getString("queue_num")
													+ " size:" + call_list_queue.size());
								}
								// drop the oldest entry of call_list_queue when it is full
								if (call_list_queue.size() > MAX_CALL_QUEUE) {
									Set keys = call_list_queue.keySet();
									Iterator itr = keys.iterator();
									long max_time = 0;
									int removekey = 0;
									while (itr.hasNext()) {
										int i = (int) itr.next();
										MixedArray queue_details_2 = (MixedArray) call_list_queue.get(i);
										long time_start = queue_details_2.getLong("time_start");
										long time_lapse = System.currentTimeMillis() - time_start;
										Log.d("onceServiceCore", "playsound(0): key:" + i + " time_lapse:"
												+ time_lapse);
										if (time_lapse > max_time) {
											max_time = time_lapse;
											removekey = i;
										}
									}
									if (removekey > 0) {
										call_list_queue.remove(removekey);
										Log.d("onceServiceCore", "playsound(0): removekey:" + removekey + " max_time:"
												+ max_time);
									}
								}
								_mutex.unlock();
							}
						}
						// Any /call with a payload counts as handled, even when its Mode is 0 and
						// nothing was queued, so it is not forwarded to clients.
						playsound = true;

					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}

		}
		// Each client gets its own Message and its own Chattext copy, including a copy of the
		// payload bytes.
		if (!playsound) {
			// We can walk the list (backwards!) of Messengers and calling them
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					Chattext icht = new Chattext("");
					icht.command_id = cht.command_id;
					icht.Fromid = cht.Fromid;
					icht.Mode = cht.Mode;
					icht.Room = cht.Room;
					icht.Size = cht.Size;
					icht.Status = cht.Status;
					icht.Text = cht.Text;
					icht.To = cht.To;
					if (icht.Size > 0) {
						byte[] bytesTosend = cht.ByteArray.toByteArray();
						try {
							icht.ByteArray.write(bytesTosend);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					Message message = new Message();
					message.what = msg;
					message.obj = icht;
					mClients.get(i).send(message);
				} catch (RemoteException e) {
					// The client is dead. Remove it from the list;
					// we are going through the list from back to front
					// so this is safe to do inside the loop.
					mClients.remove(i);
				}
			}
		}

	}

	/**
	 * Reverses a hex string two characters (one byte) at a time, turning big-endian digit order
	 * into little-endian; "0123abcd" becomes "cdab2301". The input must have an even length.
	 */
	public static String reverseHex(String hex) {
		String reverseHex = "";
		int end = hex.length();
		int start;
		while (end > 0) {
			start = end - 2;
			reverseHex += hex.substring(start, end);
			end = start;

		}
		return reverseHex;

	}

	/**
	 * Gives the raw IEEE 754 bits of d in hex without leading zeros: 1.0 gives "3ff0000000000000"
	 * and 0.0 gives "0".
	 */
	private String getDoubleAsHexString(double d) {
		long doubleBits = java.lang.Double.doubleToRawLongBits(d);
		return java.lang.Long.toHexString(doubleBits);
	}

	/**
	 * Like ContinueLogin, but sends command 102 with a fixed version string, listens without
	 * blocking and sets the application-wide reconnect flag.
	 */
	private void Reconnect() {
		last_time_invoked = System.currentTimeMillis();
		if (SignageApplication.ListenThread != null) {
			stopThread(SignageApplication.ListenThread);
		}
		SignageApplication.ListenThread = new ListenClientThread();
		SignageApplication.ListenThread.LocalCht.command_id = 102;
		SignageApplication.ListenThread.LocalCht.Text = "/version " + "1.0.0.0";
		SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
		SignageApplication.ListenThread.listen_thread = true;
		SignageApplication.reconnect = true;
		SignageApplication.ListenThread.listen_block = false;

		SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
		startThread(SignageApplication.ListenThread);

	}

	/**
	 * Sends an /alive probe on a one-shot thread when a listen thread exists. prevtime is split
	 * into its whole part (sent in To) and its fraction times 10^12 (sent in Room), and its bit
	 * pattern is sent as little-endian hex. Example: prevtime 0.0 gives hex "0", widened to
	 * sixteen zeros, with To and Room both "0". check_alive is set and iAlive cleared before the
	 * send.
	 */
	private void CheckAlive() {
		if (SignageApplication.ListenThread != null) {
			Calendar cal = Calendar.getInstance();
			cal.get(Calendar.YEAR);
			cal.get(Calendar.MONTH);
			cal.get(Calendar.DAY_OF_MONTH);
			double val = prevtime;
			long val1 = (long) val;
			long val2 = (long) ((val - val1) * 1000000000000.0);
			String hex = getDoubleAsHexString(val);
			// A 15-digit result gets a trailing 0, and an empty or "0" result becomes sixteen
			// zeros, so reverseHex always receives an even-length string.
			if (hex.length() == 15) {
				hex += "0";
			}
			if (hex.length() == 0) {
				hex = "0000000000000000";
			}
			if (hex.equals("0")) {
				hex = "0000000000000000";
			}
			String s3 = reverseHex(hex);
			Log.d("onceServiceCore", "check_alive: alive prevtime:" + prevtime + "val2:" + val2 + " hex:" + hex
					+ " s3:" + s3);
			ListenClientThread t1 = new ListenClientThread();
			t1.TAG = "check_alive";
			t1.LocalCht.command_id = 450;
			t1.LocalCht.Text = "/alive " + s3;
			t1.LocalCht.Fromid = SignageApplication.UserID;
			t1.LocalCht.To = Long.toString(val1);
			t1.LocalCht.Room = Long.toString(val2);
			t1.bcommand = true;
			t1.encode_fromid = true;
			SignageApplication.check_alive = true;
			SignageApplication.ListenThread.iAlive = 0;
			t1.IPAddress = SignageApplication.serverIpAddress;
			t1.process_id = 134;
			Thread timerThread2 = new Thread(t1);
			t1.ThreadID = timerThread2.getId();
			timerThread2.start();

		}
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits. It is
	 * left-padded with zeros because BigInteger drops leading zeros, and it returns null only when
	 * MD5 is unavailable.
	 */
	public static String getMd5Hash(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			byte[] messageDigest = digest.digest(s.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);
			while (md5.length() < 32)
				md5 = "0" + md5;
			return md5;
		} catch (NoSuchAlgorithmException e) {
			Log.e("error", "MD5:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Starts a fresh login on a one-shot thread: command 5 with the MD5 of the stored password.
	 * last_time_invoked is stamped, so the keep-alive logic waits before trying again.
	 */
	public void Login() {
		last_time_invoked = System.currentTimeMillis();
		ListenClientThread t1 = new ListenClientThread();
		t1.LocalCht.command_id = 5;
		t1.LocalCht.Text = getMd5Hash(SignageApplication.Password);
		t1.LocalCht.Fromid = SignageApplication.UserID;
		t1.bcommand = true;
		t1.IPAddress = SignageApplication.serverIpAddress;
		t1.process_id = 124;
		Thread timerThread2 = new Thread(t1);
		t1.ThreadID = timerThread2.getId();
		timerThread2.start();
	}

	/**
	 * Looks among bonded Bluetooth devices for one named Printer001 and stores it in mmDevice, or
	 * null when none matches. A disabled adapter returns early, and any exception is only logged.
	 */
	void findBT() {
		try {
			Log.d("onceServiceCore", "Bluetooth: findBT");
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.d("onceServiceCore", "Bluetooth: No adapter available");
			}

			if (!mBluetoothAdapter.isEnabled()) {
				Log.d("onceServiceCore", "Bluetooth: not enabled.");
				return;
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			mmDevice = null;
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					if (device.getName().equals("Printer001")) {
						mmDevice = device;
						break;
					}
				}
			}
			if (mmDevice != null) {
				Log.d("onceServiceCore", "Bluetooth: device found.");
			} else {
				Log.d("onceServiceCore", "Bluetooth: device not found.");
			}
		} catch (Exception e) {
			Log.d("onceServiceCore", "Bluetooth: error." + e.getMessage());

		}
	}

    /**
     * Turns a start intent into settings writes, downloads, queue requests or broadcasts, chosen
     * by the id extra. meta_key comes from the extra or, when that is null, from the json payload,
     * and nothing but logging runs without a json extra. START_STICKY asks Android to recreate the
     * service after it is killed.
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
                if (null == meta_key) {
                    if(jsonMessage.has("meta_key"))
                        meta_key = jsonMessage.optString("meta_key");
                }
                String message = "";
                if (jsonMessage.has("message")) {
                    message = jsonMessage.optString("message");
                }
                Log.i("signagelib", jsonMessage.toString());

                // id 101 starts the DownloadQuran service with details from the serialized
                // meta_value. With an id in that value, the download is not tied to a venue.
                // Android O and later need startForegroundService here.
                if (id == 101) {

                    Intent my_intent = new Intent(this, DownloadQuran.class);
                    my_intent.putExtra("download_type", 1);
                    my_intent.putExtra("userid", userid);
                    my_intent.putExtra("id", 0);

                    Log.i("meta_value", jsonMessage.optString("meta_value"));
                    MixedArray ret = Pherialize.unserialize(jsonMessage.optString("meta_value")).toArray();
                    if(ret.containsKey("language")){
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("language", ret.getString("language"));
                        editor.commit();
                    }
                    if(ret.containsKey("id")) {
                        my_intent.putExtra("id", ret.getInt("id"));
                        my_intent.putExtra("venueid", "");
                    } else {
                        my_intent.putExtra("venueid", venueid);
                    }
                    my_intent.putExtra("filename", ret.getString("filename"));
                    my_intent.putExtra("meta_value", meta_value);
                    my_intent.putExtra("url_link", ret.getString("url"));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(my_intent);
                    } else {
                        startService(my_intent);
                    }
                } else if (id == 102) {
                    // id 102 queues a background-theme file when enable is "1". For id_cmd 103,
                    // 104 and 121 it then stores the raw meta_value as the clock, count_down or
                    // solat_time theme and broadcasts result 1000.
                    MixedArray ret = Pherialize.unserialize(jsonMessage.optString("meta_value")).toArray();

                    int id_cmd = ret.getInt("id_cmd");

                    String attach_id = ret.getString("attach_id");
                    boolean enable = ret.getString("enable").equals("1");
                    String filename = ret.getString("fileloc");
                    String url_link = ret.getString("link");
                    if(enable) {
                        String filesize = "0";
                        String filetime = "0";
                        if(ret.containsKey("filesize")) {
                            filesize = ret.getString("filesize");
                            filetime = ret.getString("filetime");
                        }
                        Log.d("onceServiceCore", "backgnd_params: sync_data: solat_param: image file:" + filename + " meta_key:" + jsonMessage.optString("meta_key") + " filesize:" + filesize + " filetime:" + filetime + " id_cmd:" + id_cmd);

                        plugginManager.fileAsync.do_svr_action("onceServiceCore", attach_id, url_link, filename, jsonMessage.optString("meta_key"), "2017-01-01", false, id_cmd, Long.parseLong(filesize), Long.parseLong(filetime) * 1000L, "backgnd_theme");
                    }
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
                    // ids 3000 and 3001 store the switch and broadcast enable as true only for
                    // "1".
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
                        // id 9001 rewinds the event sync date, either 45 days back from now or to
                        // a fixed early value, and forces a resync on the next tick so syncing
                        // restarts from that date.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -45);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String reset_date = sdf.format(cal.getTime());
                        Log.d("onceServiceCore", "sync_event: today-date: reset:" + reset_date + " :reset_sync_date");
                        mOpenHelper.save_meta_data("sync_date", venueid, reset_date);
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
                    // id 6000 requests a ticket, over HTTP when print_ticket_http is set and
                    // otherwise as a /queuemgnt query. A prevnum in the payload becomes the chat
                    // mode with status 109. Otherwise mode 57 and status 105 are used, with the
                    // phone number appended when given.
                    String phone = jsonMessage.optString("phone");
                    if (print_ticket_http) {
                        ChkServer pickserver = new ChkServer(OnceServiceCore.this, "https://www.signage.example/", "apps");
                        pickserver.thread_safe = true;
                        pickserver.TAG = "sync_data";
                        pickserver.gen_new_qticket(jsonMessage.optString("meta_value"), phone);
                    } else {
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
                    // id 6001 sends a rating, with rate1 to rate5 mapped to 5 down to 1. So rate2
                    // with total_rate 10 gives the text "/queuemgnt *4.0/10.0 " followed by the
                    // queue number. active_real_queue_num is used instead when present.
                    double val = 0;
                    //use active_real_queue_num if any
                    String active_queue_num = jsonMessage.optString("active_queue_num");
                    String real_active_queue_num = jsonMessage.optString("active_real_queue_num");
                    if(real_active_queue_num.length() != 0)
                        active_queue_num = real_active_queue_num;

                    double total_rate = jsonMessage.optDouble("total_rate");
                    // rate1 is the best score (5), rate5 the lowest (1)
                    String rate = jsonMessage.optString("meta_value");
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
                    // A leading slash is removed for the in-memory address, but the raw value is
                    // what gets saved.
                    if(meta_value.charAt(0) == '/')
                        SignageApplication.serverIpAddress = meta_value.substring(1);
                    else
                        SignageApplication.serverIpAddress = meta_value;
                    mOpenHelper.save_meta_data("client", "ipaddress", meta_value);
                    // The new value is also written into the cached venue profile under meta_key,
                    // so a later start applies it. This write is skipped when no profile is
                    // cached.
                    String json_text = mOpenHelper.get_meta_data("venue", "profile");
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
                    // These ids are broadcast with key, value and message. Then 3085 runs the
                    // hijri refresh or applies option_setting, and 3031 and 3042 set
                    // disable_content or doctor_listing in memory only. 3070 stores potrait_mode
                    // as a boolean, and the rest write meta_key into the cached profile.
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
                    Log.e("json", e.getMessage());
            }
        }
        Log.i("onceServiceCore", "here...id:" + id);
        return Service.START_STICKY;
    }

    /**
     * Sends /register_command with the string's bytes as qnumber to port 4086 from a one-shot
     * thread.
     */
    private void registerSMSCommand(String s) {
        ListenClientThread dechttdrun = new ListenClientThread();
        dechttdrun.LocalCht.command_id = 450;
        dechttdrun.LocalCht.Text = "/register_command";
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

    /**
     * Sends /verifiedphone with the code to port 4086. Unlike the other senders, the sender id is
     * the given strFrom rather than this display's id.
     */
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


    /**
     * Sends /registerappt with the string's bytes as qnumber to port 4086 from a one-shot thread.
     */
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

    /**
     * Sends one chat command on its own thread with the given text, addressing, mode and status,
     * and query_id becomes the process id. No TcpPort is set, so the ListenClientThread default
     * port is used.
     */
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
        dechttdrun.process_id = query_id;

        Thread username = new Thread(dechttdrun);
        dechttdrun.ThreadID = username.getId();
        username.start();
    }

    /**
     * Sends /verifyphone with To and Room to port 4086 from a one-shot thread.
     */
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
     * A counter of 0 resets the listen thread's iCount; other values are added to it. Does nothing
     * without a listen thread.
     */
    public synchronized void setCounter(int counter) {
        if (SignageApplication.ListenThread!= null) {
            if ( counter == 0 )
                SignageApplication.ListenThread.iCount = counter;
            else
                SignageApplication.ListenThread.iCount = SignageApplication.ListenThread.iCount + counter;
        }
    }


    /**
     * Supplies the intent used to forward /device_cmd payloads; returning null means they are not
     * forwarded.
     */
    public Intent getService() {
      return null;
    }

    /**
     * Like in_uploads but for ready-made File objects, and here the folder itself also counts as
     * inside.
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
     * Shuts down networking. It broadcasts update_type 1080 when a restart is pending, marks the
     * session disconnected, stops the listen thread and closes its socket. It then closes the UDP
     * socket, which makes the receiver's blocked receive throw so its thread ends.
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

    /**
     * Fetches the next hadith text in the background, publishes it as update_type 3010 and then
     * always starts a hijri refresh. The refresh timestamp is taken in the constructor, so the
     * two-hour throttle counts from the request, not from its completion.
     */
    class refreshHadith extends AsyncTask<Context, ProgressBar, JSONArray>
    {
        Boolean cancelTask = true;
        protected String download_svr = null;
        protected boolean prefEnglish = true;
        protected boolean forced_quran = false;
        protected int lang_use = 58;
        protected String countrycode = "MY";

        refreshHadith() {
            {
                download_svr = mOpenHelper.get_download_svr();
                // The server read from the database is replaced by the fixed server straight away.
                download_svr = "https://www.signage-content.example/";
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // prefEnglish is false here, so requests ask for lang=bm.
                prefEnglish = false;

                countrycode= mSharedPreferences.getString("countrycode","MY");
                String ss = mOpenHelper.get_meta_data("quranic", "lang_use");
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
                // Example: with 3 stored rows and hadith_index 3, no row matches, nothing is
                // returned, and the index resets to 0. The next offline refresh then returns the
                // first row.
                SQLiteDatabase db = mOpenHelper.getReadableDB();
                String sql_txt = "Select id,meta_value,meta_key from meta_data where meta_id='mutiara_hadith'";
                Cursor cursor = db.rawQuery(sql_txt, null);
                boolean bfound = false;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int cc = 0;
                        do {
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

        /**
         * The first entry's mutiara text is saved as the current hadith and, when it has an id,
         * also kept in the stored list. The current hadith is Base64-decoded as UTF-8 before the
         * broadcast. A JSON error skips the hijri refresh as well.
         */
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
                new refreshHijriCalendar().execute();
            } catch (JSONException e) {
            }
        }

        protected void stopIt()
        {
            cancelTask = false;
        }

    }


    /**
     * Works out the current hijri year and month with DSolatCalc, using fixed coordinates and GMT
     * 8. It asks the server for that month's data for the country code and saves each entry's
     * offset_symbol under hijri/<year>_<month>_maxday. It broadcasts update_type 200 whenever a
     * response arrived.
     */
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

            Calendar cc = Calendar.getInstance();

            int tahun = cc.get(Calendar.YEAR);
            int bulan = cc.get(Calendar.MONTH)+1;
            int hari = cc.get(Calendar.DAY_OF_MONTH);
            solatCalc.CalcSolatTime(true,mOpenHelper.mContext,tahun,bulan,hari,"hijri.calc", true);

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
                            mOpenHelper.save_meta_data("hijri", year+"_"+month+"_maxday", h_date);
                        }
                    }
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




    /**
     * Loads either bed information for this display (ward_info on) or the current QOS user's
     * profile from the local server, and prepares their images. Bed images missing from uploads
     * are queued, and the full list is broadcast as update_type 321. The QOS profile is saved
     * under qos_<userid>, and its image is handed to the plugin manager when present or queued
     * otherwise.
     */
    class refreshQOS extends AsyncTask<Context, ProgressBar, JSONArray>
    {
        Boolean cancelTask = true;

        @Override
        protected JSONArray doInBackground(Context... params) {
            String lin;
            if (plugginManager.ward_info ) {
                lin = "http://" + SignageApplication.serverIpAddress + "/actif/actif_functions.php?id=2601&displayid=" + SignageApplication.UserID;
                Log.d("onceServiceCore", "bed_info:" + lin);
            } else {
                // Without ward information, request 2600 names the QOS user and this display.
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
                                long fsize = item.getLong("fsize");
                                String meta_key = "bed_info_" + item.optString("doc_code");
                                String fileloc = item.optString("fileloc");
                                File mData;
                                mData = SignageApplication.get_external_path();
                                File uploads = new File(mData, "uploads" + fileloc);
                                // Paths that resolve outside uploads are skipped before any file
                                // check or download.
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
                            // In QOS mode only the first returned item is used.
                            if (item.has("userid")) {
                                String qos_mode = "qos_" + item.optString("userid");
                                mOpenHelper.save_meta_data("qos_mode", qos_mode, item.toString());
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

    /**
     * Runnable for one background read of events and plugin data. Mode 0 runs query_image, 2 runs
     * query_specialist, and any other value runs query_video. run clears querying_image at the
     * end, which lets the next query start.
     */
    public class QueryEventDB implements Runnable {
        private int mode;

        public QueryEventDB(int mode){
            this.mode = mode;

        }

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

        /**
         * Collects scroll_text from active text events inside their display window and broadcasts
         * the list as update_type 331, even when it is empty.
         */
        void query_text() {

            SQLiteDatabase db = mOpenHelper.getReadableDB();
            JSONArray js = new JSONArray();

            // The window is in minutes since the epoch: start_second is start_date minus
            // start_active_day days, end_second is end_date, and sekarang is now. Permanent events
            // always match; others match when start_second < sekarang ≤ end_second. Example:
            // start_active_day 1 shows an event from 1440 minutes before its start_date.
            String sql_txt = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as " +
                    "start_second,(strftime('%s',end_date)/60 + " + "0*24*60" + ") as end_second,"+
                    "strftime('%s','now')/60 as sekarang " +
                    "from events where venueid=? and (" + "file_type='text') and " + "event_status='ACTIVE' " +
                    "and ((category='permanent' ) or (( sekarang > (start_second))" +
                    " and ( end_second >= sekarang )))";

            Cursor cursor = db.rawQuery(sql_txt, new String[] { String.valueOf(venueid) });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex("details");
                        if (columnIndex >= 0) {
                            String detail = cursor.getString(columnIndex);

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
            Intent intent = new Intent("SERVICE_UPDATE");
            intent.putExtra("update_type", 331);
            intent.putExtra("jarray", js.toString());
            LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
            Log.d("onceServiceCore", "scroll_text: gen_scroll: 0.15 length:"+js.length());
         }

        /**
         * Passes the department saved by /server_time and the same_department option to the plugin
         * manager before querying plugins for the venue.
         */
        void query_pluggin() {
            Department = mOpenHelper.get_meta_data("department", "name");
            plugginManager.same_department = same_department;
            plugginManager.Department = Department;
            plugginManager.query_pluggin(venueid);

        }
        /**
         * Within 120,000 ms of the last full query, it only rebroadcasts the current plugin index
         * as update_type 27 and lists plugins. Otherwise it stamps the time first and runs
         * query_pluggin.
         */
        void query_specialist() {
            long now=System.currentTimeMillis();
            if( (now - last_query_specialist)<(120*1000)) {
                Intent pluggin_intent = new Intent("SERVICE_UPDATE");
                pluggin_intent.putExtra("update_type", 27);
                pluggin_intent.putExtra("pluggin_index", PlugginManager.pluggin_index);
                LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(pluggin_intent);
                plugginManager.listAllpluggin();
                return;
            }
            last_query_specialist = System.currentTimeMillis();
            query_pluggin();
            now=System.currentTimeMillis();
            last_query_pluggin = now;
        }

        /**
         * Lists playable videos inside their display window and publishes them. Existing files of
         * active, non-skipped events go to backgnd_array or jarray. Missing files are queued when
         * content is enabled and the event is active and displayed. Background items go out as
         * update_type 33. Foreground items go out as update_type 3, unless content is disabled or
         * the alternation counter is non-zero; then update_type 333 goes out, unless there are
         * only background items. With no foreground videos it falls back to query_image, and
         * query_text always runs.
         */
        void query_video() {
            File external_path = BravivexApplication.get_external_path();

            final SQLiteDatabase db = mOpenHelper.getReadableDB();
            String query = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid='"+venueid+"' and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";
            // The offset version adds the server's offset_second to now, so content windows follow
            // server time rather than device time.
            if(plugginManager.offset_enabled)
              query = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,("+plugginManager.offset_second+" + strftime('%s','now'))/60 as sekarang from events where venueid='"+venueid+"' and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";

            Log.d("onceServiceCore","query_video:"+query);
            JSONArray jarray = new JSONArray();
            JSONArray backgnd_array = new JSONArray();
            Cursor c = db.rawQuery(query, null);
            int video_fetched = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {

                        File path;
                        int columnIndex = c.getColumnIndex("id");
                        int id =0;
                        if (columnIndex >= 0) {
                            id = c.getInt(columnIndex);
                        }
                        String status="";
                        columnIndex = c.getColumnIndex("event_status");
                        if (columnIndex >= 0) {
                            status=c.getString(columnIndex);
                        }

                        String eventid="";
                        columnIndex = c.getColumnIndex("eventid");
                        if (columnIndex >= 0) {
                            eventid = c.getString(columnIndex);
                        }
                        columnIndex = c.getColumnIndex("sync_date");
                        if (columnIndex >= 0) {
                            c.getString(columnIndex);
                        }

                        String file_type="";
                        columnIndex = c.getColumnIndex("file_type");
                        if (columnIndex >= 0)
                            file_type = c.getString(columnIndex);

                        String event_name="";
                        columnIndex = c.getColumnIndex("event_name");
                        if (columnIndex >= 0)
                            event_name = c.getString(columnIndex);

                        String start_date="";
                        columnIndex = c.getColumnIndex("start_date");
                        if (columnIndex >= 0)
                            start_date = c.getString(columnIndex);

                        String end_date="";
                        columnIndex = c.getColumnIndex("end_date");
                        if (columnIndex >= 0)
                            end_date = c.getString(columnIndex);

                        columnIndex = c.getColumnIndex("end_active_day");
                        int end_active_day=0;
                        if (columnIndex >= 0)
                            end_active_day = c.getInt(columnIndex);

                        columnIndex = c.getColumnIndex("start_active_day");
                        int start_active_day=0;
                        if (columnIndex >= 0)
                            start_active_day = c.getInt(columnIndex);

                        String fileloc="";
                        columnIndex = c.getColumnIndex("fileloc");
                        if (columnIndex >= 0)
                            fileloc = c.getString(columnIndex);

                        String category="";
                        columnIndex = c.getColumnIndex("category");
                        if (columnIndex >= 0)
                            category = c.getString(columnIndex);
                        Log.d("onceServiceCore", "query_video: id:"+id+" event_name:" + event_name);
                        String storyid = "";
                        String filesize="0";
                        String server_file="";
                        String filetime="0";
                        String exclude ="0";
                        boolean  skip = false;
                        int duration=8;
                        long total_size=0;
                        float volume=0;
                        // Defaults for each row: 8 s duration, a 1920 by 1080 design size,
                        // displayed, foreground, and volume 0.
                        boolean signage_display=true,backgnd=false,inner_banner_pause=false;
                        float json_width=1920,json_height=1080;
                        JSONObject design=null;

                        columnIndex = c.getColumnIndex("details");
                        if (columnIndex >= 0) {
                            String details = c.getString(columnIndex);
                            if(details!=null)if(details.length()>0){
                                try {
                                    JSONObject a_details = new JSONObject(details);
                                    if (a_details.has("size")) {
                                        total_size = a_details.optLong("size");
                                    }
                                    if (a_details.has("filetime"))
                                        filetime = a_details.optString("filetime");
                                    if(a_details.has("backgnd")){
                                        // backgnd 1 sends the video to the background list.
                                        backgnd = a_details.optInt("backgnd")==1;
                                    }
                                    if(a_details.has("float_enabled")){
                                        // float_enabled with any value other than "1" sets
                                        // inner_banner_pause.
                                        String enabled = a_details.optString("float_enabled");
                                        if(!enabled.equals("1"))
                                            inner_banner_pause=true;
                                    }
                                    Log.d("onceServiceCore","query_video: id:"+id+" details:"+a_details.toString());
                                    // volume takes the audiomuted value as given.
                                    if (a_details.has("audiomuted")) {
                                        volume = (float) a_details.optDouble("audiomuted");
                                        Log.d("onceServiceCore","query_video: volume:"+volume);
                                    }

                                    if (a_details.has("file"))
                                        server_file = a_details.optString("file");

                                    if (!a_details.has("event_location")) {
                                        Log.d("onceServiceCore","query_video: event_location: not found"+true);
                                    }else {
                                        Log.d("onceServiceCore","query_video: "+a_details.opt("event_location").toString());
                                        MixedArray detail_array = Pherialize.unserialize(a_details.optString("event_location")).toArray();
                                        if (detail_array != null) {
                                            // Content without a storyid key is never skipped here.
                                            if (detail_array.containsKey("storyid")) {
                                                storyid = detail_array.getString("storyid");
                                                if(storyid.length()==0)
                                                    storyid="main";
                                                // content of another story is skipped, content of this device's story honours its exclude flag
                                                if (device_storyid.equals(storyid)) {
                                                    if (detail_array.containsKey("exclude_" + storyid)) {
                                                        exclude = detail_array.getString("exclude_" + storyid);
                                                        skip = exclude.equals("1");
                                                    } else
                                                        exclude = "0";
                                                } else
                                                    skip = true;
                                            }
                                            if (detail_array.containsKey("filesize")) {
                                                filesize = detail_array.getString("filesize");
                                                filetime = detail_array.getString("filetime");
                                                if (detail_array.containsKey("width")) {
                                                    json_width = detail_array.getFloat("width");
                                                    json_height = detail_array.getFloat("height");
                                                }
                                                Log.d("onceServiceCore","query_video: filesize:"+filesize + " filetime:"+filetime+" width:"+json_width+" height:"+json_height);
                                            }

                                            if (detail_array.containsKey("event_duration")) {
                                                // event_duration replaces the default 8 s.
                                                duration = detail_array.getInt("event_duration");
                                                Log.d("onceServiceCore","query_video: event_duration:"+duration);
                                            }

                                            signage_display = true;
                                            if (detail_array.containsKey("signage_display")) {
                                                signage_display = detail_array.getInt("signage_display") == 1;
                                                Log.d("onceServiceCore","query_video: signage_display:"+detail_array.getInt("signage_display"));
                                            }
                                            Log.d("onceServiceCore","query_video: signage_display:"+signage_display);

                                        }else{
                                            Log.d("onceServiceCore","query_video: detail_array: null"+true);
                                        }
                                    }

                                    if (a_details.has("design") &&  skip==false && !a_details.optString("design").equals("[]")) {
                                        design = a_details.getJSONObject("design");
                                        design.optString("fileloc");
                                        if(design.has("fileloc")) {
                                            design.optString("filesize");
                                            design.optString("filetime");
                                        }
                                        design.optString("file");

                                        Log.d("onceServiceCore","query_video: design: storyid:"+storyid+" :"+design.toString());
                                    }

                                } catch (JSONException e) {
                                    Log.d("onceServiceCore", "query_video: json:"+e.getMessage()+" details:"+details);
                                }
                            }
                        }
                        try {

                            Log.d("onceServiceCore", "query_video: event_status:"+status+" disable_video_content:"+disable_video_content+" signage_display: volume:"+volume+" backgnd:"+backgnd+
                                    " 0. id:" + id + " eventid:" + eventid+
                                    " category:" + category + " event_name:" + event_name + " start_date:" + start_date+
                                    " end_date:" + end_date+" start_active_day:" + start_active_day + " end_active_day:" + end_active_day +" fileloc:" + fileloc+" storyid:"+storyid+" exclude:"+exclude + " skip:" +skip);

                            String local_path = "uploads" + fileloc;
                            path = new File(external_path,local_path );
                            // Existing files of active events are listed even when signage_display
                            // is 0. The row then ends with continue, so only missing files reach
                            // the download logic below.
                            if(path.exists() && path.isFile() && !skip) {
                                Log.d("onceServiceCore", "query_video: exist:" + path.getAbsolutePath());
                                if(status.equals("ACTIVE") || status.equals("active")) {

                                    // Background items carry their id and go to backgnd_array;
                                    // foreground items go to jarray.
                                    if(backgnd){
                                        JSONObject detail = new JSONObject();
                                        detail.put("file", "uploads" + fileloc);
                                        detail.put("fileloc",fileloc);

                                        if (design != null)
                                            detail.put("design", design);
                                        detail.put("duration",duration);
                                        detail.put("volume",volume);
                                        detail.put("id",id);
                                        detail.put("width",json_width);
                                        detail.put("height",json_height);
                                        detail.put("file_type",file_type);
                                        detail.put("inner_banner_pause",inner_banner_pause);

                                        backgnd_array.put(detail);
                                    }
                                    if(!backgnd) {

                                        JSONObject detail = new JSONObject();
                                        detail.put("file", "uploads" + fileloc);
                                        detail.put("fileloc",fileloc);

                                        if (design != null)
                                            detail.put("design", design);
                                        detail.put("duration",duration);
                                        detail.put("volume",volume);
                                        detail.put("width",json_width);
                                        detail.put("height",json_height);
                                        detail.put("file_type",file_type);
                                        detail.put("inner_banner_pause",inner_banner_pause);

                                        Log.d("onceServiceCore", "query_video: notbackgnd: " + detail.toString());
                                        jarray.put(detail);
                                    }
                                } else
                                    fileloc.equals("/shapes/while_backgnd.png");

                                Log.d("onceServiceCore","query_video: 1. id:" + id +" eventid:"+eventid+ " category:"+category+
                                        " event_name:"+event_name+" start_date:"+start_date+" end_date:"+ end_date+
                                        " start_active_day:"+ start_active_day+" end_active_day:"+ end_active_day+" fileloc:"+ fileloc);

                                continue;
                            }
                            // Missing files are fetched only while content is enabled and the
                            // event is active and displayed. Local videos come from the local
                            // server address, others from their server link when one is known.
                            if(disable_content || disable_video_content)continue;
                            if (!status.equals("ACTIVE") && !status.equals("active")) continue;

                            Log.d("onceServiceCore", "query_video: 1. id:" + id +" eventid:"+eventid+ " category:"+category+
                                    " event_name:"+event_name+" start_date:"+start_date+" end_date:"+ end_date+
                                    " start_active_day:"+ start_active_day+" end_active_day:"+ end_active_day+" fileloc:"+ fileloc);

                            if(!path.exists() && !skip) {
                                if(signage_display){

                                    Log.d("onceServiceCore", "timer: query_video: file not found:" + path.getAbsolutePath() + " file_type:" + file_type + " fileloc:" + fileloc);
                                    if(file_type.equals("local_video")){
                                        String local_url="http://"+ SignageApplication.serverIpAddress + fileloc;
                                        Log.d("onceServiceCore","query_video:local_path:"+local_url);
                                        FileAsync fileAsync = plugginManager.fileAsync;
                                        Log.d("onceServiceCore","query_video: fileAsync.loading:"+FileAsync.bloading+" local_path:"+local_url+" total_size:"+total_size+" filetime:"+filetime);
                                        plugginManager.fileAsync.do_svr_action("onceServiceCore: query_video:", eventid, SignageApplication.serverIpAddress, fileloc, venueid+"_venue", "", true,500,total_size,Long.parseLong(filetime)*1000);
                                        continue;
                                    }

                                    if(server_file.length()>0) {
                                        plugginManager.fileAsync.do_svr_action("onceServiceCore: query_video:", eventid, server_file,fileloc, venueid+"_venue", "",false,0,Long.parseLong(filesize),Long.parseLong(filetime)*1000);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("onceServiceCore", "query_video: "+e.getMessage());
                        }


                    } while (c.moveToNext());

                }
                c.close();

                if(backgnd_array.length()>0){
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 33);
                    intent.putExtra("jarray", backgnd_array.toString());
                    LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                }
                video_fetched = jarray.length();
                Log.d("onceServiceCore","query_video: total_backgnd:"+backgnd_array.length()+" total_video:"+jarray.length()+" alternate_video:"+alternate_video+" disable_content:"+disable_content+" disable_video_content:"+disable_video_content);

                // Alternation: with banner_image_alternate on, each send raises alternate_video,
                // and later queries keep raising it until it exceeds alernate_image_max and resets
                // to 0. With max 4 the counter goes 0, 1, 2, 3, 4, 5→0, so the list is sent on one
                // query in five. A max of 0 resets the counter right after a send.
                if ( jarray.length() > 0 && disable_content==false && disable_video_content == false && alternate_video == 0) {
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 3);

                    intent.putExtra("jarray", jarray.toString());
                    LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                    Log.d("onceServiceCore","query_video: service_update:3 total_video:"+video_fetched);
                    if (banner_image_alternate) {
                        alternate_video++;
                    }
                    if(alernate_image_max==0)
                        alternate_video =0;

                }else{
                    // update_type 333 is skipped only when the query found background videos and
                    // no foreground ones.
                    boolean track_could_be_played=false;
                    if(backgnd_array.length()>0 && jarray.length()==0)
                        track_could_be_played=false;
                    else
                        track_could_be_played=true;

                    if(track_could_be_played) {
                        Intent intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 333);
                        LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                    }

                    if(alternate_video>0) {
                        if (banner_image_alternate) {
                            alternate_video++;
                        }
                        if(alternate_video > alernate_image_max)
                            alternate_video=0;
                    }

                }
            }

            Log.d("onceServiceCore","query_video: SERVICE_UPDATE: alternate_video:"+ alternate_video +"/"+ alernate_image_max);

            if(video_fetched==0){
                Log.d("onceServiceCore","query_video: query_image: 3. once_start query image...");
                query_image();
            }
            query_text();

        }

		/**
		 * Lists images inside their display window and publishes them. Local images are only
		 * fetched when missing. Other images have event_location applied for duration, story,
		 * exclusivity, display and overlay, and their design file queued. Existing, displayed,
		 * non-skipped images are sorted by aspect ratio into jarray or the square list, both also
		 * collected in all_banner. They are broadcast as update types 2, 7, 5 or 8 depending on
		 * the options and the alternation counter, and the method always ends with
		 * query_specialist.
		 */
		void query_image() {
			SQLiteDatabase db=mOpenHelper.getReadableDB();
			
			String now = "strftime('%s','now')";
			if (plugginManager.offset_enabled) {
				now = "(" + plugginManager.offset_second + " + strftime('%s','now'))" ;
			}
			
			// venueid is passed as a bound argument
			String sSql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,"+now+"/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";
			if (plugginManager.offset_enabled) {
				sSql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,"+now+"/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";
			}
	
			Log.d("onceServiceCore", "query_image: "+ sSql);
			Cursor result=db.rawQuery(sSql,new String[]{String.valueOf(venueid)});
			if (result!=null)
	        {
		        // With no matching rows nothing is broadcast, so the player keeps its last banner
		        // lists.
		        if (result.moveToFirst()) {
		        	File pathx = BravivexApplication.get_external_path();
		        	String category="";
		        	String eventid="";
		        	String fileloc="";
		        	int id =0;
		        	int idx;
		        	
		        	JSONArray jarray,square_array,all_banner;
		        	JSONObject json, design_json;
		        	jarray = new JSONArray();
		        	square_array = new JSONArray();
		        	all_banner = new JSONArray();
		        	
		        	String details, event_name, file_type,start_date,end_date, event_status;
		        	int end_active_day, start_active_day;
		        	do {
		        		id = 0;
		        		idx = result.getColumnIndex("id");
		        		if (idx >= 0) id = result.getInt(idx);

		        		event_status = "";
		        		idx = result.getColumnIndex("event_status");
		        		if (idx >= 0) event_status = result.getString(idx);
		        		
		        		eventid = "";
		        		idx = result.getColumnIndex("eventid");
		        		if (idx >= 0) eventid = result.getString(idx);
		        		
		        		event_name = "";
		        		idx = result.getColumnIndex("event_name");
		        		if (idx >= 0) event_name = result.getString(idx);
		        		
		        		file_type = "";
		        		idx = result.getColumnIndex("file_type");
		        		if (idx >= 0) file_type = result.getString(idx);
		        		
		        		start_date = "";
		        		idx = result.getColumnIndex("start_date");
		        		if (idx >= 0) start_date = result.getString(idx);
		        		
		        		end_date = "";
		        		idx = result.getColumnIndex("end_date");
		        		if (idx >= 0) end_date = result.getString(idx);
		        		
		        		end_active_day = 0;
		        		idx = result.getColumnIndex("end_active_day");
		        		if (idx >= 0) end_active_day = result.getInt(idx);
		        		
		        		start_active_day = 0;
		        		idx = result.getColumnIndex("start_active_day");
		        		if (idx >= 0) start_active_day = result.getInt(idx);
		        		
		        		fileloc = "";
		        		idx = result.getColumnIndex("fileloc");
		        		if (idx >= 0) fileloc = result.getString(idx);
		        		
		        		category = "";
		        		idx = result.getColumnIndex("category");
		        		if (idx >= 0) category = result.getString(idx);
		        		
		        		details ="";
		        		idx = result.getColumnIndex("details");

	        			String storyid = "";
	        			String exclude_storyid = "0";
	        			String filesize = "0";
	        			int show_sec = 8;
	        			String filetime = "0";
	        			boolean skip = false;
	        			boolean signage_display = true;
	        			String file ="";
	        			boolean overlay_enabled = false;
	        			
	        			json = null;
	        			design_json = null;

		        		// Local images take size, filetime and duration from details, with
		        		// duration 0 when absent, and are fetched from the local server when
		        		// missing. They skip the story and display checks below, so an existing
		        		// one is always listed.
		        		if (file_type.equals("local_image")) {
		        			// get size then sync
		        			long size = 0;
							if (idx >= 0) {
								details = result.getString(idx);
								// details carry the file size, file time and duration
								JSONObject djson = null;
								try {
									djson = new JSONObject(details);
									size = djson.optLong("size");
									if (djson.has("filetime"))
										filetime = djson.optString("filetime");
									show_sec = djson.optInt("duration");
								} catch(JSONException ee) {
								}
							}
							
		            		if((event_status.equals("active")||event_status.equals("ACTIVE")) && !disable_content && !disable_video_content) {
	            				if (!new File(pathx, "uploads"+fileloc).exists()) {
	            					plugginManager.fileAsync.do_svr_action("sync_image", eventid, SignageApplication.serverIpAddress, fileloc, venueid+"_local_image", "", true, 500, size, Long.parseLong(filetime)*1000);
	            				}
		            		} else {
		            			Log.d("onceServiceCore", "query_image: sync_data: video_sync: delete: inactive file exist2:"+new File(pathx, "uploads"+fileloc).getAbsolutePath());
		            		}
		        		}
		        		else {
							if (idx >= 0) {
								details = result.getString(idx);
								if (details!=null) {
									Log.d("onceServiceCore", "query_image:  details:" + details);
								}
								if(details!=null && details.length()>0) {
				        			try {
				        				json = new JSONObject(details);
				        				if (json.has("file"))
				        					file = json.optString("file");
				        				
									    // event_location holds the serialized display settings of the content
									    if (json.has("event_location"))
									    {
									    	MixedArray det = Pherialize.unserialize(json.optString("event_location")).toArray();
									    	if (det!=null) {
									    		if (det.containsKey("event_duration")) {
									    			show_sec = det.getInt("event_duration");
									    			Log.d("onceServiceCore", "query_image"+": event_duration:"+det.getString("event_duration"));
									    		}
									    		Log.d("onceServiceCore", "query_image: storyid(device):"+device_storyid+"  det:"+det.toString());
									    		if (det.containsKey("storyid")) {
									    			storyid = det.getString("storyid");
									    			if (storyid.length() == 0)
									    				storyid = "main";
									    			
									    			if (device_storyid.equals(storyid)) {
									    				skip = false;
									    				if (det.containsKey("exclude_"+storyid)) {
									    					exclude_storyid = det.getString("exclude_"+storyid);
									    					if (exclude_storyid.equals("1")) {
									    						skip = true;
									    					}
									    				}
									    			} else {
									    				skip = true;
									    			}
									    			
										    		if (!skip) {
														Log.d("onceServiceCore", "query_image:"+"query_image"+"(1): storyid(content):"+storyid + " det: skip:"+skip);
										    			// An exclusive item is shown only on the story named
										    			// by exclusive_storyid.
										    			if (det.containsKey("exclusive") && det.getString("exclusive").equals("1") && det.containsKey("exclusive_storyid")) {
										    				if (!device_storyid.equals(det.getString("exclusive_storyid"))) {
										    					skip = true;
										    				}
										    			}
													}
									    		}
									    		
												Log.d("onceServiceCore", "query_image:"+"query_image"+": storyid(content):"+storyid + " det: skip:"+skip);
									    		if (det.containsKey("filesize")) {
									    			filesize = det.getString("filesize");
									    			filetime = det.getString("filetime");
									    		}
									    		if (det.containsKey("file")) {
									    			file = det.getString("file");
									    		}
									    		
									    		if (det.containsKey("signage_display")) {
									    			int xc = det.getInt("signage_display");
									    			if (xc == 1) {
									    				signage_display = true;
									    			} else {
									    				signage_display = false;
									   				}
									    		}
									    		
									    		Log.d("onceServiceCore", "query_image"+": signage_display:"+signage_display);
									    		// overlay_enabled is set whenever event_location
									    		// parses, not only for overlay 1, so such banners
									    		// carry their full details JSON to the player.
									    		overlay_enabled = true;
									    		if (det.containsKey("overlay")) {
									    			String overlay = det.getString("overlay");
									    			if (overlay.equals("1")) {
									    				if (det.containsKey("speakers")) {
									    					MixedArray speakers = det.getArray("speakers");
									    					if (speakers.size() > 0 && speakers.getArray(0).containsKey("fileloc")) {
									    						String overlayfile = speakers.getArray(0).getString("fileloc");
									    						new File(pathx, "uploads"+overlayfile).exists();
									    					}
									    					
									    				}
									    			}
									    		}
									    	}
									    }
									    
				                        // A design file is queued under video_<eventid> for
				                        // content that is not skipped.
				                        if(json.has("design")&&skip==false&&!json.optString("design").equals("[]")) {
				                        	design_json = json.getJSONObject("design");
				            				
											String design_fileloc = design_json.optString("fileloc");
				                        	String fn = design_json.optString("file");
				                        	String design_filesize = "0";
				                        	String design_filetime = "0";
				            				if (design_json.has("filesize")) {
				                        		design_filesize = design_json.optString("filesize");
				                        		design_filetime = design_json.optString("filetime");
				            				}
				            				plugginManager.fileAsync.do_svr_action("onceServiceCore: query_image: design: storyid:"+storyid, "video_"+eventid, fn, design_fileloc, venueid+"_venue", "", false, 0, Long.parseLong(design_filesize), Long.parseLong(design_filetime)*1000);
				            				Log.d("onceServiceCore", "query_image: design: storyid:"+storyid + ": fsize:"+design_filesize+" :"+design_json.toString());
				            				
				                        }
				        	            
				        	        }
				        	        catch (JSONException ex)
				        	        {
				        	        	Log.d("onceServiceCore", "query_image: json:" + ex.getMessage() + " details:"+details);
				        	        }
								}
		        			}
		        		}

		        		boolean found_file = new File(pathx, "uploads"+fileloc).exists();
		        		if (found_file) {
		        			JSONObject push_banner = null;
		        			
		        			try {
		        				push_banner = new JSONObject();

		        				push_banner.put("overlay_enabled", false);
		        				if (overlay_enabled) {
			        				push_banner.put("overlay_enabled", true);
		        					push_banner.put("details", json.toString());
		        				}
		        					
		        				push_banner.put("file", "uploads"+fileloc);
		        				push_banner.put("duration", show_sec);
								boolean add_design = false;
			        			if (design_json!=null) {
			        				push_banner.put("design", design_json);
									add_design = true;
			        			}
			        			if (!add_design)
			        				Log.d("onceServiceCore", "query_image"+": getNextBanner: design:"+add_design + " file:"+new File(pathx, "uploads"+fileloc).getAbsolutePath()  +" signage_display:"+signage_display + " main-storyid:"+device_storyid + " storyid:"+storyid +" exclude_storyid:"+exclude_storyid+" skip:"+skip + " eventid:" + eventid);
								else
	        						Log.d("onceServiceCore", "query_image"+": getNextBanner: design:"+add_design + " file:"+new File(pathx, "uploads"+fileloc).getAbsolutePath() + " signage_display:"+signage_display + " main-storyid:"+device_storyid + " storyid:"+storyid +" exclude_storyid:"+exclude_storyid+" skip:"+skip + " eventid:" + eventid + " :"+design_json.toString());
	        					
	        					
			        			// Ratios of 1.25 or more count as wide. The square list marks an
			        			// image rect false when it is closer to 1.3 than to 1.0, and rect
			        			// true otherwise. Examples: 1920x1080 gives 1.78 and jarray;
			        			// 1200x1000 gives 1.2, with distances 0.1 and 0.2, so rect false;
			        			// 1000x1000 gives 1.0 and rect true.
			        			if (signage_display && !skip) {
			        				
			        				BitmapFactory.Options o=new BitmapFactory.Options();
				        	        // Only the bounds are decoded, so the pixels are not loaded
				        	        // into memory.
				        	        o.inJustDecodeBounds=true;
				        	        BitmapFactory.decodeFile(new File(pathx, "uploads"+fileloc).getAbsolutePath(), o);
				        	        
				        	        float aspect_rasio = (float)o.outWidth/(float)o.outHeight;
				        	        
				        	        float temp1 = (float)1.777778;
				        	        float temp2 = (float)1.3;
				        	        float temp3 = (float)1.0;
				        	        float distance1 = Math.abs(temp1 - aspect_rasio);
				        	        float distance2 = Math.abs(temp2 - aspect_rasio);
				        	        float distance3 = Math.abs(temp3 - aspect_rasio);
				        	        
									Log.d("onceServiceCore", "query_image"+": getNextBanner: file:"+new File(pathx, "uploads"+fileloc).getAbsolutePath() + " signage_display:"+signage_display + " aspect_ratio:"+aspect_rasio+" distance1:"+distance1+" distance2:"+distance2+" distance3:"+distance3);
				        	        // wide images, queue mode and designs go full screen, the rest to the square list
				        	        if(aspect_rasio>=1.25||queue_display_mode||add_design) {
				        	        	
				        	        	push_banner.put("aspect_ratio", aspect_rasio);
				        	        	jarray.put(push_banner);
				        	        	all_banner.put(push_banner);
				        	        }
				        	        else if( distance2 < distance3 ){
				        	        	push_banner.put("rect", false);
				        	        	push_banner.put("aspect_ratio", aspect_rasio);
				        	            square_array.put(push_banner);
				        	            all_banner.put(push_banner);
				        	        }
				        	        else
				        	        {
				        	            push_banner.put("rect", true);
				        	            push_banner.put("aspect_ratio", aspect_rasio);
				        	            square_array.put(push_banner);
				        	            all_banner.put(push_banner);
				        	        }
				        	        
									Log.d("onceServiceCore", "query_image: aspect_ratio:"+aspect_rasio+" distance1:"+distance1+" distance2:"+distance2+" distance3:"+distance3+" id:" + id + " eventid:" + eventid + " category:" + category + " event_name:" + event_name + " start_date:" + start_date + " end_date:" + end_date + " start_active_day:" + start_active_day + " end_active_day:" + end_active_day + " found_fileloc:" + fileloc + " overlayfile:");
			        			}
		        			}catch(OutOfMemoryError err) {
		        				
				        	} catch (JSONException e) {
				        		
				        	}
				        
		        		}
		        		else {
		        			Log.d("onceServiceCore", "query_image"+": storyid:"+storyid + " exclude_storyid:"+exclude_storyid+" skip:"+skip + " file not found:" + new File(pathx, "uploads"+fileloc).getAbsolutePath()+" link:"+file+" eventid:"+eventid + " fileloc:"+fileloc);
		        			// Missing files are queued unless the content belongs to another story
		        			// or is excluded.
		        			if (!skip)
		        				plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"query_image"+": query_image", eventid, file, fileloc, venueid+"_venue", "", false, 0, Long.parseLong(filesize), Long.parseLong(filetime)*1000, "uploads");
		        		}
		        		
			        }
					while (result.moveToNext());
	                
		        	// disable_banner replaces every banner list with update_type 8.
		        	if (disable_banner) {
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 8);
						LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
		        	} else {
						//default: type 2
						if (jarray.length()>0 && !disable_content && alternate_image == 0) {
							// Type 2 goes out only when wide banners exist, content is on and the
							// alternation counter is 0. full_screen_toggle makes it carry jarray
							// and all_banner on alternate sends unless always_full_screen is set,
							// and all_banner then also goes out as type 7.
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 2);
							if (full_screen_toggle && !always_full_screen) {
								if (jarray.length()==0) {
									intent.putExtra("jarray", all_banner.toString());
								} else {
									intent.putExtra("jarray", jarray.toString());
								}
								full_screen_toggle = false;
							} else {
								//ALL
								if (all_banner.length()>0) {
									intent.putExtra("jarray", all_banner.toString());
						        } else{
									intent.putExtra("jarray", jarray.toString());
								}
								full_screen_toggle = true;
							}
							Log.d("onceServiceCore", "query_image: getNextBanner: always_full_screen:"+always_full_screen+" count:"+jarray.length()+" all-count:"+all_banner.length()+ " update_type:2 alternate_image:"+alternate_image);
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);

							if (all_banner.length()>0) {
								intent = new Intent("SERVICE_UPDATE");
								intent.putExtra("update_type", 7);
					            intent.putExtra("jarray", all_banner.toString());
								LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
								Log.d("onceServiceCore", "query_image: getNextBanner: all_banner:"+all_banner.length()+" update_type:7 alternate_image:"+alternate_image);
							}
							
							if (banner_image_alternate) alternate_image+=1;
						} else if (all_banner.length()>0&&!disable_content&&(alternate_image == 0 || alernate_image_max == 0)) {
							//update 2 with only all_banner
							Intent intent = new Intent("SERVICE_UPDATE");
							// Without wide banners, all_banner alone is sent as type 2 when the
							// counter is 0 or alernate_image_max is 0.
							intent.putExtra("update_type", 2);
				            intent.putExtra("jarray", all_banner.toString());
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
							Log.d("onceServiceCore", "query_image: getNextBanner: all_banner:"+all_banner.length()+" update_type:2 alternate_image:"+alternate_image);
			                
							if (banner_image_alternate) alternate_image+=1;
							if (alernate_image_max == 0) 
								alternate_image = 0;
						} else {
							// update 8 /  no banner
							if (all_banner.length()==0) {
								// Nothing sendable: type 8 goes out only when there are no banners
								// at all. The counter keeps advancing and resets once past
								// alernate_image_max, or is cleared when alternation is off.
								Intent intent = new Intent("SERVICE_UPDATE");
								intent.putExtra("update_type", 8);
								LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
								Log.d("onceServiceCore", "query_image: getNextBanner: all_banner:0 update_type:8 alternate_image:"+alternate_image);
							}
							if (alternate_image>0) {
								if (banner_image_alternate)
									alternate_image+=1;
								if (alternate_image>alernate_image_max) {
									alternate_image=0;
								}
					        } else if (!banner_image_alternate) {
					        	alternate_image = 0;
					        }
						}
				        
				        
				        //SQUARE SERVICE_UPDATE
						if (square_array.length()>0&&!disable_content) {
							
							// The square list goes out as type 5 whenever content is on, falling
							// back to all_banner when no square images exist.
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 5);
				            intent.putExtra("jarray", square_array.toString());
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
							Log.d("onceServiceCore", "query_image:  getNextBanner: square_array:"+square_array.length()+" update_type:5 alternate_image:"+alternate_image);
							
						} else if (!disable_content) {
							//SQUARE UNTUK SERVICE_UPDATE (ALL)
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 5);
				            intent.putExtra("jarray", all_banner.toString());
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
						}

					}
	                Log.d("onceServiceCore", "query_image:  getNextBanner: SERVICE_UPDATE: alternate_image:"+alternate_image+"/"+alernate_image_max);
		        }
	        	result.close();
	        }
			query_specialist();
			
		}
    }

	/**
	 * Runs do_load_calc_notify off the main thread; nothing is done with the result.
	 */
	class loadCalcSolat extends AsyncTask<Context, ProgressBar, JSONArray> {

		@Override
		protected JSONArray doInBackground(Context... params) {
			
			do_load_calc_notify();
			
			return null;	
		}

		@Override
	    protected void onPostExecute(final JSONArray result) {
		}

	}

	/**
	 * Receives datagrams on UDP_SERVER_PORT and handles two commands: /QPTICKET prints through
	 * doPrintTicket, and /call queues the call in queue mode. The loop runs while bKeepRunning is
	 * at least 3 and ends on any exception, such as onDestroy closing the socket. The socket is
	 * then closed and the state set to 0, so TimerTick may restart the receiver.
	 */
	private class MyDatagramReceiver extends Thread{
		private String lastMessage = "";
		@Override
		public void run() {
			bKeepRunning = 2;
			Log.d("onceServiceCore","playsound(1): starting udp server on port:"+UDP_SERVER_PORT);
			int buff_size = MAX_UDP_DATAGRAM_LEN;

			byte[] message = new byte[buff_size];
			DatagramPacket packet = new DatagramPacket(message, message.length);

			Chattext chattext;
			try {
				udp_socket = new DatagramSocket(UDP_SERVER_PORT);
				int next = 0;
				bKeepRunning = 3;
				while(bKeepRunning >= 3){
					
					// receive blocks, so kill alone stops the loop only after the next datagram
					// arrives; closing the socket ends it at once.
					udp_socket.receive(packet);

					lastMessage = new String(message, 0, packet.getLength());
					Log.d("onceServiceCore","playsound(1):"+lastMessage);
					
					chattext = new Chattext(lastMessage);
					next = chattext.FillNext();

					Log.d("onceServiceCore","playsound(1):"+chattext.Text+" next:"+next);
					

					boolean command_handled = false;

					if(chattext.Text.length()>=9 && chattext.Size>0 && chattext.Text.substring(0, 9).equals("/QPTICKET")){
						doPrintTicket(chattext,1);
						command_handled = true;
					}
					if(chattext.Text.length()>=5 && queue_display_mode && ! command_handled && chattext.Text.substring(0, 5).equals("/call") && chattext.Size>0){

						byte[] text_ba = chattext.ByteArray.toByteArray();
						try {
							String text = new String(text_ba,"UTF-8");
							
							Log.d("onceServiceCore","playsound(1):"+text);
							//prevent 2 call request for same queue number
							if(chattext.Mode >= 1){
								MixedArray callx = Pherialize.unserialize(text).toArray();
								
								if(callx != null){
									long max_time = 0,time_lapse;
									_mutex.lock();
									callx.put("time_start", System.currentTimeMillis());
									if(call_list_queue.get(chattext.Mode) == null){
										call_list_queue.put(chattext.Mode, callx);
										call_list.add(callx);
										Log.d("onceServiceCore","playsound(1): inserted: mode: "+chattext.Mode+" queue_num:"+callx.getArray(0).getString("queue_num")+" size:"+call_list_queue.size());
									}else{
										Log.d("onceServiceCore","playsound(1): already inserted: mode: "+chattext.Mode+" queue_num:"+callx.getArray(0).getString("queue_num")+" size:"+call_list_queue.size());
									}
									// queue full: drop the entry that has waited longest
									if(call_list_queue.size()>MAX_CALL_QUEUE){
										int key = 0,removekey = 0;
										max_time=0;
										for (Iterator<Integer> it=call_list_queue.keySet().iterator(); it.hasNext(); ) {
											key = it.next();
											MixedArray call = (MixedArray) call_list_queue.get(key);
											long time_start = call.getLong("time_start");
											time_lapse = System.currentTimeMillis() - time_start;
											Log.d("onceServiceCore","playsound(1): key:"+key+" time_lapse:"+time_lapse);
											if(time_lapse > max_time){
												removekey = key;
												max_time = time_lapse;
											}
										}
										if(removekey>0){
											call_list_queue.remove(removekey);
											Log.d("onceServiceCore","playsound(1): removekey:"+removekey+" max_time:"+max_time);
										}
									}
									_mutex.unlock();
								}
							}
						}catch(IOException e){
							Log.d("onceServiceCore","playsound(1): IOException:"+e.getStackTrace());
							
						}
					}
					
					
					
				}
			} catch (Throwable e) {
				Log.d("onceServiceCore","playsound(1): Throwable:"+e.getStackTrace());
			}
			if(udp_socket!=null) {
				udp_socket.close();
				udp_socket = null;
				
				Log.d("onceServiceCore","playsound(1): stopped udp server on port:"+UDP_SERVER_PORT);
			}
			bKeepRunning = 0;
		}

		/**
		 * Only lowers the state. A receive that is already blocked keeps waiting until a datagram
		 * arrives or the socket is closed.
		 */
		public void kill() {
			bKeepRunning = 0;  	
		}

		public String getLastMessage() {
			return lastMessage;
		}

	}


}
