/*
 * Handles the boot-completed broadcast. The app is started only when the stored auto-start flag is
 * "1" and a non-empty venue id is stored. On API 26+ the first branch opens MainActivity in a new
 * task; older versions start OnceService. A case-insensitive match on the action starts
 * OnceService, as a foreground service on API 26+.
 */
package com.obrito.actifsignage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

public class BootReceiver extends BroadcastReceiver {

   /**
    * Once set true, it stays true for the life of this receiver instance.
    */
   private boolean enable_auto_start=false;

   @Override
   public void onReceive(Context context, Intent bootintent) {
      if (bootintent != null) {
         Log.d("boot.receiver", "received");
         if (Intent.ACTION_BOOT_COMPLETED.equals(bootintent.getAction())) {

            DatabaseHandler mOpenHelper=BravivexApplication.getHelper(context);

            // A missing flag reads as "0", so auto-start is off unless it was saved.
            String enable_start=mOpenHelper.get_meta_data("signage", "enable_auto_start","0");
            if(enable_start.equals("1")){
               enable_auto_start=true;
            }
            if(enable_auto_start) {
               // The empty default means the device must have a saved venue id.
               if(mOpenHelper.get_meta_data("signage","venueid","").length()>0){
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     Log.i("Starting","startForeGround!:Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);
                     try {
                        Intent serviceIntent = new Intent(context, MainActivity.class);

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // receiver's non-activity context.
                        serviceIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(serviceIntent);
                     }catch (Exception ex){
                        Log.d("Starting",""+ex.getMessage());
                     }
                  } else {
                     context.startService(new Intent(context, OnceService.class));
                  }
               }
            }
         } else if(bootintent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {

            DatabaseHandler mOpenHelper=BravivexApplication.getHelper(context);

            String enable_start=mOpenHelper.get_meta_data("signage", "enable_auto_start","0");
            if(enable_start.equals("1")){
               enable_auto_start=true;
            }

            if(enable_auto_start) {
               if(mOpenHelper.get_meta_data("signage","venueid","").length()>0) {

                  Intent serviceIntent = new Intent(context, OnceService.class);

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     context.startForegroundService(serviceIntent);
                  } else {
                     context.startService(serviceIntent);
                  }
               }
            }
         }
      }
   }
}
