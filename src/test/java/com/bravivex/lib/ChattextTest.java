/*
 * Builds records in the line format Chattext parses, then checks that one Init over several
 * records, grouped by ".." lines, gives them back one FillNext at a time with their fields and
 * Base64 payload restored.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChattextTest {

    /** one record as BaseService.ProcessInitialization writes it, payload in BF lines of 60 bytes */
    private static String record(String text, int cmd, String from, String to, int status, int mode, String room, byte[] payload) {
        // Each field is a two-letter key, a space, its value and CRLF; a line holding only "."
        // closes the record.
        String s = "TX " + text + "\r\nCD " + cmd + "\r\nFR " + from + "\r\nTO " + to + "\r\nST " + status + "\r\nMD " + mode + "\r\nRM " + room + "\r\n";
        if (payload != null) {
            s += "SZ " + payload.length + "\r\n";
            int offset = 0;
            // The do-while writes at least one BF line, so a zero-length payload still gives one;
            // 150 bytes give chunks of 60, 60 and 30, and SZ states the total.
            do {
                int n = Math.min(60, payload.length - offset);
                s += "BF " + Base64.encodeBytes(payload, offset, n) + "\r\n";
                offset += n;
            } while (offset < payload.length);
        }
        return s + ".\r\n";
    }

    @Test
    public void readsBackEachRecordOfABatch() {
        byte[] payload = new byte[150];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
        String batch = record("/call", 201, "server", "display", 1, 3, "Room 2", payload)
                + record("/resetall", 7, "server", "display", 0, 0, "", null) + "..\r\n"
                + record("/nqueue", 9, "server", "display", 0, 2, "A", null) + "..\r\n";

        Chattext cht = new Chattext("");
        cht.Init(batch);
        // FillNext returns 1 each time it fills the public fields from a record and 0 once none is
        // left.
        assertEquals(1, cht.FillNext());
        assertEquals("/call", cht.Text);
        assertEquals(201, cht.command_id);
        assertEquals("server", cht.Fromid);
        assertEquals("display", cht.To);
        assertEquals(1, cht.Status);
        assertEquals(3, cht.Mode);
        assertEquals("Room 2", cht.Room);
        assertEquals(150, cht.Size);
        assertArrayEquals(payload, cht.ByteArray.toByteArray());

        assertEquals(1, cht.FillNext());
        assertEquals("/resetall", cht.Text);
        assertEquals(7, cht.command_id);
        assertEquals(0, cht.Status);
        assertEquals("", cht.Room);
        // The second record has no payload, so an empty ByteArray shows the first record's bytes
        // are not carried over.
        assertEquals(0, cht.ByteArray.size());

        // a second batch in the same read
        assertEquals(1, cht.FillNext());
        assertEquals("/nqueue", cht.Text);
        assertEquals("A", cht.Room);

        assertEquals(0, cht.FillNext());
    }
}
