/*
 * Checks under Robolectric that the first start stores a UUID-shaped device id in the database
 * meta data, and that a simulated restart reads the same id back.
 */
package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.bravivex.lib.BravivexApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignageAppTest {

    @After
    public void tearDown() {
        // Clears the in-memory state after each test so one run's id cannot carry into the next.
        AppState.reset();
    }

    @Test
    public void firstStartMakesDeviceIdAndRestartKeepsIt() {
        SignageApp app = (SignageApp) RuntimeEnvironment.getApplication();
        String id = BravivexApplication.getDeviceID();
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, BravivexApplication.getHelper(app).get_meta_data("device", "id"));

        // a new process: nothing in memory, the id comes back from the database
        AppState.reset();
        app.onCreate();
        assertEquals(id, BravivexApplication.getDeviceID());
    }
}
