/*
 * Exercises the meta_data key-value store reached through BravivexApplication.getHelper: reads of
 * missing keys, overwriting, and deleting by keys and by row id.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.obrito.actifsignage.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @After
    public void tearDown() {
        AppState.reset();
    }

    @Test
    public void metaStoreReadsSavesAndDeletes() {
        DatabaseHandler db = BravivexApplication.getHelper(RuntimeEnvironment.getApplication());
        // A missing key reads as "" in the two-argument form and as the given default in the
        // three-argument form.
        assertEquals("", db.get_meta_data("client", "terminalid"));
        assertEquals("display", db.get_meta_data("client", "terminalid", "display"));

        db.save_meta_data("client", "terminalid", "T1");
        // Saving the same pair again replaces its value rather than adding a row, so client holds
        // two rows, not three.
        db.save_meta_data("client", "terminalid", "T2");
        db.save_meta_data("client", "userid", "U1");
        assertEquals("T2", db.get_meta_data("client", "terminalid", "display"));
        Cursor c = db.getReadableDB().rawQuery("Select id from meta_data where meta_id='client'", null);
        assertEquals(2, c.getCount());
        c.close();

        db.delete_meta_data_entry("client", "terminalid");
        assertEquals("", db.get_meta_data("client", "terminalid"));
        assertEquals("U1", db.get_meta_data("client", "userid"));

        c = db.getReadableDB().rawQuery("Select id from meta_data where meta_id='client' and meta_key='userid'", null);
        c.moveToFirst();
        // The row id is read back as a string and passed as is.
        db.delete_meta_data_by_id(c.getString(0));
        c.close();
        assertEquals("none", db.get_meta_data("client", "userid", "none"));
    }
}
