package com.obrito.actifsignage;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;

import java.lang.reflect.Field;

/**
 * Clears the process-wide state BravivexApplication keeps in statics, as a new process starts
 * with none: Robolectric runs every test in one process.
 */
public class AppState {

    public static void reset() {
        try {
            Field helper = field("instance");
            DatabaseHandler db = (DatabaseHandler) helper.get(null);
            if (db != null) db.close();
            helper.set(null, null);
            BravivexApplication.closeQuranDB();
            field("deviceId").set(null, "");
            field("cloud_id").set(null, "0");
            field("last_granted").set(null, false);
            FileAsync.bloading = false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = BravivexApplication.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
