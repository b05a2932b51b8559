/*
 * Acts as the Android Application object and as a process-wide registry of static state: device
 * identity, ad network choice, connection flags, server address and lazily created database
 * handlers. attachBaseContext runs first, installing MultiDex and loading the stored server
 * address through the DatabaseHandler singleton. onCreate then registers a notification channel on
 * API 26+, resolves the device id, and sets mContext and pInfo. get_external_path, move2internal
 * and getExternalStoragePath dereference pInfo or mContext, so they need onCreate to have run. The
 * static accessors are synchronized on the class lock, but the public fields at the end are read
 * and written without it.
 */
package com.bravivex.lib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.UUID;

public class BravivexApplication extends Application {

	/**
	 * Lets getDeviceId write an already cached id back to the database at most once; it is also
	 * set on the first call that finds the cache empty.
	 */
	private static boolean last_granted = false;
	public static Context mContext;
	public static boolean initializing = false;

	private static String tag = "bravivexApplication";
	private static QuranDBHandler quran_instance;
	private static boolean sound_playing;
	private static String ads_network = "";
	private static boolean ads_network_init = false;

	static public boolean check_alive = false;
	static public boolean disconnected = false;
	private static String venueid = "";
	private static String profile_id = "";
	private static String deviceId = "";
	/**
	 * Holds "0" or "1" as a string flag; isCloudId is true only for "1", and setCloudDeviceId acts
	 * only while it is "0".
	 */
	private static String cloud_id = "0";

	public static int targetSdkVersion = 30;
    static private int total_thread = 0;
    public static boolean on_receiving_data = false;
	private static PackageInfo pInfo;
	public static int total_event=0;
	public static Chattext SharedChattext = new Chattext("");
	public static BaseService.ListenClientThread ListenThread = null;

	/**
	 * Runs before onCreate, so getHelper(this) creates the DatabaseHandler singleton here with
	 * this context.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
		// stored server address may carry a leading '/'
		serverIpAddress = getHelper(this).get_meta_data("client", "ipaddress", "127.0.0.1");
		if( serverIpAddress.length() > 1 ){
			if( serverIpAddress.charAt(0) == '/' )
				serverIpAddress = serverIpAddress.substring(1);
		}
	}

	public static synchronized void set_venueid(String venue_id){ venueid = venue_id; }

	public static synchronized String get_venueid(){return venueid;}

	public static synchronized void set_thread_increment(){ total_thread++; }
	public static synchronized void set_thread_decrement(){ total_thread--; }
	public static synchronized int get_active_thread(){return total_thread;}

	/**
	 * Returns "" rather than null when the lookup fails, because getString with an unknown id
	 * throws and the exception is swallowed.
	 */
	public String getStringResourceByName(Context context,String aString) {
		String packageName = context.getPackageName();
		String result ="";
		try {
			int resId = context.getResources().getIdentifier(aString, "string", packageName);
			result = context.getString(resId);
		} catch ( Exception e){

		}
		return result;
	}

