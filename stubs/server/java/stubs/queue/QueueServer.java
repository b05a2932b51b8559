/*
 * Stand-in for the on-premises queue server that commands the displays: TCP 4084 (login,
 * registration, the persistent listen link, keep-alive, ticket requests) and 4086 (appointment /
 * SMS / phone-verification relay) on 127.0.0.1, UDP to the display's port 14084, and HTTP on
 * 127.0.0.1:80 at /actif/actif_functions.php (answers from files in its data folder:
 * actif_functions/<id>.json, or, for a plugin's read with its keyid, actif_functions/<id>/<keyid>.json).
 * It speaks the text protocol of com.bravivex.lib.Chattext / BaseService: tagged lines (TX, CD, FR, TO, ST,
 * MD, RM, SZ, BF), an item ends with "\r\n.\r\n", a batch with "..\r\n". It has no queue logic of
 * its own: it accepts every login and registration, answers a command with what a test set for it
 * (or an echo), sends the lines a test gives it, and records what the app sends.
 */
package stubs.queue;

import com.bravivex.lib.Chattext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueServer {
    static final String END = ".\r\n..\r\n";

    /** One request the app sent: the port it came on and its first item. */
    public static class Request {
        public final int port;
        public final Chattext msg;

        Request(int port, Chattext msg) {
            this.port = port;
            this.msg = msg;
        }
    }

    public final File data;
    /** what the app sent on 4084 and 4086, in order */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    /** the HTTP requests (path and query) */
    public final List<String> http = Collections.synchronizedList(new ArrayList<String>());
    /** items sent after accepting a display's registration (e.g. /server_time) */
    public final List<String> register_lines = Collections.synchronizedList(new ArrayList<String>());
    /** items answering a command, by the command's first word (e.g. "/queuemgnt"); else an echo */
    public final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());
    /** the display's persistent listen link, null until it connects */
    public volatile Socket listen;

    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private HttpServer httpServer;

    public QueueServer(File data) {
        this.data = data;
    }

    public void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (final int port : new int[]{4084, 4086}) {
            final ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(lo, port));
            servers.add(ss);
            daemon(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            final Socket s = ss.accept();
                            sockets.add(s);
                            daemon(new Runnable() {
                                public void run() {
                                    serve(s, port);
                                }
                            });
                        }
                    } catch (IOException e) {
                        // stopped
                    }
                }
            });
        }
        httpServer = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        httpServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String uri = ex.getRequestURI().toString();
                http.add(uri);
                File f = new File(data, ex.getRequestURI().getPath());
                String query = ex.getRequestURI().getQuery();
                if (ex.getRequestURI().getPath().equals("/actif/actif_functions.php") && query != null) {
                    String keyid = param(query, "keyid");
                    f = new File(data, "actif_functions/" + param(query, "id") + (keyid.length() > 0 ? "/" + keyid : "") + ".json");
                }
                byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            }
        });
        httpServer.start();
    }

    public void stop() {
        for (ServerSocket ss : servers) close(ss);
        synchronized (sockets) {
            for (Socket s : sockets) close(s);
        }
        if (httpServer != null) httpServer.stop(0);
    }

    /** Sends a batch of items to the display over its listen link. */
    public void push(String items) throws IOException {
        write(listen, items + "..\r\n");
    }

    /** Closes the listen link, as a server restart does. */
    public void drop() {
        close(listen);
    }

    /** Sends one item as a UDP packet to the display's port 14084. */
    public void send_udp(String item) throws IOException {
        byte[] b = item.getBytes("UTF-8");
        DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            ds.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 14084));
        } finally {
            ds.close();
        }
    }

    /**
     * One item: tag/value pairs (e.g. "TX", "/call", "MD", "1"), then the payload as SZ and BF
     * lines of at most 60 bytes (none when payload is null).
     */
    public static String item(byte[] payload, String... tags) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < tags.length; i += 2)
            b.append(tags[i]).append(' ').append(tags[i + 1]).append("\r\n");
        if (payload != null) {
            b.append("SZ ").append(payload.length).append("\r\n");
            for (int off = 0; off < payload.length; off += 60)
                b.append("BF ").append(Base64.getEncoder().encodeToString(
                        Arrays.copyOfRange(payload, off, Math.min(payload.length, off + 60)))).append("\r\n");
        }
        return b.append(".\r\n").toString();
    }

    /** The first request received whose text starts with prefix, waiting up to ms. */
    public Request await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (received) {
                for (Request r : received)
                    if (r.msg.Text.startsWith(prefix)) return r;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void serve(Socket s, int port) {
        try {
            String raw = read_request(s.getInputStream());
            if (raw == null) return;
            Chattext cht = new Chattext(raw);
            cht.FillNext();
            received.add(new Request(port, cht));
            if (cht.command_id == 101 || cht.command_id == 102) {
                // the listen link: kept open; what comes back on it is the app's acknowledgements
                listen = s;
                InputStream in = s.getInputStream();
                byte[] buf = new byte[1024];
                while (in.read(buf) >= 0) {
                }
                return;
            }
            if (cht.Text.startsWith("/!registerm") || cht.Text.startsWith("/*registerm")) {
                // accepted: Status 1, To = the display id; then the batch that follows a registration
                write(s, item(null, "CD", "" + cht.command_id, "TO", cht.Fromid, "ST", "1") + "..\r\n");
                Thread.sleep(200);
                StringBuilder b = new StringBuilder();
                synchronized (register_lines) {
                    for (String line : register_lines) b.append(line);
                }
                write(s, b.length() == 0 ? END : b + "..\r\n");
            } else {
                String word = cht.Text.split(" ")[0];
                String reply = replies.get(word);
                if (reply == null) reply = item(null, "TX", cht.Text, "CD", "" + cht.command_id);
                write(s, reply + "..\r\n");
                // a keep-alive is answered on the listen link too, which is where the app looks
                if (word.equals("/alive") && listen != null) push(item(null, "TX", "/alive", "CD", "450"));
            }
            // the reply is complete: the app reads to the end, acknowledges if it does, and closes
            s.shutdownOutput();
            InputStream in = s.getInputStream();
            while (in.read() >= 0) {
            }
        } catch (Exception e) {
            // the app closed the link
        } finally {
            if (s != listen) close(s);
        }
    }

    /** Reads up to the ".\r\n..\r\n" that ends a request; null at the end of the stream. */
    static String read_request(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (c == '\n' && b.toString("UTF-8").endsWith(END)) return b.toString("UTF-8");
        }
        return null;
    }

    static void write(Socket s, String text) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    static String param(String query, String name) {
        for (String p : query.split("&"))
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return "";
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "queue-server");
        t.setDaemon(true);
        t.start();
    }
}
