/*
 * Stand-in for the signage cloud: the https://www.* hosts that ChkServer, JSONfunctions,
 * DownloadQuranCore and FileAsync call (runs map those names to 127.0.0.1 with target/stubs/hosts and
 * trust target/stubs/cloud.p12). It answers from the files of a data folder that a test or the
 * start run fills; nothing is made up here.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443, any host name. Each request maps to a file of the data folder; 404 when
 * it is absent. Parameters come from the query and the form body.
 * <pre>
 * POST .../sc_functions.php by function_id:
 *   6      profile/&lt;venueid&gt;.json           (its "venue_activated" key is removed)
 *   161    events/&lt;venueid&gt;.json            (only records whose last_sync is later than sync_date)
 *   83     solat/&lt;zone&gt;.json
 *   133    solat_param/&lt;venueid&gt;/&lt;prayer&gt;.json
 *   154    quran/suras.json
 *   155    quran/text/&lt;suraID&gt;_&lt;TranslationID&gt;.json
 *   157    quran/translation/&lt;suraID&gt;_&lt;DatabaseID&gt;.json
 *   20001  refused (403): this stand-in never issues an activation key
 *   20002, 20003, 6000 (token, play report, ticket): recorded only, empty 200 reply
 *   other  (a plugin's cmdid) plugins/&lt;keyid&gt;.json
 * POST /vendor_functions.php           committee/&lt;venueid&gt;.json
 * POST /apps/get_file_size.php         [{"tsize": size of quran/audio/&lt;reciter&gt;/&lt;fileid&gt;}]
 * GET  /apps/download_voice.php        quran/audio/&lt;reciter&gt;/&lt;fileid&gt;
 * GET  /apps/download_theme.php        themes/&lt;id&gt;
 * GET  /apps/getnew_hadith.php         hadith/&lt;countrycode&gt;.json
 * GET  /actif_functions.php (id 2002)  hijri/&lt;country_code&gt;_&lt;year&gt;_&lt;month&gt;.json
 * GET  any other path                  files/&lt;path&gt; (event media, logos), with Range
 * </pre>
 * Every request is recorded as "METHOD host/path?query body" (requests()). hold() makes the link
 * slow: media bodies stop after their first 4 KB until release().
 */
public class CloudServer {
    private final File data;
    private HttpsServer server;
    private ExecutorService pool;
    private final List<String> requests = new ArrayList<String>();
    private volatile CountDownLatch held;

    private CloudServer(File dataDir) {
        data = dataDir;
    }

    public static CloudServer start(File dataDir) throws Exception {
        final CloudServer cloud = new CloudServer(dataDir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream("target/stubs/cloud.p12");
        ks.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        cloud.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        cloud.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        cloud.server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    cloud.answer(ex);
                } finally {
                    ex.close();
                }
            }
        });
        cloud.pool = Executors.newCachedThreadPool();
        cloud.server.setExecutor(cloud.pool);
        cloud.server.start();
        return cloud;
    }

    public void stop() {
        release();
        server.stop(0);
        pool.shutdownNow();
    }

    /** media bodies from now on stop after their first 4 KB until release() */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch wait = held;
        held = null;
        if (wait != null) wait.countDown();
    }

    /** every request so far, oldest first */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(read(ex.getRequestBody()), "UTF-8");
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
                    + (query == null ? "" : "?" + query) + " " + body);
        }
        Map<String, String> p = new HashMap<String, String>();
        params(query, p);
        params(body, p);

        String name = path.substring(path.lastIndexOf('/') + 1);
        File file;
        if (name.equals("sc_functions.php")) {
            String fid = p.get("function_id");
            if ("20001".equals(fid)) {
                send(ex, 403, "{\"error\":\"no activation key from this stand-in\"}".getBytes("UTF-8"));
                return;
            }
            if ("20002".equals(fid) || "20003".equals(fid) || "6000".equals(fid)) {
                send(ex, 200, new byte[0]);
                return;
            }
            if ("6".equals(fid)) file = new File(data, "profile/" + p.get("venueid") + ".json");
            else if ("161".equals(fid)) file = new File(data, "events/" + p.get("venueid") + ".json");
            else if ("83".equals(fid)) file = new File(data, "solat/" + p.get("zone") + ".json");
            else if ("133".equals(fid)) file = new File(data, "solat_param/" + p.get("venueid") + "/" + p.get("prayer") + ".json");
            else if ("154".equals(fid)) file = new File(data, "quran/suras.json");
            else if ("155".equals(fid)) file = new File(data, "quran/text/" + p.get("suraID") + "_" + p.get("TranslationID") + ".json");
            else if ("157".equals(fid)) file = new File(data, "quran/translation/" + p.get("suraID") + "_" + p.get("DatabaseID") + ".json");
            else file = new File(data, "plugins/" + p.get("keyid") + ".json");
            if (!file.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            try {
                if ("6".equals(fid)) {
                    JSONObject profile = new JSONObject(text);
                    profile.remove("venue_activated");
                    text = profile.toString();
                } else if ("161".equals(fid)) {
                    String since = p.containsKey("sync_date") ? p.get("sync_date") : "";
                    JSONArray all = new JSONArray(text), changed = new JSONArray();
                    for (int i = 0; i < all.length(); i++)
                        if (all.getJSONObject(i).optString("last_sync").compareTo(since) > 0) changed.put(all.get(i));
                    text = changed.toString();
                }
            } catch (Exception e) {
                // not JSON: passed on as it is
            }
            send(ex, 200, text.getBytes("UTF-8"));
            return;
        }
        if (name.equals("get_file_size.php")) {
            file = new File(data, "quran/audio/" + p.get("reciter") + "/" + p.get("fileid"));
            if (!file.isFile()) send(ex, 404, new byte[0]);
            else send(ex, 200, ("[{\"tsize\":" + file.length() + "}]").getBytes("UTF-8"));
            return;
        }
        if (name.equals("vendor_functions.php")) file = new File(data, "committee/" + p.get("venueid") + ".json");
        else if (name.equals("download_voice.php")) file = new File(data, "quran/audio/" + p.get("reciter") + "/" + p.get("fileid"));
        else if (name.equals("download_theme.php")) file = new File(data, "themes/" + p.get("id"));
        else if (name.equals("getnew_hadith.php")) file = new File(data, "hadith/" + p.get("countrycode") + ".json");
        else if (name.equals("actif_functions.php")) file = new File(data, "hijri/" + p.get("country_code") + "_" + p.get("year") + "_" + p.get("month") + ".json");
        else file = new File(data, "files" + path);
        if (!file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            byte[] rest = new byte[Math.max(0, bytes.length - from)];
            System.arraycopy(bytes, Math.min(from, bytes.length), rest, 0, rest.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(ex, 206, rest);
            return;
        }
        CountDownLatch wait = held;
        if (wait == null || bytes.length <= 4096) {
            send(ex, 200, bytes);
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes, 0, 4096);
        out.flush();
        try {
            wait.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return;
        }
        out.write(bytes, 4096, bytes.length - 4096);
        out.close();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void params(String s, Map<String, String> into) throws IOException {
        if (s == null || s.length() == 0) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
