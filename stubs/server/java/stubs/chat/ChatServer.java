/*
 * Stand-in for the chat part's REST server (com.telrovan helper/API.java), which can't be had here:
 * a small working HTTP server on 127.0.0.1:18090 (JDK com.sun.net.httpserver + Gson) written from the
 * app's callers, with real state in memory seeded from seed.json beside this file (the aggregator's
 * key and secret, the businesses, the Cloudinary account).
 *   POST createUser/anonymousRegistration  aggKey aggSecret username password name deviceId deviceOS
 *   POST api/login                         username password -> access_token, appUser
 *   POST api/updateProfile, api/fetchProfile, api/searchBusiness?offset&pageSize&lat&lon&searchOnline
 *        &searchString, api/rateBusiness, api/initWibmoCharge   (Authorization: Bearer <token>)
 *   POST v1_1/<cloud>/image/upload         signed Cloudinary upload (the app's upload_prefix)
 *   GET  <cloud>/image/upload/.../<id>     the uploaded image (the app's Cloudinary cname)
 * Every user and business is also an account on the chat server (prosody, stubs/prosody/start.sh,
 * started by start()), with its username as password, as the app logs in.
 */
package stubs.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ChatServer {
    public static final int PORT = 18090;
    private static final Gson GSON = new Gson();
    private static ChatServer running;

    private final HttpServer http;
    private final JsonObject seed;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();      // username -> user
    private final Map<String, String> tokens = new ConcurrentHashMap<>();         // token -> username
    private final Map<String, Map<String, Float>> ratings = new ConcurrentHashMap<>(); // business id -> rater -> stars
    private final Map<String, JsonObject> charges = new ConcurrentHashMap<>();    // requestGeneratedId -> charge
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();         // public id -> image
    private int nextUserId = 1;

    /**
     * Starts prosody and this server once per process; later calls return the running one. While
     * another process holds the port (another test run on this machine), it waits for it. The server
     * is known JVM-wide (a system property), so one left by another Robolectric sandbox (another class
     * loader, with its own copy of this class) is stopped and replaced here.
     */
    public static synchronized ChatServer start() {
        long end = System.currentTimeMillis() + 120000;
        Object current = System.getProperties().get(ChatServer.class.getName());
        if (running != null && running.http != current) running = null;
        if (running == null && current != null) ((HttpServer) current).stop(0);
        while (running == null) {
            try {
                prosody("start");
                running = new ChatServer();
                System.getProperties().put(ChatServer.class.getName(), running.http);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("127.0.0.1:" + PORT + " stays taken", e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException("chat stand-in could not start on 127.0.0.1:" + PORT, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            System.getProperties().remove(ChatServer.class.getName(), running.http);
            running = null;
        }
    }

    private ChatServer() throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/java/stubs/chat/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement business : seed.getAsJsonArray("businesses")) {
            JsonObject b = business.getAsJsonObject();
            users.put(b.get("username").getAsString(), b);
            prosody("register", b.get("username").getAsString(), b.get("password").getAsString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Runs stubs/prosody/start.sh with the given arguments. */
    static void prosody(String... args) throws IOException {
        File script = new File("stubs/prosody/start.sh");
        List<String> command = new ArrayList<>();
        command.add("bash");
        command.add(script.getAbsolutePath());
        for (String arg : args) command.add(arg);
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("prosody " + args[0] + ": " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject cloud = seed.getAsJsonObject("cloudinary");
            String cloudName = cloud.get("cloud").getAsString();
            if (path.startsWith(cloudName + "/image/upload/") && ex.getRequestMethod().equals("GET")) {
                String id = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[a-z]+$", "");
                byte[] image = images.get(id);
                if (image == null) {
                    status = 404;
                    body = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    type = "image/jpeg";
                    body = image;
                }
            } else if (path.equals("v1_1/" + cloudName + "/image/upload")) {
                body = json(upload(multipart(raw, contentType), cloud));
            } else {
                params.putAll(parse(new String(raw, StandardCharsets.UTF_8)));
                body = json(route(path, params, ex.getRequestHeaders().getFirst("Authorization")));
            }
        } catch (Fail f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("status", "fail");
            error.addProperty("errorCode", String.valueOf(f.status));
            error.addProperty("errorReason", f.getMessage());
            body = json(error);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private JsonObject route(String path, Map<String, String> p, String authorization) {
        if (path.equals("createUser/anonymousRegistration")) return register(p);
        if (path.equals("api/login")) return login(p);
        JsonObject me = authorised(authorization);
        switch (path) {
            case "api/updateProfile": return updateProfile(me, p);
            case "api/fetchProfile": return fetchProfile(p);
            case "api/searchBusiness": return search(p);
            case "api/rateBusiness": return rate(me, p);
            case "api/initWibmoCharge": return charge(p);
            default: throw new Fail(404, "no such endpoint: " + path);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private void checkAggregator(Map<String, String> p) {
        for (JsonElement a : seed.getAsJsonArray("aggregators")) {
            JsonObject agg = a.getAsJsonObject();
            if (agg.get("aggKey").getAsString().equals(p.get("aggKey")) && agg.get("aggSecret").getAsString().equals(p.get("aggSecret"))) {
                return;
            }
        }
        throw new Fail(403, "unknown aggregator");
    }

    private synchronized JsonObject register(Map<String, String> p) {
        checkAggregator(p);
        String username = p.get("username");
        String password = p.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new Fail(400, "username and password are required");
        }
        JsonObject user = users.get(username);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", "u" + nextUserId++);
            user.addProperty("username", username);
            user.addProperty("password", password);
            user.addProperty("name", p.getOrDefault("name", ""));
            user.addProperty("deviceId", p.getOrDefault("deviceId", ""));
            user.addProperty("deviceOS", p.getOrDefault("deviceOS", ""));
            user.addProperty("aggregator", p.get("aggKey"));
            user.addProperty("isBusiness", false);
            user.addProperty("isXMPPUser", true);
            try {
                prosody("register", username, password);
            } catch (IOException e) {
                throw new Fail(500, e.getMessage());
            }
            users.put(username, user);
        } else if (!user.get("password").getAsString().equals(password)) {
            throw new Fail(409, "username taken");
        }
        return ok("data", publicView(user));
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject user = users.get(String.valueOf(p.get("username")));
        if (user == null || user.get("isBusiness").getAsBoolean() || !user.get("password").getAsString().equals(p.get("password"))) {
            throw new Fail(401, "wrong username or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("username").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("username", user.get("username").getAsString());
        reply.addProperty("access_token", token);
        reply.add("appUser", publicView(user));
        return reply;
    }

    private JsonObject authorised(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String username = tokens.get(token);
        if (username == null) throw new Fail(401, "not logged in");
        return users.get(username);
    }

    private JsonObject updateProfile(JsonObject me, Map<String, String> p) {
        checkAggregator(p);
        String[][] fields = {{"name", "name"}, {"email", "email"}, {"phoneNumber", "phoneNumber"},
                {"profilePic", "profilePic"}, {"lat", "latitude"}, {"lon", "longitude"}};
        synchronized (me) {
            for (String[] field : fields) {
                String value = p.get(field[0]);
                if (value != null && !value.isEmpty()) me.addProperty(field[1], value);
            }
        }
        return ok("appUser", publicView(me));
    }

    private JsonObject fetchProfile(Map<String, String> p) {
        JsonObject user = users.get(String.valueOf(p.get("username")));
        if (user == null) throw new Fail(404, "no such user");
        return ok("vendor", publicView(user));
    }

    /**
     * searchOnline=true lists the businesses that sell online, false those with a shop; a search
     * string (any case) must occur in the business name, owner, description or a category. With a
     * location the list is ordered by distance. offset is the page number, pageSize its length.
     */
    private JsonObject search(Map<String, String> p) {
        boolean online = Boolean.parseBoolean(p.get("searchOnline"));
        String query = p.getOrDefault("searchString", "").trim().toLowerCase(Locale.ROOT);
        Double lat = number(p.get("lat")), lon = number(p.get("lon"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("businesses")) {
            JsonObject b = e.getAsJsonObject();
            if (!b.get(online ? "isPSVendorOnWebSite" : "isPSVendorBrickAndMortar").getAsBoolean()) continue;
            if (!query.isEmpty() && !searchText(b).contains(query)) continue;
            JsonObject view = publicView(b);
            if (lat != null && lon != null && b.has("latitude")) {
                view.addProperty("distanceInKms", distanceKm(lat, lon, number(b.get("latitude").getAsString()), number(b.get("longitude").getAsString())));
            }
            found.add(view);
        }
        if (lat != null && lon != null) {
            found.sort(Comparator.comparingDouble(b -> b.has("distanceInKms") ? b.get("distanceInKms").getAsDouble() : Double.MAX_VALUE));
        }
        int pageSize = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 10;
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        JsonArray page = new JsonArray();
        for (int i = offset * pageSize; i < Math.min(found.size(), (offset + 1) * pageSize); i++) {
            page.add(found.get(i));
        }
        return ok("data", page);
    }

    private static String searchText(JsonObject b) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"businessName", "name", "description"}) {
            if (b.has(key)) text.append(b.get(key).getAsString()).append(' ');
        }
        for (JsonElement c : b.getAsJsonArray("businessCategories")) {
            text.append(c.getAsJsonObject().get("name").getAsString()).append(' ');
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    /** Stores the user's 1 to 5 stars for the business (a new rating replaces the user's old one). */
    private JsonObject rate(JsonObject me, Map<String, String> p) {
        JsonObject business = null;
        for (JsonElement e : seed.getAsJsonArray("businesses")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(p.get("id"))) business = e.getAsJsonObject();
        }
        Double stars = number(p.get("rating"));
        if (business == null) throw new Fail(404, "no such business");
        if (stars == null || stars < 1 || stars > 5) throw new Fail(400, "a rating is 1 to 5 stars");
        Map<String, Float> byUser = ratings.computeIfAbsent(business.get("id").getAsString(), k -> new ConcurrentHashMap<>());
        synchronized (business) {
            byUser.put(me.get("username").getAsString(), stars.floatValue());
            float total = 0;
            for (float r : byUser.values()) total += r;
            business.addProperty("rating", total);
            business.addProperty("ratingCount", byUser.size());
        }
        return ok("data", publicView(business));
    }

    /** Charges a payment request once, after the wallet reported it paid (result code 000). */
    private JsonObject charge(Map<String, String> p) {
        for (String key : new String[]{"requestGeneratedId", "wibmoTxnId", "resCode"}) {
            if (p.get(key) == null || p.get(key).isEmpty()) throw new Fail(400, key + " is required");
        }
        if (!"000".equals(p.get("resCode"))) throw new Fail(402, "payment not successful: " + p.get("resDesc"));
        JsonObject charge = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) charge.addProperty(e.getKey(), e.getValue());
        if (charges.putIfAbsent(p.get("requestGeneratedId"), charge) != null) throw new Fail(409, "already charged");
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.addProperty("msg", "charged " + p.get("wibmoTxnId"));
        return reply;
    }

    /** A signed upload: the signature is SHA-1 of the sorted parameters and the account's secret. */
    private JsonObject upload(Map<String, Object> form, JsonObject cloud) {
        if (!cloud.get("apiKey").getAsString().equals(form.get("api_key"))) throw new Fail(401, "unknown api_key");
        TreeMap<String, Object> signed = new TreeMap<>(form);
        for (String key : new String[]{"file", "api_key", "resource_type", "cloud_name", "signature"}) signed.remove(key);
        StringBuilder toSign = new StringBuilder();
        for (Map.Entry<String, Object> e : signed.entrySet()) {
            if (String.valueOf(e.getValue()).isEmpty()) continue;
            if (toSign.length() > 0) toSign.append('&');
            toSign.append(e.getKey()).append('=').append(e.getValue());
        }
        if (!sha1(toSign + cloud.get("apiSecret").getAsString()).equals(form.get("signature"))) throw new Fail(401, "bad signature");
        if (!(form.get("file") instanceof byte[])) throw new Fail(400, "file is required");
        String id = form.containsKey("public_id") ? (String) form.get("public_id") : UUID.randomUUID().toString();
        images.put(id, (byte[]) form.get("file"));
        JsonObject reply = new JsonObject();
        reply.addProperty("public_id", id);
        reply.addProperty("version", System.currentTimeMillis() / 1000);
        reply.addProperty("bytes", ((byte[]) form.get("file")).length);
        reply.addProperty("url", "http://127.0.0.1:" + PORT + "/" + cloud.get("cloud").getAsString() + "/image/upload/" + id);
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject publicView(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        return view;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add(key, value);
        return reply;
    }

    private static byte[] json(JsonElement e) {
        return GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
    }

    private static Double number(String s) {
        try {
            return s == null || s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 100) / 100.0;
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** multipart/form-data: text fields as String, the "file" part as byte[]. */
    private static Map<String, Object> multipart(byte[] raw, String contentType) {
        Map<String, Object> form = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "multipart body expected");
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(raw, start, headersEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(raw, headersEnd + 4, next - 2 - (headersEnd + 4));
            form.put(name, headers.contains("filename=") ? value.toByteArray() : new String(value.toByteArray(), StandardCharsets.UTF_8));
            pos = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
