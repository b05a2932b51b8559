package com.obrito.actifsignage;

import android.os.Looper;
import android.util.Log;

import com.bravivex.lib.BravivexApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app the way the device does, under Robolectric as the host: Robolectric creates the
 * Application (SignageApp) from the manifest; this class does the host's part only (idles the
 * main looper) and stops by itself. The app's log goes to stdout (-Drobolectric.logging=stdout).
 * Until the activities and the service are in the build, it starts the Application alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        SignageApp app = (SignageApp) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Log.i("Launcher", "started " + app.getPackageName() + ", device id "
                + BravivexApplication.getHelper(app).get_meta_data("device", "id"));
    }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Launcher.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
