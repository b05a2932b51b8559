/*
 * Runs ChkServer against a JDK HttpServer on a loopback port, which logs each request's method and
 * body and answers with the test's current status and reply text. ChkServer's results arrive as
 * Messages to a Handler on the main looper, and Robolectric runs that looper only when await idles
 * it. So each test calls a ChkServer method, waits for a set number of messages and then checks
 * their fields, the logged request or the database.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrito.actifsignage.AppState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChkServerTest {
    private HttpServer server;
    private String baseUrl;
    /**
     * status and reply are volatile because the server's handler threads read them while the test
     * thread changes them between calls.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    private final List<String> requests = new ArrayList<String>();
    private final List<Message> got = new ArrayList<Message>();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back when baseUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apps/sc_functions.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                synchronized (requests) {
                    requests.add(ex.getRequestMethod() + " " + body.toString("UTF-8"));
                }
                byte[] out = reply.getBytes("UTF-8");
                ex.sendResponseHeaders(status, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // Only /apps/sc_functions.php is served, so the logged requests come from ChkServer
        // joining this base with the "apps" folder given in chk().
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        AppState.reset();
    }

    private ChkServer chk() {
        ChkServer c = new ChkServer(ctx, baseUrl, "apps");
        c.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        return c;
    }

    /** idles the main looper until count messages arrived (10 s at most) */
    private void await(int count) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit; the final assertEquals also fails if more
        // messages came than expected.
        for (int i = 0; i < 500 && got.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, got.size());
    }

    @Test
    public void venueProfileIsPostedAndRepliedAsWhat6() throws Exception {
        reply = "{\"storyid\":\"7\",\"solat_zone\":\"SGR01\"}";
        ChkServer c = chk();
        c.get_venue_profile("V1");
        await(1);
        assertEquals(6, got.get(0).what);
        assertEquals("SGR01", ((JSONObject) got.get(0).obj).optString("solat_zone"));
        String req = requests.get(0);
        // The body is form-encoded: function id 6 and the venue id first, then deviceid with
        // whatever value follows.
        assertTrue(req, req.startsWith("POST function_id=6&venueid=V1&deviceid="));

        // the portal answers an error, then is down: the caller gets a null profile
        status = 500;
        c.get_venue_profile("V1");
        await(2);
        assertEquals(6, got.get(1).what);
        assertNull(got.get(1).obj);
        // With the server stopped the connection fails, and the caller still gets a what 6
        // message.
        server.stop(0);
        c.get_venue_profile("V1");
        await(3);
        assertEquals(6, got.get(2).what);
        assertNull(got.get(2).obj);
    }

    @Test
    public void syncServerSendsEachRecordThenEnd() throws Exception {
        BravivexApplication.getHelper(ctx).save_meta_data("sync_date", "V1", "2024-01-01 08:00:00");
        reply = "[{\"eventid\":\"e1\",\"count\":1},{\"eventid\":\"e2\",\"count\":1}]";
        chk().sync_server("V1", "test");
        // Two records in the reply plus one closing message make three.
        await(3);
        // The stored sync_date is sent URL-encoded at the end of the body, the space as + and the
        // colon as %3A.
        assertTrue(requests.get(0), requests.get(0).endsWith("&sync_date=2024-01-01+08%3A00%3A00"));
        assertEquals("e1", ((JSONObject) got.get(0).obj).optString("eventid"));
        assertEquals("e2", ((JSONObject) got.get(1).obj).optString("eventid"));
        for (int i = 0; i < 3; i++) {
            assertEquals(161, got.get(i).what);
            // arg1 is 0 for each record and 1 for the closing message.
            assertEquals(i < 2 ? 0 : 1, got.get(i).arg1);
        }
    }

    @Test
    public void solatTableIsStoredThenWhat83() throws Exception {
        reply = "[{\"solat_date\":\"2099-01-01\",\"imsak\":\"05:40\",\"subuh\":\"05:50\",\"syuruk\":\"07:10\",\"zohor\":\"13:15\","
                + "\"asar\":\"16:35\",\"maghrib\":\"19:15\",\"isyak\":\"20:30\"},{\"solat_date\":\"2099-01-02\",\"isyak\":\"20:31\"}]";
        ChkServer c = chk();
        c.areacode = "SGR01";
        c.do_svr_action(83, null, null, true);
        await(1);
        assertEquals(83, got.get(0).what);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST function_id=83&zone=SGR01&date="));
        // The count of 2 matches both rows of the reply, the second stored though it carries only
        // isyak.
        assertEquals(2, BravivexApplication.getHelper(ctx).getSolatTimeCount("SGR01", "2099-01-01"));
    }
}
