/*
 * Runs the main screen of a signage player app: it prepares local metadata and a bundled database,
 * then asks for camera, overlay and Bluetooth permissions and decides whether to show an
 * activation key screen or start the signage service. onCreate calls storageGranted first, which
 * loads the device id, installs the database and fetches the Firebase messaging token. Each
 * onResume calls get_activation_key, which waits for the token and then runs
 * display_activation_key to switch between the key layer, the start layer and the bottom control.
 * A local broadcast receiver, registered in onResume and removed in onPause, takes service updates
 * that carry a venue id, a key id or a JSON key and updates the same layers. Permission answers
 * come back through onRequestPermissionsResult, which chains the next request (camera, then
 * overlay) by request code.
 */
package com.obrito.actifsignage;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrito.signagelib.SignageApplication;
import com.androidquery.AQuery;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer-based activity that also listens for navigation menu clicks (settings dialog, logout,
 * exit).
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * pick the next step, so each must stay distinct.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_CODE_LOCATION = 2;
    private static final int REQUEST_CODE_EXTERNAL_CAMERA = 4;
    /**
     * Shared by both Bluetooth permission arrays, so the result handler sees the same code
     * whichever array findBT requested.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 5;
    /**
     * Location permissions requested for Bluetooth below Android 12 (API 31,
     * Build.VERSION_CODES.S).
     */
    private static final String[] BLE_PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * On Android 12 and later, scanning and connecting need their own runtime permissions,
     * requested together with fine location.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = {

            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Static so the id survives the activity being recreated in the same process; filled by
     * storageGranted from metadata or from SignageApplication.getDeviceId.
     */
    static String deviceId = null;
    /**
     * Firebase messaging token; an empty string means it has not been fetched yet, which is what
     * storageGranted and get_activation_key test before starting an async fetch.
     */
    static String deviceToken = "";

    /**
     * Metadata store used for every get_meta_data/save_meta_data call; set in storageGranted, so
     * that method must run before anything that reads it.
     */
    private DatabaseHandler mOpenHelper;
    SignageApplication mApplication = null;

    private String user_id = "";
    /**
     * Mirror of the "signage"/"enable_auto_start" metadata ("1" means true), refreshed in
     * display_activation_key and edited in the settings dialog.
     */
    private boolean enable_auto_start = false;
    private String TAG = "mainActivity";
    MenuItem language = null;
    /**
     * signage_launched, relaunch_count and last_launch_time together limit automatic service
     * starts; display_activation_key clears the first two once more than 180 seconds pass after
     * last_launch_time.
     */
    private boolean signage_launched = false;
    private int relaunch_count = 0;
    private long last_launch_time = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Firebase must be initialised before FirebaseMessaging.getInstance is used here and in
        // storageGranted.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        mApplication = (SignageApplication) getApplication();

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is hidden but still passed to the drawer toggle, which needs it to sync the
        // drawer indicator.
        toolbar.setVisibility(View.GONE);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Called before the navigation header is filled, because it sets deviceId, which the
        // header shows, and mOpenHelper, which checkPermission uses.
        storageGranted();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        AQuery aq = new AQuery(headerView);
        // AQuery binds to the header view so the device id text can be set by id inside it.
        aq.id(R.id.device_id).text(deviceId);
        navigationView.setNavigationItemSelectedListener(this);

        // Hides layers not used on this screen; display_activation_key later decides which of key
        // layer, start layer and bottom control are visible.
        findViewById(R.id.fragment_scroll_id).setVisibility(View.GONE);
        findViewById(R.id.event_list_buttons4).setVisibility(View.GONE);
        ImageButton imageButton = (ImageButton) findViewById(R.id.id_search);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText editText = (EditText) findViewById(R.id.edit_search);
                String srch = "";
                try {
                    // Percent-encodes the search text as UTF-8; the exception can only arise for
                    // an unknown charset name.
                    srch = URLEncoder.encode(editText.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                }


            }
        });
        findViewById(R.id.fab).setVisibility(View.GONE);
        findViewById(R.id.bottom_control).setVisibility(View.GONE);
        // Runtime permission requests only exist from API 23, so below it neither the camera
        // request nor the overlay check runs here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Do something for api 23 and newer versions than api 23

            Log.e(TAG, "SDK_INT >= 23");
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // this device has a camera.
                Log.d("Camera test", "Camera available!");
                // If camera permission is missing it is requested first and checkPermission runs
                // later from onRequestPermissionsResult; otherwise the overlay check runs at once.
                if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    // request CAMERA permission.
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CODE_EXTERNAL_CAMERA);
                } else {
                    Log.i(TAG, "ACCESS_FINE_LOCATION GRANTED");
                    checkPermission();
                }
            } else {
                checkPermission();
            }

        }


        // findBT is only attempted on hardware that reports Bluetooth support.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            findBT();

        }
    }

    BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Logs whether classic Bluetooth and BLE are present, then requests the permission set for the
     * running Android version if BLUETOOTH_CONNECT is not granted; the answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_BLUETOOTH. Any exception is logged and the
     * method returns false on every path.
     */
    boolean findBT() {
        try {

            if (!(getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH))) {
                Log.d(TAG, "bluetooth_not_supported SDK:" + Build.VERSION.SDK_INT);

            }

            //If the hardware supports BLE, you will get a positive result and vice versa
            if (!(getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE))) {
                Log.d(TAG, "ble_not_supported SDK:" + Build.VERSION.SDK_INT + " Build.VERSION_CODES.S:" + Build.VERSION_CODES.S);
            }
            Log.d(TAG, "Bluetooth: findBT SDK:" + Build.VERSION.SDK_INT + " Build.VERSION_CODES.S:" + Build.VERSION_CODES.S);
            // From API 31 the Android 12 set (scan, connect, fine location) is requested; below it
            // the location-only set is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Bluetooth: permission not allow SDK:" + Build.VERSION.SDK_INT);
                    ActivityCompat.requestPermissions(this, ANDROID_12_BLE_PERMISSIONS, REQUEST_CODE_BLUETOOTH);

                } else {
                    Log.d(TAG, "Bluetooth: permission allow SDK:" + Build.VERSION.SDK_INT);

                }


            } else {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Bluetooth: permission not allow SDK:" + Build.VERSION.SDK_INT);
                    ActivityCompat.requestPermissions(this, BLE_PERMISSIONS, REQUEST_CODE_BLUETOOTH);
                }
            }


        } catch (Exception exc) {
            Log.d(TAG, "Bluetooth: error." + exc.getMessage());
        }

        return false;

    }

    /**
     * Opens the system screen where the user can allow this package to draw over other apps,
     * addressed by a "package:" URI; if no activity handles that intent the failure is only
     * logged.
     */
    public void openoverlayPermissionActivityForResult() {
        try {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
            overlayPermissionActivityResultLauncher.launch(intent);
        } catch (ActivityNotFoundException anf) {
            Log.d(TAG, "checkPermission:5 openoverlayPermissionActivityForResult:" + anf.getMessage());
        }

    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires; the returned result code is not acted on.
     */
    ActivityResultLauncher<Intent> overlayPermissionActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            result.getResultCode();
                        }
                    });

    /**
     * On Android 10 (Q) and later, records "appoverlay"/"requested" as "2" and, when overlay
     * drawing is not yet allowed, opens the overlay settings screen after a delay. Below Q it does
     * nothing.
     */
    public void checkPermission() {
        // Check if Android Q or higher
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Log.d(TAG, "checkPermission:1");
            // Both branches save the same marker, so it is written whether or not overlay
            // permission is already granted.
            if (Settings.canDrawOverlays(this)) {
                Log.d(TAG, "checkPermission:3 canDrawOverlays:true");
                mOpenHelper.save_meta_data("appoverlay", "requested", "2");


            } else {

                Log.d(TAG, "checkPermission:2");
                mOpenHelper.save_meta_data("appoverlay", "requested", "2");
                // open the overlay permission settings after a short delay
                new CountDownTimer(1500, 100) {
                    public void onTick(long millisUntilFinished) {
                        Log.d(TAG, "interval");
                    }

                    public void onFinish() {
                        Log.d(TAG, "checkPermission:3");
                        openoverlayPermissionActivityForResult();
                    }
                }.start();


            }
        }
    }


    /**
     * Loads identity data from the metadata store, installs the bundled database once, and makes
     * sure the Firebase token is stored. Called from onCreate and again when storage permission is
     * granted.
     */
    void storageGranted() {
        mOpenHelper = BravivexApplication.getHelper(this);
        deviceId = mOpenHelper.get_meta_data("device", "id");
        // An empty stored id falls back to the id computed by SignageApplication.
        if (deviceId.length() == 0) {
            deviceId = SignageApplication.getDeviceId(this);
        }
        user_id = mOpenHelper.get_meta_data("profile", "user_id");
        // "0" is the default when no generation is stored, so the database copy runs on first
        // start only.
        String db_gen = mOpenHelper.get_meta_data("db", "gen", "0");

        if (db_gen.equals("0")) {
            //copy db
            installDatabaseFromAssets(this, false);
            // The generation flag is saved right after the call whatever the copy did, so later
            // starts skip installDatabaseFromAssets.
            mOpenHelper.save_meta_data("db", "gen", "1");
        }
        // With no cached token an async fetch is started; the token is saved only when it
        // completes successfully, so callers cannot rely on it being stored when this method
        // returns.
        if (deviceToken.length() == 0) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("token", "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            // Get new FCM registration token
                            deviceToken = task.getResult();
                            // Marks the stored token as updated ("ok") alongside its value.
                            mOpenHelper.save_meta_data("token", "value", deviceToken);
                            mOpenHelper.save_meta_data("token", "update", "ok");
                        }
                    });

        } else {
            mOpenHelper.save_meta_data("token", "value", deviceToken);
            mOpenHelper.save_meta_data("token", "update", "ok");
        }


    }

    /**
     * Copies the "quran.db" asset into the app's databases folder as "actif_quran", closing the
     * open database first and reopening it at the end. With override false an existing file is
     * kept; with true it is deleted and recopied.
     */
    public void installDatabaseFromAssets(Context context, boolean override) {
        FileOutputStream out = null;
        InputStream is = null;
        // Closing first keeps the file from being in use while it is deleted or overwritten.
        BravivexApplication.closeQuranDB();

        String dbpath = "/data/data/" + context.getPackageName() + "/databases/actif_quran";
        File dbfile = new File(dbpath);

        // delete existing database
        if (override && dbfile.exists()) dbfile.delete();

        // Only copies when no file is present, so a false override on an installed database goes
        // straight to reopening.
        if (!dbfile.exists()) {
            // copy database
            try {
                is = context.getAssets().open("quran.db");
                if (is != null) {
                    out = new FileOutputStream(dbfile);

                    byte[] buff = new byte[1024];
                    int len = 0;
                    // read returns -1 at the end of the stream (or 0), which stops the loop; each
                    // pass writes only the len bytes actually read from the 1024-byte buffer.
                    while ((len = is.read(buff)) > 0) {
                        out.write(buff, 0, len);
                    }
                }
            } catch (Exception ex) {

            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception ex) {
                }
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                }
            }
        }

        // reopen the database
        BravivexApplication.getQuranDB(this);
    }


    /**
     * Chooses what the main screen shows from the stored "signage" metadata and either starts
     * OnceService or waits for the confirmation button. Runs on every resume through
     * get_activation_key, so the relaunch counters keep repeated resumes from restarting the
     * service.
     */
    void display_activation_key() {

        Log.d("start_signage", "check again relaunch_count:" + relaunch_count);
        // 180 * 1000 = 180000 ms, three minutes; since last_launch_time starts at 0, the first
        // call in a process always resets the counters.
        if (System.currentTimeMillis() - last_launch_time > (180 * 1000)) {
            Log.d("start_signage", "reset relaunch_count");
            signage_launched = false;
            relaunch_count = 0;
        }
        String first_time = mOpenHelper.get_meta_data("signage", "first_time", "0");
        String venueid = mOpenHelper.get_meta_data("signage", "venueid", "");
        // An empty venue id is replaced by the SHARED_VENUE string resource and saved, so later
        // calls read the stored value.
        if (venueid.length() == 0) {
            venueid = getString(R.string.SHARED_VENUE);
            mOpenHelper.save_meta_data("signage", "venueid", venueid);
        }

        String venue_activated = mOpenHelper.get_meta_data("signage", "venue_activated", "");

        String enable_auto_start_str = mOpenHelper.get_meta_data("signage", "enable_auto_start", "0");

        // Only the exact string "1" enables auto start; any other stored value disables it.
        if (enable_auto_start_str.equals("1")) {
            enable_auto_start = true;
        } else {
            enable_auto_start = false;
        }
        Log.d("start_signage", "onresume:" + venueid + " enable_auto_start:" + enable_auto_start + " relaunch_count:" + relaunch_count + " signage_launched:" + signage_launched + " first_time:" + first_time);


        boolean auto_start = false;
        // When first_time is "1" and auto start is enabled, the service is started straight away
        // on the first call in each window. Otherwise, and on later calls, only the key layer is
        // shown, waiting for a click on the confirmation button.
        if (first_time.equals("1")) {
            auto_start = enable_auto_start;
            Log.d("start_signage", "auto_start:" + venueid);
            // Auto start fires once per window: the service is started, signage_launched is set
            // and the time recorded, so the next call within 180 seconds falls to the else branch.
            if (auto_start && !signage_launched) {
                findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
                findViewById(R.id.start_layer).setVisibility(View.GONE);

                Log.d("start_signage", "start_service:" + venueid);
                Intent service_intent = new Intent(MainActivity.this, OnceService.class);
                startService(service_intent);
                relaunch_count++;
                signage_launched = true;
                last_launch_time = System.currentTimeMillis();
                // After starting the service the key layer is shown again with a confirmation
                // button that can start the service once more.
                findViewById(R.id.unique_key_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_control).setVisibility(View.GONE);
                findViewById(R.id.start_layer).setVisibility(View.GONE);
                Button b4 = (Button) findViewById(R.id.confirmation_key);
                b4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                        findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        Intent service_intent = new Intent(MainActivity.this, OnceService.class);
                        startService(service_intent);
                        relaunch_count++;
                        // The counter includes the automatic start, so e.g. after one auto start a
                        // third click makes it 4 (> 3), which sets signage_launched and restarts
                        // the 180-second window.
                        if (relaunch_count > 3) {
                            signage_launched = true;
                            last_launch_time = System.currentTimeMillis();

                        }
                    }
                });

            } else {
                // Auto start disabled or already done in this window: show the key layer and start
                // the service only on a click.
                findViewById(R.id.unique_key_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_control).setVisibility(View.GONE);
                findViewById(R.id.start_layer).setVisibility(View.GONE);
                Button b4 = (Button) findViewById(R.id.confirmation_key);
                b4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                        findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        Intent service_intent = new Intent(MainActivity.this, OnceService.class);
                        startService(service_intent);
                        relaunch_count++;
                        if (relaunch_count > 3) {
                            signage_launched = true;
                            last_launch_time = System.currentTimeMillis();
                        }
                        // Saving first_time as "1" after a click makes the next call take the
                        // first_time branch above.
                        mOpenHelper.save_meta_data("signage", "first_time", "1");
                    }
                });
            }
        } else {
            // Only "0" gets the confirmation listener here; any other value that is not "1" just
            // falls through to the activation check below.
            if (first_time.equals("0")) {
                findViewById(R.id.unique_key_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_control).setVisibility(View.GONE);
                findViewById(R.id.start_layer).setVisibility(View.GONE);
                Button b4 = (Button) findViewById(R.id.confirmation_key);
                b4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                        findViewById(R.id.bottom_control).setVisibility(View.VISIBLE);
                        findViewById(R.id.start_layer).setVisibility(View.GONE);
                        Intent service_intent = new Intent(MainActivity.this, OnceService.class);
                        startService(service_intent);
                        relaunch_count++;
                        if (relaunch_count > 3) {
                            signage_launched = true;
                            last_launch_time = System.currentTimeMillis();
                        }
                        mOpenHelper.save_meta_data("signage", "first_time", "1");
                    }
                });
            }
            // No venue activation yet: the start layer is shown and an activation key is requested
            // from the server with the current token, which may still be empty if the fetch
            // failed.
            if (venue_activated.length() == 0) {
                findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                findViewById(R.id.bottom_control).setVisibility(View.GONE);
                findViewById(R.id.start_layer).setVisibility(View.VISIBLE);
                ChkServer ChkAc = new ChkServer(this, "https://www.signage-host.example/", "apps");
                ChkAc.thread_safe = true;
                ChkAc.get_activation_key(deviceToken);
            } else {
                findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                // When the venue is already activated the start layer is shown and no server
                // request is made.
                findViewById(R.id.bottom_control).setVisibility(View.GONE);
                findViewById(R.id.start_layer).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Makes sure a token fetch has been attempted before display_activation_key runs; with a
     * cached token it calls it at once, otherwise from the fetch callback.
     */
    void get_activation_key() {
        if (deviceToken.length() == 0) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("token", "Fetching FCM registration token failed", task.getException());

                            } else {
                                // Get new FCM registration token
                                deviceToken = task.getResult();
                                mOpenHelper.save_meta_data("token", "value", deviceToken);
                                mOpenHelper.save_meta_data("token", "update", "ok");


                            }
                            // Called in both outcomes, so the screen is still updated when the
                            // token fetch fails.
                            display_activation_key();
                        }
                    });

        } else {
            display_activation_key();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each permission answer leads to the next request: location or storage leads to camera,
        // and camera leads to the overlay check. Only grantResults[0] is read, and an empty array
        // (a cancelled request) ends the chain.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Do something for api 23 and newer versions than api 23

                        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            // request CAMERA permission.
                            requestPermissions(
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CODE_EXTERNAL_CAMERA);
                        } else {
                            checkPermission();
                        }
                    }
                }
                break;
            case REQUEST_CODE_EXTERNAL_STORAGE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Log.d("packagename", getPackageManager().getPackageInfo(getPackageName(), 0).packageName);
                        // With storage granted, metadata and token setup are redone and the
                        // activation screen refreshed; the package name lookup is for logging and
                        // can only throw for an unknown package.
                        storageGranted();
                        get_activation_key();
                    } catch (PackageManager.NameNotFoundException nf) {
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Do something for api 23 and newer versions than api 23
                        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            // request CAMERA permission.
                            requestPermissions(
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_CODE_EXTERNAL_CAMERA);
                        } else {
                            checkPermission();
                        }
                    }
                }
                break;
            case REQUEST_CODE_EXTERNAL_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                }
                break;
            case REQUEST_CODE_BLUETOOTH:

                // The first Bluetooth result is read into a local but not used further.
                if (grantResults.length > 0) {
                    int BLUETOOTH_CONNECT_Permission = grantResults[0];
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // The receiver object is reused across resumes; it is registered here and removed in
        // onPause, so it only gets updates while the activity is in the foreground.
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("SERVICE_UPDATE");


        LocalBroadcastManager.getInstance(this).registerReceiver(dataUpdateReceiver, intentFilter);
        PackageManager packageManager = getPackageManager();

        packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        // Every resume re-checks the token and re-runs display_activation_key.
        get_activation_key();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dataUpdateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dataUpdateReceiver);

    }

    /**
     * Forwards each message to activity_handleMessage, which a subclass can override since it is
     * protected.
     */
    class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            activity_handleMessage(msg);
        }


    }

    /**
     * Created during activity construction, so it is bound to the looper of the thread that builds
     * the activity.
     */
    protected UpdateHandler mUpdateHandler = new UpdateHandler();

    protected void activity_handleMessage(Message msg) {
        try {
            switch (msg.what) {


            }

        } catch (Exception exc) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private DataUpdateReceiver dataUpdateReceiver = null;

    /**
     * Handles "SERVICE_UPDATE" local broadcasts, switching on the "update_type" extra (default 1,
     * which no case handles).
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("SERVICE_UPDATE")) {
                String meta_value = "";

                int update_type = 1;
                update_type = intent.getIntExtra("update_type", 1);
                Log.d("debug_10", "SERVICE_UPDATE:" + update_type);
                switch (update_type) {


                    // 7500 carries a PHP-serialized array in "meta_value"; when it has a "venueid"
                    // key the venue is saved, first_time is set to "1" and OnceService is started
                    // with the start layer shown.
                    case 7500:
                        meta_value = intent.getStringExtra("meta_value");
                        if (meta_value != null) {
                            Log.d("venueid", meta_value);
                            MixedArray ma = Pherialize.unserialize(meta_value).toArray();

                            if (ma != null) {
                                if (ma.containsKey("venueid")) {
                                    mOpenHelper.save_meta_data("signage", "first_time", "1");
                                    mOpenHelper.save_meta_data("signage", "venueid", ma.getString("venueid"));
                                    findViewById(R.id.unique_key_layer).setVisibility(View.GONE);
                                    findViewById(R.id.bottom_control).setVisibility(View.GONE);
                                    findViewById(R.id.start_layer).setVisibility(View.VISIBLE);
                                    Log.d("actif", "start_service:" + ma.getString("venueid"));
                                    Intent service_intent = new Intent(MainActivity.this, OnceService.class);
                                    startService(service_intent);
                                }
                            }
                        }
                        break;
                    // 7501 carries a serialized array whose "keyid" is shown as the active key,
                    // and the confirmation button label is set.
                    case 7501:
                        meta_value = intent.getStringExtra("meta_value");
                        if (meta_value != null) {
                            Log.d("venueid", meta_value);
                            MixedArray ma2 = Pherialize.unserialize(meta_value).toArray();

                            if (ma2 != null) {
                                if (ma2.containsKey("keyid")) {
                                    ((TextView) findViewById(R.id.active_key)).setText(ma2.getString("keyid"));
                                    ((TextView) findViewById(R.id.confirmation_key)).setText("Confirmation key:");
                                }
                            }
                        }
                        break;
                    // 20001 carries a JSON string; a "key" field shows the key layer with that
                    // key, and unparsable JSON is ignored.
                    case 20001:
                        String json = intent.getStringExtra("json");
                        if (json != null) {
                            Log.d("jso", json);
                            try {
                                JSONObject jobj = new JSONObject(json);
                                if (jobj.has("key")) {
                                    findViewById(R.id.unique_key_layer).setVisibility(View.VISIBLE);
                                    findViewById(R.id.start_layer).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.active_key)).setText(jobj.optString("key"));
                                }
                            } catch (JSONException jex) {

                            }
                        }
                        break;
                }
            }
        }
    }


    /**
     * Reads the comma-separated list of allowed location providers and returns true if it mentions
     * "gps" or "network".
     */
    private boolean checkIfLocationOpened() {
        String provider = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider.contains("gps") || provider.contains("network")) {
            return true;
        }
        return false;
    }

    void continue_getLocation() {

        Log.d("WS", "continue_getLocation");
    }

    /**
     * Schedules an alarm using the strongest call the running Android version offers: exact even
     * in Doze from API 23, a 30 ms delivery window from API 19, and plain set below that, where
     * set is still exact.
     */
    public void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(type, triggerAtMillis, 30, operation);
            Log.d("WS", "setWindow()");
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Log.d("menu", "menu:" + id);

        // Settings dialog: shows the current server address, user id and auto start switch, and on
        // confirm saves them to metadata and copies them into SignageApplication fields.
        if (id == R.id.callbut_setting) {
            Log.d("menu", "menu2:" + id);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View connection_setting = inflater.inflate(R.layout.connection_setting, null);
            AQuery aq = new AQuery(connection_setting);
            aq.id(R.id.id_ipaddress).text(SignageApplication.serverIpAddress);
            aq.id(R.id.id_userid).text(SignageApplication.UserID);
            final Switch sw = (Switch) connection_setting.findViewById(R.id.enable_auto_start);
            sw.setChecked(enable_auto_start);
            alertDialogBuilder.setView(connection_setting);
            alertDialogBuilder
                    .setTitle("Connection Settings")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseHandler db = SignageApp.getHelper(MainActivity.this);
                            db.save_meta_data("client", "terminalid", ((EditText) connection_setting.findViewById(R.id.id_userid)).getText().toString());
                            db.save_meta_data("client", "userid", ((EditText) connection_setting.findViewById(R.id.id_userid)).getText().toString());
                            db.save_meta_data("client", "ipaddress", ((EditText) connection_setting.findViewById(R.id.id_ipaddress)).getText().toString());
                            enable_auto_start = sw.isChecked();
                            // Stored as "1" or "0" to match how display_activation_key reads
                            // "enable_auto_start".
                            if (enable_auto_start) {
                                db.save_meta_data("signage", "enable_auto_start", "1");
                            } else {
                                db.save_meta_data("signage", "enable_auto_start", "0");

                            }


                            mApplication.QOSUserID = db.get_meta_data("client", "qos_userid");
                            mApplication.TerminalID = db.get_meta_data("client", "terminalid", "display");
                            mApplication.UserID = db.get_meta_data("client", "userid", "display");
                            mApplication.DisplayID = mApplication.UserID;
                            mApplication.serverIpAddress = db.get_meta_data("client", "ipaddress", "127.0.0.1");
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        } else if (id == R.id.callbut_login_logout) {
            // Logout clears the login flags (and the first user id when the Facebook flag is set),
            // empties the stored profile link and user id, then closes the activity.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            if (prefs.getBoolean("FACEBOOK", false)) {
                editor.putString("user_id_1", "");
            }
            editor.putBoolean("LOGIN_OK", false);
            editor.putBoolean("FACEBOOK_LINK", false);
            editor.putBoolean("FACEBOOK", false);
            // commit writes synchronously, so the flags are stored before finish runs.
            editor.commit();
            mOpenHelper.save_meta_data("link_file", user_id + "_profile", "");
            mOpenHelper.save_meta_data("profile", "user_id", "");

            finish();

        } else if (id == R.id.callbut_exit) {
            finish();
        }

        // Returning true marks the navigation event as handled.
        return true;
    }

    /**
     * Builds a popup under the toolbar with one entry per JSON object's "desc"; each entry's id is
     * its array index, so a click looks the object up again by id. Entries whose desc cannot be
     * read are left out, but the remaining ids still match their indexes.
     */
    void show_lang_options(final JSONArray jarray) {
        final View item = findViewById(R.id.toolbar);
        PopupMenu popupMenu = new PopupMenu(this, item);
        for (int a = 0; a < jarray.length(); a++) {
            try {
                popupMenu.getMenu().add(0, a, 0, jarray.getJSONObject(a).getString("desc"));
            } catch (JSONException jex) {
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {


                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saves the chosen language code and description to default preferences, then
                    // updates the title of the language menu item.
                    editor.putString("language", jarray.getJSONObject(menuItem.getItemId()).getString("lang"));
                    editor.putString("langdesc", jarray.getJSONObject(menuItem.getItemId()).getString("desc"));

                    editor.commit();
                    language.setTitle("Language - " + jarray.getJSONObject(menuItem.getItemId()).getString("desc"));
                } catch (JSONException jex) {
                }
                return true;
            }
        });
        popupMenu.show();
    }


}
