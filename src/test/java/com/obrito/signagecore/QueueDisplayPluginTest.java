/*
 * Tests that calls sent to the queue display fill its numbered board units newest first, and that
 * recalling a number already shown moves it back to the top without adding it twice. call() builds
 * the SERVICE_UPDATE intent in the serialized PHP array form the plugin reads, and text() reads a
 * board unit's text only after asserting that the unit is visible. The test uses one AppHost,
 * which tearDown stops before resetting AppState so that later tests start from a fresh state.
 */
package com.obrito.signagecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.obrito.actifsignage.AppState;
import com.obrito.actifsignage.GLMainSignage;
import com.obrito.actifsignage.AppHost;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueueDisplayPluginTest {
    AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        AppState.reset();
    }

    /**
     * SERVICE_UPDATE 10 as OnceServiceCore.play_sound sends it for a /call from the queue server:
     * the call's PHP array with time_start added, serialized, and its queue_num.
     */
    static Intent call(String num, String counter) {
        String[][] f = {{"queue_num", num}, {"terminal_label", counter}, {"kaunter_name", counter},
                {"kaunter_id", "7"}, {"room", ""}, {"section", ""}};
        // The result is an outer array whose only entry, at index 0, holds f.length string pairs;
        // for example, "queue_num" is written as s:9:"queue_num". Each length prefix is the Java
        // string length, which equals PHP's byte count only for ASCII values like these.
        StringBuilder text = new StringBuilder("a:1:{i:0;a:" + f.length + ":{");
        for (String[] kv : f)
            text.append("s:").append(kv[0].length()).append(":\"").append(kv[0]).append("\";s:")
                    .append(kv[1].length()).append(":\"").append(kv[1]).append("\";");
        text.append("}}");
        MixedArray x = Pherialize.unserialize(text.toString()).toArray();
        // time_start goes into the outer array next to index 0, not into the call record.
        x.put("time_start", System.currentTimeMillis());
        Intent intent = new Intent("SERVICE_UPDATE");
        intent.putExtra("update_type", 10);
        // Reading queue_num back from the parsed record keeps this extra equal to the number
        // inside the serialized payload.
        intent.putExtra("queue_num", x.getArray(0).getString("queue_num"));
        intent.putExtra("serialize", Pherialize.serialize(x));
        return intent;
    }

    static String text(GLMainSignage r, String id) {
        TextObject t = r.tm.getObject(id);
        // The id is the assertion message, so a failure names the unit that was hidden.
        assertTrue(id, t.visible);
        return t.text;
    }

    @Test
    public void calledNumberShowsOnTheBoardNewestFirst() {
        // a queue display venue; its profile sync builds the board's units
        BravivexApplication.getHelper(RuntimeEnvironment.getApplication()).save_meta_data("venue", "profile",
                "{\"name\":\"Clinic\",\"queue_display_mode\":1,\"queue_sys_enabled\":1}");
        GLMainSignage r = host.openScreen();
        assertTrue(r.queue_display_mode);
        r.queueDisplayPlugin.create_q_display_unit(true);
        host.startedFrames(2);
        // The unit exists and is visible before any call, but it shows empty text.
        assertEquals("", text(r, "qunit_number_1"));

        r.queueDisplayPlugin.doDisplayNumber(call("1023", "KAUNTER 3"));
        host.startedFrames(1);
        assertEquals("1023", r.queueDisplayPlugin.queue_num);
        assertEquals("1023", text(r, "qunit_number_1"));
        assertEquals("KAUNTER 3", text(r, "qunit_counter_1"));
        assertEquals("", text(r, "qunit_number_2"));

        // the next call goes on top, the earlier one moves down
        r.queueDisplayPlugin.doDisplayNumber(call("2001", "KAUNTER 1"));
        host.startedFrames(1);
        assertEquals("2001", text(r, "qunit_number_1"));
        assertEquals("KAUNTER 1", text(r, "qunit_counter_1"));
        assertEquals("1023", text(r, "qunit_number_2"));
        assertEquals("KAUNTER 3", text(r, "qunit_counter_2"));

        // a recall of the same number at the same counter moves it back to the top, once
        r.queueDisplayPlugin.doDisplayNumber(call("1023", "KAUNTER 3"));
        host.startedFrames(1);
        assertEquals("1023", text(r, "qunit_number_1"));
        assertEquals("2001", text(r, "qunit_number_2"));
        assertEquals("", text(r, "qunit_number_3"));
        // The recall replaced the earlier 1023 entry instead of adding a third one, so the list
        // holds two calls and unit 3 stays empty.
        assertEquals(2, r.queueDisplayPlugin.queue_list.size());
    }
}
