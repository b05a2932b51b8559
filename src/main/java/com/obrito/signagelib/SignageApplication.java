/*
 * Application class holding process-wide static state: network flags, a thread counter, a
 * local-login flag, a per-user status map and a profile id, each read and written through
 * synchronized static methods. onCreate stores the context and package info, then loads the client
 * identity fields from the database.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.UserStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SignageApplication extends BravivexApplication {
	
	
	public static String Password;
	
	public static int        checkAliveInterval=5*60;
	public static int        TcpAltPort = 4082;
	public static String	 QOSUserID = "";

	public static boolean network_connected=false;

	
	/**
	 * Synchronized static methods lock on the class, so the counter cannot be changed by two
	 * threads at once.
	 */
	public static synchronized void set_thread_increment() {total_thread++;}

	public static synchronized void  set_thread_decrement() {total_thread--;}

    public static synchronized int get_active_thread() {return total_thread;}
    
    public static synchronized boolean get_network_connection() {return network_connected;}
        
    public static synchronized boolean get_enable_local_login() { return enable_local_login;}
    
    public static synchronized void set_enable_local_login(boolean status) { enable_local_login=status;}
    
    private static int	total_thread=0;
    
	public static int total_event=0;
	
	public static boolean LogStatus=false;

	private static boolean enable_local_login=false;

	private static PackageInfo pInfo=null;
	
	private static DatabaseHandler instance = null;
	
    @Override
	public void onCreate() {
		super.onCreate();
		// If the package lookup fails, pInfo stays null.
		try {
			mContext = this;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}

		DatabaseHandler helper = getHelper(this);
		// Loads client identity and queue login password from the database at startup; the display id reuses the user id.
		QOSUserID = helper.get_meta_data("client","qos_userid");
		TerminalID = helper.get_meta_data("client","terminalid","display");
		UserID= helper.get_meta_data("client","userid","display");
		Password= helper.get_meta_data("client","password","123");
		DisplayID= UserID ;
    }
    
    public static Context getContext() {
    	return mContext;
     }
    
    public static boolean getConnectionStatus() {
    	return connected;
    }
    
    public static synchronized void  setNetworkConnection(boolean status) {
    	network_connected=status;
	}
    
    public void showMsg(String msg) {
    	
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(this, msg, duration);
		// Centres the toast on both axes, using half the default offsets.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}
    
	public static synchronized UserStatus get_user_status(String key) {
		return (UserStatus) user_status.get(key);
	}

	/**
	 * The first status for a user_id is stored as given; later calls copy availability,
	 * terminal_label and last_time_changed into that same object, so references held earlier see
	 * the change.
	 */
	public static synchronized void set_user_status(UserStatus data) {
		UserStatus temp = (UserStatus) user_status.get(data.user_id);
		if (temp == null)
			user_status.put(data.user_id, data);
		else {
			temp.availability = data.availability;
			temp.terminal_label = data.terminal_label;
			temp.last_time_changed = data.last_time_changed;
		}
	}

	/**
	 * Raw map, hence the casts in the accessors.
	 */
	private static Map user_status = Collections
			.synchronizedMap(new HashMap<String, UserStatus>());
	
	private static String profile_id="";
	
	public static synchronized void set_userid(String newid) {
		   profile_id=newid;
	}
	
	public static synchronized String get_userid() {
		return profile_id;
	}
}
