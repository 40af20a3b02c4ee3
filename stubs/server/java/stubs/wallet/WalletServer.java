/*
 * Stand-in for the wallet app's bank backend, which can't be had here: a small working HTTP server on
 * 127.0.0.1:18080 (JDK com.sun.net.httpserver + Gson) written from the app's own callers. It keeps real
 * state in memory (Bank.java), seeded from seed.json beside this file.
 *
 * Base URLs the app's string resources point at (the first path segment only tells the bases apart;
 * paths that the Retrofit interfaces write with a leading "/" arrive without it):
 *   rest_api_base         = http://127.0.0.1:18080/api/
 *   rest_main_base        = http://127.0.0.1:18080/main/
 *   rest_core_retail_base = http://127.0.0.1:18080/retail/
 *   url_website           = http://127.0.0.1:18080/web/      (static wdocs JSON, web-shell pages)
 *   domain_to_post        = http://127.0.0.1:18080/post/     (legacy form POST "p=<op>", reply JSON)
 *   uri_to_post = /wapi   uri_to_post_reg = /wreg   uri_to_send_money = /wsend
 *   iap_domain_to_post    = http://127.0.0.1:18080/iap
 *   ex_module_* and other web shells = http://127.0.0.1:18080/web/shell/<name>
 * Routing does not depend on these prefixes: a path is matched as it comes, then without its first
 * segment, so other bases on this port work too (e.g. domain_to_post = http://127.0.0.1:18080/, and
 * the exmodule/, ebill/, vcard/, mpi/, qco/ URLs are served as web-shell pages).
 */
package stubs.wallet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WalletServer {
    public static final int PORT = 18080;
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] PREFIXES = {"api", "main", "retail", "web", "post", "iap", "ext"};
    private static WalletServer running;

    private final HttpServer http;
    volatile Bank bank;
    private final List<Route> routes = new ArrayList<>();

    /** A refusal the app's code handles: HTTP status with {"message": ...}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** A reply with its own status and content type. */
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    /** One request: method, path without the base prefix, query, form fields, JSON body, headers. */
    static final class Req {
        String method, path, base, rawBody;
        Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        JsonObject json;
        HttpExchange ex;
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        /** A field from the form, the query or the JSON body. */
        String p(String name) {
            if (form.containsKey(name)) return form.get(name);
            if (query.containsKey(name)) return query.get(name);
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement e = json.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return null;
        }
    }

    interface Handler { Object handle(Req r, Matcher m) throws Exception; }

    private static final class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String method, String regex, Handler handler) {
            this.method = method; this.pattern = Pattern.compile(regex); this.handler = handler;
        }
    }

    void on(String method, String regex, Handler h) { routes.add(new Route(method, regex, h)); }

    private WalletServer(HttpServer http) {
        this.http = http;
        bank = http == null ? null : new Bank(Bank.loadSeed());
        if (http != null) {
            http.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "wallet-stub"); t.setDaemon(true); return t; }));
            http.createContext("/", this::serve);
            Routes.register(this);
        }
    }

    /**
     * Starts the server once; later calls return the running one. When the port is already served
     * by this stand-in (started by another class loader, e.g. another Robolectric sandbox), that one
     * is used.
     */
    public static synchronized WalletServer start() {
        if (running != null) return running;
        try {
            running = new WalletServer(HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50));
            running.http.start();
            return running;
        } catch (IOException e) {
            if (get("api/in/program/list") == null) {
                throw new IllegalStateException("wallet stand-in could not listen on 127.0.0.1:" + PORT, e);
            }
            running = new WalletServer(null);
            watchPort();
            return running;
        }
    }

    /** While another process serves the port, take it over as soon as that one goes away. */
    private static void watchPort() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (WalletServer.class) {
                    if (running == null || running.http != null) return;
                    try {
                        WalletServer s = new WalletServer(HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50));
                        s.http.start();
                        running = s;
                        return;
                    } catch (IOException stillServed) {
                        // the other process still listens
                    }
                }
            }
        }, "wallet-stub-watch");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stops the server, so that the next start() begins again from seed.json. When another class
     * loader's server serves the port, that one is asked to reload its seed instead.
     */
    public static synchronized void stop() {
        if (running != null) {
            if (running.http != null) running.http.stop(0);
            else post("stub/reset", "");
            running = null;
        }
    }

    /** Begins again from seed.json (a new Bank, and the routes over it). */
    private void reset() {
        synchronized (bank) {
            bank = new Bank(Bank.loadSeed());
            routes.clear();
            Routes.register(this);
        }
    }

    /** The last verification code "sent" to a mobile number or e-mail, as its owner would read it. */
    public static String lastCode(String destination) {
        WalletServer s = start();
        if (s.bank != null) {
            synchronized (s.bank) {
                return s.bank.lastCode(destination);
            }
        }
        return get("sms/" + destination);
    }

    /** The SMS gateway stand-in: a text the app sent to the bank's number arrives at the server. */
    public static boolean receiveSms(String from, String body) {
        start();
        try {
            return post("sms-in", "from=" + java.net.URLEncoder.encode(from, "UTF-8") + "&body=" + java.net.URLEncoder.encode(body, "UTF-8"));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean post(String path, String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static String get(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("wallet stand-in listening on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        while (path.startsWith("/")) path = path.substring(1);
        r.base = "";
        int slash = path.indexOf('/');
        String first = slash < 0 ? path : path.substring(0, slash);
        for (String p : PREFIXES) {
            if (p.equals(first)) { r.base = p; path = slash < 0 ? "" : path.substring(slash + 1); break; }
        }
        r.path = decode(path);
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] raw = readAll(ex.getRequestBody());
        r.rawBody = new String(raw, StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json") || r.rawBody.trim().startsWith("{")) {
            try {
                JsonElement e = JsonParser.parseString(r.rawBody);
                if (e.isJsonObject()) r.json = e.getAsJsonObject();
            } catch (Exception ignore) {
                // not JSON after all
            }
        } else if (!r.rawBody.isEmpty()) {
            parseForm(r.rawBody, r.form);
        }
        int status = 200;
        String ctype = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object result = dispatch(r);
            if (result instanceof Reply) {
                Reply rep = (Reply) result;
                status = rep.status; ctype = rep.type; out = rep.body;
            } else if (result instanceof String) {
                ctype = "text/plain; charset=utf-8";
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(result == null ? JsonNull.INSTANCE : result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            JsonObject o = new JsonObject();
            o.addProperty("message", f.getMessage());
            out = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = ("{\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(Req r) throws Exception {
        if (r.path.equals("stub/reset") && r.method.equals("POST")) {
            reset();
            return Reply.html("reset");
        }
        boolean pathSeen = false;
        // a base URL with another first segment than the ones above: try again without it
        for (String path = r.path; path != null; path = path.indexOf('/') > 0 ? path.substring(path.indexOf('/') + 1) : null) {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathSeen = true;
                if (route.method.equals("*") || route.method.equals(r.method)) {
                    synchronized (bank) {
                        return route.handler.handle(r, m);
                    }
                }
            }
            if (pathSeen) break;
        }
        if (r.form.containsKey("p") || r.query.containsKey("p")) {
            synchronized (bank) {
                return Legacy.handle(this, r);
            }
        }
        throw new Fail(pathSeen ? 405 : 404, "No such service: " + r.method + " /" + r.path);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception ignore) {
                // a malformed pair is skipped
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
