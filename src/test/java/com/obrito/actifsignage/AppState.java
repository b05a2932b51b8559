package com.obrito.actifsignage;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.obrito.signagelib.PlugginManager;
import com.obrito.signagelib.SignageApplication;

import java.lang.reflect.Field;

/**
 * Clears the process-wide state the app keeps in statics (BravivexApplication, the event count
 * and the plugin rounds), as a new process starts with none: Robolectric runs every test in one
 * process.
 */
public class AppState {

    /**
     * The database is closed before the instance is cleared, so the next getHelper opens a fresh
     * one.
     */
    public static void reset() {
        try {
            Field helper = field("instance");
            DatabaseHandler db = (DatabaseHandler) helper.get(null);
            if (db != null) db.close();
            helper.set(null, null);
            BravivexApplication.closeQuranDB();
            // These are the values the next test starts from.
            field("deviceId").set(null, "");
            field("cloud_id").set(null, "0");
            field("last_granted").set(null, false);
            FileAsync.bloading = false;
            SignageApplication.total_event = 0;
            // The plugin rounds go back to -1, like the statics above.
            field(PlugginManager.class, "pluggin_index").set(null, -1);
            field(PlugginManager.class, "pluggin_sync_index").set(null, -1);
        } catch (Exception e) {
            // A renamed or missing field fails the test instead of leaving state behind.
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        return field(BravivexApplication.class, name);
    }

    /**
     * setAccessible lets private statics be read and written.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