	/**
	 * Only NameNotFoundException is caught; any other exception thrown here propagates out of
	 * onCreate.
	 */
	public void onCreate() {
		super.onCreate();
		try {
			if(Build.VERSION.SDK_INT >= 26) {
				String NOTIFICATION_CHANNEL_ID = getStringResourceByName(this,"default_notification_channel_id");
				if (NOTIFICATION_CHANNEL_ID != null) {
					String channelName = getStringResourceByName(this, "app_name");
					NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (manager != null)
						manager.createNotificationChannel(chan);
				}
			}

			// Receives this directly, because mContext is not assigned until the next lines.
			getDeviceId(this);
			Log.d(tag,"deviceid:"+deviceId);
			BravivexApplication.mContext = this;

			PackageManager manager = this.getPackageManager();
			pInfo = manager.getPackageInfo(this.getPackageName(), 0);

			// Needs both mContext and pInfo, which the two preceding steps set.
			get_external_path();
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Reports "admob" until set_ads_network is called; after that it returns whatever was stored,
	 * even an empty string.
	 */
	public static synchronized String get_ads_network(){
		if( ads_network_init ) return ads_network;
		return "admob";
	}
	public static synchronized void set_ads_network(String name)
	{
		ads_network = name;
		ads_network_init = true;
	}
	public static void setDisconnection(){
		connected = false;
	}
	public static synchronized boolean isCloudId(){
		if( cloud_id.equals("1")) return true;
		return false;
	}
	/**
	 * Acts as a one-time switch: the first call keeps the previous id under "oldid", then persists
	 * the new id and a cloud_id of "1", and every later call does nothing.
	 */
	public static synchronized void setCloudDeviceId(Context ctx,String id){
		if( cloud_id.equals("0") ){
			DatabaseHandler db = getHelper(ctx);
			db.save_meta_data("device","oldid",deviceId);
			deviceId = id;
			db.save_meta_data("device","id",id);
			cloud_id = "1";
			db.save_meta_data("device","cloud_id",cloud_id);
		}
	}
	/**
	 * On the first call with an empty cache, it loads id and cloud_id from the database, maps an
	 * empty cloud_id to "0", and generates and saves a UUID when no id is stored. Later calls
	 * return the cached value without touching the database, except for a single write-back if the
	 * id was cached before this method first ran.
	 */
	public static synchronized String getDeviceId(Context ctx) {
		if(deviceId.length() > 0 ){
			if( !last_granted ){
				getHelper(ctx).save_meta_data("device", "id", deviceId);
				last_granted = true;
			}
			return deviceId;
		}else{
			last_granted = true;
		}
		DatabaseHandler db = getHelper(ctx);
		deviceId = db.get_meta_data("device","id");
		cloud_id = db.get_meta_data("device","cloud_id");
		if( cloud_id.length() == 0 ) cloud_id = "0";

		if( deviceId.length() == 0 ){
			deviceId = generateUniqueID();
			db.save_meta_data("device", "id", deviceId);
		}
		return deviceId;
	}

	public static String generateUniqueID(){
		UUID id = UUID.randomUUID();
		return id.toString();
	}

	public static synchronized boolean get_sound_playing(){return sound_playing;}
	public static synchronized void set_sound_playing(boolean value){sound_playing=value;}
	public static synchronized String getDeviceID(){return deviceId;}
	public static synchronized Context getContext(){return mContext;}
	public static synchronized void set_userid(String _id){profile_id = _id;}
	public static synchronized String get_userid() {return profile_id;}

	/**
	 * Returns the app's internal files directory from mContext, or null if it does not exist, so
	 * it needs onCreate to have set mContext.
	 */
	public static File get_external_path()
	{
		String package_name = pInfo.packageName;
		File base_dir;

		base_dir = mContext.getFilesDir();
		Log.d(tag,"path:"+base_dir.getAbsolutePath());
		if( base_dir.exists() ){

			File f=new File(base_dir.getAbsolutePath());
			if( !f.exists() ) {
				if (!f.exists()) {
					if( !f.mkdir() )
						Log.d(tag,"makedir failed!");
				}
			}
			return f;
		}
		return null;
	}

	/**
	 * Does something only when targetSdkVersion is 29; with the initial value of 30 it returns
	 * immediately. When active, it moves the named file from the package folder on external
	 * storage into the internal directory and leaves an existing destination untouched.
	 */
	static public void move2internal(String filename){
		if( targetSdkVersion == 29 ) {
			String package_name = pInfo.packageName;
			File new_dir;
			File old_dir;

			old_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + package_name);
			File src = new File(old_dir, filename);
			if (src.exists()) {
				new_dir = get_external_path();
				File dest = new File(new_dir, filename);
				if( !dest.exists()){
					try {
						if (!dest.getParentFile().exists()) {
							String BASE_PATH = dest.getParent();
							File outDir = new File(BASE_PATH + "/");
							outDir.mkdirs();
						}
						// Tries a rename first and falls back to a byte copy; the source is
						// deleted only if the destination exists afterwards, and an IOException is
						// silently dropped.
						if (!src.renameTo(dest)) {
							Log.d(tag, "move:" + src.getAbsolutePath() + ":" + dest.getAbsolutePath() + ":failed");
							copy(src, dest);
							if (dest.exists()) {
								src.delete();
								Log.d(tag, "copy file ok");
							}else
								Log.d(tag, "copy file failed!");
						}else
							Log.d(tag, "move:" + src.getAbsolutePath() + ":" + dest.getAbsolutePath() + ":ok");

					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Copies through a 1 KB buffer until read returns 0 or -1. A running total is logged whenever
	 * more than 80 KB have accumulated since the last log: 80 full reads give 81920, which is not
	 * above the limit, so the 81st read logs 82944.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		long sync=0, totalsize=0;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			totalsize += len;
			if( totalsize > 80*1024 ){
				sync += totalsize;
				Log.d("sync_file","size:"+sync);
				totalsize = 0;
			}
		}
		in.close();
		out.close();
	}


	/**
	 * Returns /storage/ACTIF/<package> only when /storage/ACTIF exists, creating the package
	 * folder one level deep if needed. The path is still returned if mkdir fails; otherwise the
	 * method returns null.
	 */
	public static File getExternalStoragePath()
	{
		String package_name = pInfo.packageName;

		Log.d(tag,"package:"+package_name);
		File base_dir;
		File document_dir = new File("/storage/ACTIF/");
		if( document_dir.exists()) {
			base_dir = new File(document_dir.getAbsolutePath()+"/"+package_name);
			if (base_dir.exists()) {
				Log.d(tag, base_dir.getAbsolutePath()+":exist");
			}
			else if( !base_dir.exists() ){
				Log.d(tag, base_dir.getAbsolutePath()+":!exist");
				if( !base_dir.mkdir() )
						Log.d("actif","makedir failed!"+base_dir.getAbsolutePath());
			}

			return base_dir;
		}

		return null;
	}

	static private DatabaseHandler instance;
	/**
	 * Creates the handler lazily under the class lock, so the context passed on the first call is
	 * the one it keeps.
	 */
	static public synchronized DatabaseHandler getHelper(Context context) {
		if (instance == null)
			instance = new DatabaseHandler(context);
		return instance;
	}

	/**
	 * Clears the reference after closing, so the next getQuranDB call opens a fresh handler.
	 */
	static public synchronized void closeQuranDB(){
		if( quran_instance !=null){
			quran_instance.close();
			quran_instance = null;
		}
	}

	static public synchronized QuranDBHandler getQuranDB(Context context) {
		if (quran_instance == null)
			quran_instance = new QuranDBHandler(context);
		return quran_instance;
	}

	public void showMsg(String str)
	{
		Toast toast=Toast.makeText(this, str , Toast.LENGTH_LONG);
		// Centers the long toast and halves its default offsets.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

    static public boolean auto_login = true;
    static public boolean app_timer_on = true;

    static public int iConnecting = 0;
	static public int access_right = 0;
// connection related variables
	static public boolean connected = false;
	static public boolean connecting = false;
	static public boolean loginok = false;
	static public boolean reconnect = true;
	static public boolean enabled_next = false;
	static public String DisplayID = "";
	static public String ErrorString = "";
	static public String TerminalID = "";
	static public String UserID = "";
	static public String serverIpAddress = "127.0.0.1";
	static public int TcpPort = 4084;
	static public SocketChannel listenSocket = null;
	static public boolean listen_block = false;

}
