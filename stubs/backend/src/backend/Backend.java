// Part of a small stand-in of the app's backend, for local runs and tests (the real server can't be had).
// Backend: the http (127.0.0.1:80) and https (127.0.0.1:443) server, the request-type registry, form
// parameters, the session check and the JSON reply helpers. Every host and path reach the same handler.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private Backend() {}

    /** Groups of request types; each present class's static register() is called at start. */
    private static final String[] GROUPS = {"Retail", "MoneyTransfer", "Distributors"};
    public static final int PAGE_SIZE = 10;

    /** Answers one request; returns the reply body (JSON for types, HTML for pages). */
    public interface Handler { String handle(Req r) throws Exception; }

    /** Thrown anywhere in a handler: the reply becomes fail(message). */
    public static final class Fail extends RuntimeException {
        public Fail(String message) { super(message); }
    }

    private static final Map<String, Handler> types = new HashMap<>();
    private static final Map<String, Handler> pages = new HashMap<>();

    /** Registers a handler for form field type=... on every host and path. */
    public static void on(String type, Handler h) { types.put(type, h); }

    /** Registers a handler for type=... posted to one host+path only, e.g. "rc.example/android_app/app.php"; wins over on(type). */
    public static void on(String type, String hostPath, Handler h) { types.put(type + "@" + hostPath, h); }

    /** Registers an HTML page answered at a path (any host, GET or POST), e.g. "/android_app/dishtv_plan.php". */
    public static void page(String path, Handler h) { pages.put(path, h); }

    /** One request: method, host (no port), path, and the form and query parameters. */
    public static final class Req {
        public final String method, host, path;
        /** Every value of each parameter, in order (query first, then body). */
        public final Map<String, List<String>> params = new LinkedHashMap<>();

        Req(String method, String host, String path) { this.method = method; this.host = host; this.path = path; }

        /** The parameter's last value (as PHP's $_POST keeps it), or null. */
        public String p(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(v.size() - 1);
        }

        /** The parameter, trimmed; Fail(message) if it is missing or empty. */
        public String need(String name, String message) {
            String v = p(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(message);
            return v.trim();
        }

        /** The page parameter (1 if missing or bad). */
        public int page() {
            try { return Math.max(1, Integer.parseInt(p("page").trim())); } catch (RuntimeException e) { return 1; }
        }

        /** The user of the session named by token1, token2, userid; Fail if that session is not live. */
        public Store.User user() {
            Store.User u = Store.session(p("token1"), p("token2"), p("userid"));
            if (u == null) throw new Fail("Your session has expired. Please login again.");
            return u;
        }
    }

    // ---- JSON replies

    /** A JSON object from key, value pairs (kept in order). */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** {"record":{"status","message","login_detail","data"}}: the envelope the app's parsers read. */
    public static String record(String status, String message, Object loginDetail, Object data) {
        return json(obj("record", obj("status", status, "message", message, "login_detail", loginDetail, "data", data)));
    }

    /** Success reply; login_detail carries the user's id and current balance. */
    public static String ok(Store.User u, String message, Object data) {
        return record("1", message, u == null ? null : obj("user_id", u.id, "balance", Store.money(u.balance)), data);
    }

    /** Failure reply: status "2", the message, login_detail and data null. */
    public static String fail(String message) { return record("2", message, null, null); }

    /** data for list replies: {"request_data":[rows]}. */
    public static Map<String, Object> rows(List<?> rows) { return obj("request_data", rows); }

    /** One page (1-based, PAGE_SIZE) of items as ok(...) with request_data rows; fail(empty) past the end. */
    public static <T> String paged(Store.User u, List<T> items, int page, Function<T, Object> row, String what, String empty) {
        int from = (page - 1) * PAGE_SIZE;
        if (from >= items.size()) return fail(items.isEmpty() ? empty : "No more " + what + ".");
        List<Object> out = new ArrayList<>();
        for (T t : items.subList(from, Math.min(items.size(), from + PAGE_SIZE))) out.add(row.apply(t));
        int pages = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        return ok(u, items.size() + " " + what + ", page " + page + " of " + pages + ".", rows(out));
    }

    /** Order row as the order lists read it. */
    public static Map<String, Object> orderRow(Store.Order o) {
        return obj("id", o.id, "userid", o.userId, "operator", o.operator, "mobile", o.mobile, "amount", Store.money(o.amount),
                "rc_type", o.rcType, "order_status", o.status, "date", o.date, "refid", o.refid);
    }

    /** Wallet row as the wallet histories read it. */
    public static Map<String, Object> entryRow(Store.Entry e) {
        return obj("amount_deducted", Store.money(e.deducted), "mobile", e.mobile, "amount", Store.money(e.amount),
                "date", e.date, "rc_record", e.rcRecord, "op", e.op, "comm", Store.money(e.comm),
                "balance", Store.money(e.balance), "comments", e.comments, "type", e.type);
    }

    public static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) { sb.append(sep); write(sb, o); sep = ","; }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // ---- server

    static void serve(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            Req r = new Req(x.getRequestMethod(), host, path);
            parse(r, x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String ctype = x.getRequestHeaders().getFirst("Content-Type");
            Charset cs = StandardCharsets.UTF_8;
            if (ctype != null && ctype.toLowerCase().contains("charset=")) {
                try { cs = Charset.forName(ctype.replaceFirst("(?i).*charset=\\s*([^;\\s]+).*", "$1")); } catch (RuntimeException e) { /* keep UTF-8 */ }
            }
            try (InputStream in = x.getRequestBody()) { parse(r, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), cs); }
            String type = r.p("type");
            System.out.println(r.method + (x instanceof HttpsExchange ? " https://" : " http://") + host + path + (type == null ? "" : " type=" + type)
                    + (r.p("userid") == null ? "" : " userid=" + r.p("userid")) + (r.p("nid") == null ? "" : " nid=" + r.p("nid")));
            Handler page = pages.get(path), h = type == null ? null : types.getOrDefault(type + "@" + host + path, types.get(type));
            int code = 200;
            String body;
            synchronized (Store.LOCK) {
                try {
                    if (page != null) body = page.handle(r);
                    else if (h != null) body = h.handle(r);
                    else { body = fail(type == null ? "No request type given." : "Unknown request type: " + type); }
                } catch (Fail f) {
                    body = fail(f.getMessage());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    code = 500;
                    body = fail("Server error: " + e);
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", (page != null ? "text/html" : "application/json") + "; charset=utf-8");
            x.sendResponseHeaders(code, bytes.length);
            x.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            x.close();
        }
    }

    /** Adds a=b&c=d pairs (raw text decoded as ISO-8859-1 bytes, then URL-decoded in cs). */
    private static void parse(Req r, String raw, Charset cs) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            k = new String(URLDecoder.decode(k, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1), cs);
            v = new String(URLDecoder.decode(v, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1), cs);
            r.params.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
        }
    }

    public static void main(String[] args) throws Exception {
        Store.load(Path.of(args.length > 0 ? args[0] : "stubs/backend/seed.txt"));
        for (String g : GROUPS) {
            try {
                Class.forName("backend." + g).getMethod("register").invoke(null);
            } catch (ClassNotFoundException e) {
                System.out.println("group " + g + " not present");
            }
        }
        String ks = System.getProperty("backend.keystore", "target/backend/keystore.jks");
        char[] pass = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", Backend::serve);
        https.createContext("/", Backend::serve);
        http.start();
        https.start();
        System.out.println("backend listening on 127.0.0.1:80 and 127.0.0.1:443 (" + Store.users.size() + " users, "
                + Store.orders.size() + " orders, " + Store.wallet.size() + " wallet entries)");
    }
}
