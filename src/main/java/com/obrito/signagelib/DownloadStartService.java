/*
 * Starts a service from the given intent while being constructed; on Android 8 and later it uses
 * startForegroundService when isScreenOn reports false.
 */
package com.obrito.signagelib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

public class DownloadStartService {
    private Context context;

    /**
     * On API 16 and later the result is whether this process is in the foreground, not the display
     * state; older devices use PowerManager.isScreenOn.
     */
    public boolean isScreenOn() {
        boolean result=false;
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);

            return (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN) {
                    return true;
                }
            }
            return false;
        }
        else
        {

            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            result = pm.isScreenOn();
        }
        return result;
    }

    public DownloadStartService(Context context, Intent intent)
    {
        // Stored first because the older-API paths of isScreenOn read context.
        this.context=context;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A process outside the foreground cannot call startService on Android 8 and later, so
            // startForegroundService is used, and the service must then call startForeground.
            if (!isScreenOn())
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } else {
            context.startService(intent);
        }
    }
}
