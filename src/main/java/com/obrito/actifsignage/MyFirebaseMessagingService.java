/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is saved in the "token" metadata
 * group and then passed to ChkServer.save_token. A data payload is wrapped in a JSONObject and
 * routed by its "id": ids 7500 and 7501 go out as an in-process SERVICE_UPDATE broadcast, and any
 * other id goes to OnceService. Notification payloads are only logged.
 */
package com.obrito.actifsignage;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when a new FCM token is issued.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Stores the token locally and sends it to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        DatabaseHandler mOpenHelper=BravivexApplication.getHelper(this);
        // The token is stored under the key "venueid" in the "token" group, and "update" is set to
        // empty before save_token runs.
        mOpenHelper.save_meta_data("token","venueid",token);
        mOpenHelper.save_meta_data("token","update","");
        ChkServer chk_server=new ChkServer(this,"https://www.signage-portal.example/","apps");
        chk_server.save_token();
        Log.d("actif","send token to server:"+token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            // Every value in the data map is a string; optInt converts a numeric string such as
            // "7500", and gives 0 when "id" is missing or not numeric.
            JSONObject jsonObject = new JSONObject(data);
            Intent intent;
            int ser_id=jsonObject.optInt("id");
            // Any id other than these two, including 0 for a missing id, is sent to OnceService
            // with the full JSON and meta_value.
            if (ser_id!= 7500 && ser_id!= 7501) {
                Log.e("JSON_OBJECT", jsonObject.toString());

                intent = new Intent(this, OnceService.class);
                intent.putExtra("id", jsonObject.optInt("id"));
                intent.putExtra("json", jsonObject.toString());
                intent.putExtra("meta_value", jsonObject.optString("meta_value"));
                // From API 26 a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else {
                    intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", ser_id);
                    intent.putExtra("meta_value", jsonObject.optString("meta_value"));
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                            .getInstance(this);
                    // LocalBroadcastManager delivers only to receivers registered in this process.
                    localBroadcastManager.sendBroadcast(intent);
            }
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
