// Stands in for the game's servers (platform API, patch server, log server, sign-in key endpoint):
// JDK com.sun.net.httpserver on 127.0.0.1, HTTP on port 80 and HTTPS on 443. Each area registers its
// handlers per host + path from its own file (XxxEndpoints.register(server)); answers are computed from
// the requests, with accounts/tokens/orders kept in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** A handler for one host + path. */
    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** Shared sign-in state: platform token → EG id (owned by the sign-in endpoints, read by every area). */
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Shared account facts: EG id → properties (e.g. "provider", "login_id", "email"). */
    public static final Map<String, Map<String, String>> ACCOUNTS = new ConcurrentHashMap<>();

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    /** Adds the handler for host + path; a path ending in "/" also serves everything below it. */
    public void register(String host, String path, Handler handler) {
        handlers.put(host.toLowerCase(Locale.ROOT) + path, handler);
    }

    public synchronized void start() throws Exception {
        if (http != null) return;
        PlatformEndpoints.register(this);
        PushEndpoints.register(this);
        LogEndpoints.register(this);
        PatchEndpoints.register(this);
        StoreEndpoints.register(this);
        NoticeEndpoints.register(this);
        AccountEndpoints.register(this);

        String bind = System.getProperty("server.address", "127.0.0.1");
        int httpPort = Integer.getInteger("server.http.port", 80);
        int httpsPort = Integer.getInteger("server.https.port", 443);

        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        String store = System.getProperty("server.keystore", "target/server/server.jks");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    private void dispatch(HttpExchange raw) throws IOException {
        Exchange exchange = new Exchange(raw);
        try {
            Handler handler = find(exchange.host(), exchange.path());
            if (handler == null) {
                exchange.error(404, "API_BAD_REQUEST", "No such resource: " + exchange.host() + exchange.path());
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            if (!exchange.sent) exchange.error(500, "API_REQUEST_FAIL", String.valueOf(e));
        } finally {
            raw.close();
        }
    }

    private Handler find(String host, String path) {
        Handler exact = handlers.get(host + path);
        if (exact != null) return exact;
        String best = null;
        for (String key : handlers.keySet()) {
            if (key.endsWith("/") && (host + path).startsWith(key) && (best == null || key.length() > best.length()))
                best = key;
        }
        return best == null ? null : handlers.get(best);
    }

    /** One request with helpers to read its parameters and write the answer. */
    public static final class Exchange {
        public final HttpExchange raw;
        private Map<String, String> params;
        private byte[] body;
        private boolean sent;

        Exchange(HttpExchange raw) {
            this.raw = raw;
        }

        public String method() {
            return raw.getRequestMethod();
        }

        public String path() {
            return raw.getRequestURI().getPath();
        }

        /** Host name the client asked for, without the port. */
        public String host() {
            String host = raw.getRequestHeaders().getFirst("Host");
            if (host == null) host = "localhost";
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
            return host.toLowerCase(Locale.ROOT);
        }

        public String header(String name) {
            return raw.getRequestHeaders().getFirst(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                raw.getRequestBody().transferTo(out);
                body = out.toByteArray();
            }
            return body;
        }

        /** Query parameters, then form parameters of an x-www-form-urlencoded body. */
        public Map<String, String> params() throws IOException {
            if (params == null) {
                params = new LinkedHashMap<>();
                parse(raw.getRequestURI().getRawQuery(), params);
                String type = header("Content-type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
                    parse(new String(body(), StandardCharsets.UTF_8), params);
            }
            return params;
        }

        public String param(String name) throws IOException {
            return params().get(name);
        }

        /** The parameter, or null after answering 400 {code, message} when it is missing or empty. */
        public String require(String name) throws IOException {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                error(400, "API_BAD_REQUEST", "Missing parameter: " + name);
                return null;
            }
            return value;
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            sent = true;
            raw.getResponseHeaders().set("Content-Type", contentType);
            raw.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = raw.getResponseBody()) {
                out.write(data);
            }
        }

        public void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        public void json(Object value) throws IOException {
            json(200, value);
        }

        /** The error body the client parsers read: {"code": …, "message": …}. */
        public void error(int status, String code, String message) throws IOException {
            json(status, map("code", code, "message", message));
        }

        private static void parse(String encoded, Map<String, String> into) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** An ordered map from alternating keys and values. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return map;
    }

    /** JSON text of maps, collections, arrays of objects, strings, numbers, booleans and null. */
    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                write(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : List.of((Object[]) value);
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            String s = value.toString();
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                        else out.append(c);
                }
            }
            out.append('"');
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        System.out.println("Stand-in server running on 127.0.0.1 (HTTP " + Integer.getInteger("server.http.port", 80)
                + ", HTTPS " + Integer.getInteger("server.https.port", 443) + "); Ctrl-C stops it.");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
