package com.obrito.signagelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.imin.printerlib.port.UsbPrinter;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;

import de.ailis.pherialize.Mixed;
import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.UnserializeException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    private static UsbPrinter usbPrinter;
    public static final int MSG_REGISTER_TERM = 6;
    public static final int MSG_CONTINUE_LOGIN = 7;
    static final int MSG_RECONNECT = 8;
    static final int MSG_STOP_THREAD = 9;
    private final String atag = "onceServiceCore";
    public final Lock _mutex = new ReentrantLock(true);
    static PlugginManager plugginManager;
    private int tag = 1;
    public Map call_list_queue = Collections.synchronizedMap(new HashMap<>());//sync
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

    private boolean full_screen_toggle = true;
    public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
    public static final String RESULT = "result";
    private long refresh_hadith_freq = 0L;

    private static final int CHECK_ALIVE = 134;
    protected long mLastTime = 0L, mLastTime2 = 0L;

    private boolean resync_event = false;
    private boolean querying_image = false;
    protected ChkServer chkServer = null;
    public int hadith_index = 0;
    public ArrayList<MixedArray> call_list = new ArrayList<>();
    private long refresh_image_query = 0L;
    private int play_file_index = 0;
    private boolean first_connect = false;

	private boolean queue_display_mode = false;
	//UDP receive
	private static int UDP_SERVER_PORT = 14084;
	private static int MAX_UDP_DATAGRAM_LEN = 2400; //800*3
	private static final int SET_GENQUEUE = 500;

    private boolean print_ticket_http = false;
	private static int MAX_CALL_QUEUE = 14;
    private boolean doctor_listing = false;
    private String sync_field = "upload_sync";
    private boolean mute_voice = false;
    private boolean printer_display_mode = false;
	private double prevtime = 0.0;
    private long start_interval = 10000L;
    long last_sync_event = 0;
    protected int total_specialist = 0;
    static long last_query_specialist;
    private boolean refresh_pluggin_now = false;
    static long last_query_pluggin;
    public boolean disable_video_content = false;
    private int alternate_image = 0;
    private int alternate_video = 0;
    private boolean banner_image_alternate = false;
    private int alernate_image_max = 4;
    private boolean disable_banner = false;
    private boolean always_full_screen = false;
    public String device_storyid = "";
    private boolean same_department = false;
    private String Department = "";
    private String userid;
    private boolean get_profile_done = false;
    private boolean disable_content = true;
    private boolean effective_disable_content = false;
    private String venueid = "";
    private boolean bCheckServer = false;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothSocket mmSocket = null;
    BluetoothDevice mmDevice = null;
    private String refresh_keyid = "";
    public Map file_list = Collections.synchronizedMap(new HashMap<>());
    private MyDatagramReceiver myDatagramReceiver = null;
    private int bKeepRunning = 0;
    private int restartingCount = 0;
    private int registerTermCount = 0;
    DatagramSocket udp_socket = null;

    @Override
    public void onCreate() {
        super.onCreate();
        plugginManager = new PlugginManager(this,mUpdateHandler);
        Log.d(atag, "Service Created!");

        userid =  mOpenHelper.get_meta_data("profile", "user_id");
        this.device_storyid = mOpenHelper.get_meta_data("storyid","value");
        // An empty storyid falls back to "main".
        if (this.device_storyid.length() == 0) this.device_storyid = "main"; //default value
        SignageApplication.QOSUserID = mOpenHelper.get_meta_data("client", "qos_userid");
        SignageApplication.TerminalID = mOpenHelper.get_meta_data("client", "terminalid","display");
        SignageApplication.UserID = mOpenHelper.get_meta_data("client", "userid","display");
        SignageApplication.DisplayID = SignageApplication.UserID;
        SignageApplication.serverIpAddress = mOpenHelper.get_meta_data("client", "ipaddress","127.0.0.1");

		this.venueid = this.mOpenHelper.get_meta_data("signage", "venueid");
        Log.d(atag, "previousVersion:" + DatabaseHandler.previousVersion + " venueid:" + venueid);
        if(venueid.length()>0){
            SignageApplication.set_venueid(venueid);
            // This runs once per venue. The version marker changes from "0" to "1" here, which
            // resets the video sync timestamp and deletes every cached local_video_content row for
            // the venue. After that, the branch is skipped on later starts.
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
                            // Rows are deleted by id while the cursor is still open and iterating
                            // over the same table.
                            if(identity.length() > 0) this.mOpenHelper.delete_meta_data_by_id(identity);

                        }
                    } while (mCursor.moveToNext());
                }
            }
            if(mOpenHelper.previousVersion == 10){
            }
            reset_speacialist();
            plugginManager.loadPluggin(venueid);
        }

        // The per-venue setting wins. The global setting under an empty module name is read only
        // when the per-venue lookup returns null, and it is then copied under venueid. An empty
        // per-venue value is neither applied nor replaced.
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

        String venue_profile = this.mOpenHelper.get_meta_data("venue","profile");
        // A missing disable_content key clears the flag. Otherwise the flag is set only when the
        // value is 1. Unparseable JSON leaves the field at its initial true.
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
		
        // This is set before any sockets are created in this process, so that Java networking
        // prefers IPv4.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Random r = new Random();
        r.nextInt(2);
        chkServer = new ChkServer(this,"https://www.vendor.example/","apps");
        chkServer.thread_safe = true;
        chkServer.mHandler = mUpdateHandler;
        mLastTime = System.currentTimeMillis();
        mLastTime2 = System.currentTimeMillis();

         String token = mOpenHelper.get_meta_data("token","venueid");
		 // A token is requested only when none is stored. It is saved asynchronously, so the log
		 // line below still shows the old, possibly empty value on this start.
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
		// The bKeepRunning guard starts the UDP receiver only once for each service instance.
		if(bKeepRunning == 0){
			bKeepRunning = 1;
			myDatagramReceiver = new MyDatagramReceiver();
			myDatagramReceiver.start();
		}
    }



    @Override
    public void handleMainMessage(Message mg) {
        switch (mg.what) {
            case MSG_STOP_THREAD:
                // The listen thread is stopped before the service leaves the foreground and stops
                // itself.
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
            case MSG_QUERY_IMAGE:
                // Only one QueryEventDB thread is started at a time through this flag. While it is
                // true, later image, video and plugin query messages are dropped rather than
                // queued.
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
                // This shares the querying_image guard with the image and video queries, so a
                // plugin refresh is skipped while either of those is still running. Only the log
                // line records the skip.
                if(!this.querying_image) {this.querying_image = true;Log.d("timer","refresh: query specialist: start");QueryEventDB db2 = new QueryEventDB(2);Thread t2 = new Thread(db2);t2.start();}
                else {Log.d("timer","refresh: query specialist: on going:");}

                break;

            case MSG_SET_DOCTOR_LIST:
                // arg1 of 1 adds the doctor list plugin for this venue and marks plugins for an
                // immediate refresh. Any other value removes it.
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

            case 137: // committee display toggle

                if(mg.arg1 == 1){
                    plugginManager.enable_committee_display = true;
                    String committe_display = this.mOpenHelper.get_meta_data(venueid, "committee_display");
                    if(committe_display != null) {
                        Log.d("contentPlugin", "meta_value:" + committe_display);
                        if (committe_display.length() > 0) {

                            // The stored value is a serialized array, and its max time is given in
                            // seconds. For example, a stored 7.5 becomes 7500 ms. With no key, the
                            // default is 5000 ms.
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


                // The committee toggle starts a plugin query without checking or setting
                // querying_image. It can therefore run alongside a query started by another
                // message.
                QueryEventDB db2 = new QueryEventDB(2);
                Thread t2 = new Thread(db2);
                t2.start();
                plugginManager.listAllpluggin();
                break;
            case MSG_SET_QOS_MODE:
                // arg1 of 1 enables QoS mode and starts a refresh. arg2 of 1 also enables ward
                // info. Turning QoS off leaves ward_info as it was. Bed-info queries refresh only
                // when both are on.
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
            case MSG_QUERY_BED_INFO:
                if(plugginManager.qos_mode && plugginManager.ward_info){
                    new refreshQOS().execute();
                }
                break;
            case MSG_SET_PLUGGIN:
                // obj must be a MixedArray, or the cast throws. Only an add marks plugins for an
                // immediate refresh.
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

    void set_option_setting(String last_setting, boolean play_now){
        Log.d("option_set", last_setting);
        //process serialized string
        try {
            // Each flag is set only when its value is exactly "1", and any other value clears it.
            // Keys that are missing behave in one of two ways. same_department, enable_local_login
            // and print_ticket_http are reset to false, and alernate_image_max is reset to 4. The
            // other flags keep their previous values. If unserializing fails, nothing after this
            // point changes.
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

    private void play_sound(String keydate, String chinese,String num, String accountid, MixedArray sqnObj){
        Intent intent = new Intent("SERVICE_UPDATE");
        // Listeners recognise a call announcement by update_type 10. The ticket object travels as
        // a serialized string because MixedArray is not an Intent extra type. The keydate, chinese
        // and accountid parameters are not sent.
        intent.putExtra("update_type", 10);
        intent.putExtra("queue_num", num);
        String serial = Pherialize.serialize(sqnObj);
        intent.putExtra("serialize", serial);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    public void copy(InputStream in, FileOutputStream out) throws IOException {
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // The loop stops on the first read that returns 0 or less. A stream at its end returns
            // -1, so this ends the copy.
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


}
