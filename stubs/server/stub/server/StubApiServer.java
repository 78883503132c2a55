/*
 * Stand-in for the app's API server (api.example, app-host.example, iid.googleapis.com): HTTPS on
 * 127.0.0.1:443 (system property {@code stub.address} names another loopback address), state in
 * memory from the seed file {@code stubs/seed.json}, TLS key from the PKCS12 keystore named by
 * {@code stub.keystore} (default {@code target/stub-tls/server.p12}, password {@code changeit}).
 * This class starts the server, parses requests and routes them to the handler classes.
 */
package stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubApiServer {
    static final String SESSION_COOKIE = "OMSPSESSID";
    static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");

    /** A parsed request. */
    static final class Request {
        final String path, body;
        final Map<String, String> query, form, cookies;
        final com.sun.net.httpserver.Headers headers;

        Request(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getRawPath();
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            query = decode(ex.getRequestURI().getRawQuery());
            form = body.trim().startsWith("{") ? new HashMap<>() : decode(body);
            cookies = new HashMap<>();
            for (String line : headers.getOrDefault("Cookie", List.of()))
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
        }

        /** A form parameter, or null. */
        String p(String key) { return form.get(key); }

        /** The lang query parameter the app appends (default "en"). */
        String lang() { return query.getOrDefault("lang", "en"); }

        private static Map<String, String> decode(String s) {
            Map<String, String> m = new LinkedHashMap<>();
            if (s == null || s.isEmpty()) return m;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }
    }

    /** A reply: status, content type, body, extra headers. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }

        static Reply json(JSONObject j) { return json(200, j); }
        static Reply json(int status, JSONObject j) {
            return new Reply(status, "application/json; charset=UTF-8", j.toString().getBytes(StandardCharsets.UTF_8));
        }
        static Reply text(int status, String contentType, byte[] body) { return new Reply(status, contentType, body); }
        Reply header(String name, String value) { headers.add(new String[] {name, value}); return this; }
    }

    interface Handler { Reply handle(Request r) throws Exception; }

    /** A session endpoint: gets the session's user, answers a JSON object with result_code. */
    interface SessionHandler { JSONObject handle(Request r, StubState.User u) throws Exception; }

    static JSONObject rc(int code) throws JSONException { return new JSONObject().put("result_code", code); }

    private static StubApiServer instance;

    private final Path seedFile, languageDir;
    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefix = new LinkedHashMap<>();
    private volatile StubState state;

    private StubApiServer() throws Exception {
        seedFile = Paths.get("stubs/seed.json");
        languageDir = Paths.get("src/main/assets/json/release/language");
        state = new StubState(seedFile);
        PublicApi.register(this);
        AccountApi.register(this);
        StationApi.register(this);
        ReserveApi.register(this);
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized StubApiServer start() {
        if (instance != null) return instance;
        try {
            StubApiServer s = new StubApiServer();
            s.listen();
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stub API server failed to start", e);
        }
    }

    /** Reloads the seed state (drops sessions, reservations, answers, tokens ...). */
    public void reset() {
        try {
            StubState fresh = new StubState(seedFile);
            synchronized (this) { state = fresh; }
        } catch (Exception e) {
            throw new IllegalStateException("seed reload failed", e);
        }
    }

    /** The live state (read it under {@code synchronized (server)} when requests may be running). */
    public StubState state() { return state; }

    Path languageDir() { return languageDir; }

    void route(String path, Handler h) { exact.put(path, h); }

    void routePrefix(String path, Handler h) { prefix.put(path, h); }

    /** Routes a session endpoint under /omsp: answers 98 without a valid session cookie. */
    void session(String path, SessionHandler h) {
        route("/omsp" + path, r -> {
            String sid = r.cookies.get(SESSION_COOKIE);
            String userId = sid == null ? null : state.sessions.get(sid);
            StubState.User u = userId == null ? null : state.users.get(userId);
            return Reply.json(u == null ? rc(98) : h.handle(r, u));
        });
    }

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-tls/server.p12")))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            Handler h = exact.get(r.path);
            if (h == null) for (Map.Entry<String, Handler> e : prefix.entrySet()) if (r.path.startsWith(e.getKey())) { h = e.getValue(); break; }
            if (h == null) {
                reply = Reply.text(404, "text/plain; charset=UTF-8", ("no such resource: " + r.path).getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (this) { reply = h.handle(r); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { reply = Reply.json(rc(99)); } catch (JSONException never) { throw new IOException(never); }
        }
        for (String[] h : reply.headers) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        ex.close();
    }
}
