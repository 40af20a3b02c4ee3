/*
 * Stand-in for the engagement SDK's service (app.*, m.z1), which can't be had here: a small working
 * server on 127.0.0.1 written from the SDK's own callers. HTTP on port 18095 (JDK
 * com.sun.net.httpserver + Gson), the realtime websocket on port 18096 (the served Java-WebSocket).
 * The app's manifest meta-data z1.host / z1.protocol / z1.ws.host / z1.ws.scheme point the SDK here.
 *
 * State is kept in memory: device profiles and their origins, the events posted, push registrations,
 * action responses and ratings, the knowledge-base documents and FAQ list, and chats. A chat post is
 * stored in its chat and pushed to the open websocket of the customer's token; the inbox counts the agent messages
 * the customer has not read. An event that names a campaign (CAMPAIGNS) pushes that campaign's in-app
 * message to the websocket of the device that sent it, for the origin the event came from.
 */
package stubs.engagement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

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
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EngagementServer {
    public static final int PORT = 18095, WS_PORT = 18096;
    static final Gson GSON = new Gson();
    private static EngagementServer running;

    /** Campaigns: an event of this name sends the in-app message (type, message, info) back. */
    static final String CAMPAIGNS = "{"
            + "'promo.popup':{type:'message',message:\"{'title':'Cashback week','text':'5% back on bill payments'}\",info:{actionId:'a-popup'}},"
            + "'promo.banner':{type:'banner',message:'Your card statement is ready',info:{actionId:'a-banner',position:'bottom',__link:'z1://interactedWithPush'}},"
            + "'promo.kb':{type:'kb',message:\"{'items':[{'id':'kb1','title':'Adding money'},{'id':'kb2','title':'Sending money'}]}\",info:{actionId:'a-kb'}},"
            + "'promo.fullscreen':{type:'fullscreen',message:\"{'items':[{'id':'kb2','title':'Sending money','contentUrl':'http://127.0.0.1:18095/c3/api/v1/kbdoc/kb2'}]}\",info:{actionId:'a-full',__link:'http://127.0.0.1:18095/offers'}}"
            + "}";
    /** Geofences sent with the connect config. */
    static final String GEOFENCES = "[{id:'gf-mall',lat:'12.9716',long:'77.5946',r:'200'}]";

    public final List<JsonObject> events = new ArrayList<>();
    public final List<JsonObject> actionResponses = new ArrayList<>();
    public final List<JsonObject> ratings = new ArrayList<>();
    /** Push registration id by device id. */
    public final Map<String, String> pushRegistrations = new LinkedHashMap<>();
    final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    final Map<String, String> origins = new LinkedHashMap<>();
    final Map<String, JsonObject> docs = new LinkedHashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    /** Socket token -> the chat id it was issued for, and the open sockets by token. */
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, WebSocket> sockets = new LinkedHashMap<>();
    long faqTimestamp = 1700000000000L;
    private int ids = 0;

    static final class Chat {
        String id, profileId, customerName, customerToken, subject, topic;
        long lastUpdateTime;
        int unread;
        final List<JsonObject> messages = new ArrayList<>();
        final List<String> feedback = new ArrayList<>();
    }

    private final HttpServer http;
    private final WebSocketServer ws;

    /**
     * Listens on the given ports; port 0 takes free ones (when another test run holds the usual
     * ports, the caller points the SDK's settings at these).
     */
    private EngagementServer(int port, int wsPort) throws IOException {
        doc("kb1", "Adding money", "<p>Add money from your bank account or card.</p>");
        doc("kb2", "Sending money", "<p>Send money to any contact.</p>");
        doc("kb3", "Card limits", "<p>Limits apply per day.</p>");
        doc("kb4", "Video: paying a bill", "<p><a href=\"http://127.0.0.1:18095/video/bills\">Watch</a></p>");
        docs.get("kb4").addProperty("contentType", "video");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "engagement-stub"); t.setDaemon(true); return t; }));
        http.createContext("/", this::serve);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                Matcher m = Pattern.compile("/websock/([^?/]+).*").matcher(handshake.getResourceDescriptor());
                synchronized (EngagementServer.this) {
                    if (m.matches() && tokens.containsKey(m.group(1))) {
                        sockets.put(m.group(1), conn);
                        conn.setAttachment(m.group(1));
                    } else {
                        conn.close(1008, "unknown token");
                    }
                }
            }
            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (EngagementServer.this) {
                    if (conn.getAttachment() != null) sockets.remove((String) conn.getAttachment());
                }
            }
            @Override public void onMessage(WebSocket conn, String message) { }
            @Override public void onError(WebSocket conn, Exception ex) { System.out.println("engagement ws: " + ex); }
            @Override public void onStart() { }
        };
        ws.setReuseAddr(true);
        ws.setDaemon(true);
    }

    /** Starts the server once per process; later calls return the running one. */
    public static synchronized EngagementServer start() {
        if (running != null) return running;
        try {
            try {
                // The websocket server binds only once started: see that its port is free first.
                new java.net.ServerSocket(WS_PORT, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
                running = new EngagementServer(PORT, WS_PORT);
                System.getProperties().put(EngagementServer.class.getName(), (Runnable) running::stop);
            } catch (IOException busy) {
                running = new EngagementServer(0, freePort());
            }
            running.http.start();
            running.ws.start();
            return running;
        } catch (IOException e) {
            throw new IllegalStateException("engagement stand-in could not listen on 127.0.0.1", e);
        }
    }

    /**
     * As start(), but a server that another Robolectric sandbox (a class loader with its own copy of
     * this class) left on the usual ports is stopped first, so that this one listens where the app's
     * manifest points.
     */
    public static synchronized EngagementServer takeOver() {
        Object other = running == null ? System.getProperties().remove(EngagementServer.class.getName()) : null;
        if (other instanceof Runnable) ((Runnable) other).run();
        return start();
    }

    private void stop() {
        http.stop(0);
        try {
            ws.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** The HTTP and websocket host:port the server listens on. */
    public String httpHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsHost() {
        return "127.0.0.1:" + ws.getPort();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("engagement stand-in on http://127.0.0.1:" + PORT + "/ and ws://127.0.0.1:" + WS_PORT + "/");
        Thread.currentThread().join();
    }

    private void doc(String id, String title, String html) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("title", title);
        d.addProperty("contentType", "text");
        d.addProperty("content", html);
        d.addProperty("timestamp", String.valueOf(faqTimestamp));
        docs.put(id, d);
    }

    /** Changes a document, so the next FAQ sync reports the list as updated. */
    public synchronized void updateDoc(String id, String title, String html) {
        faqTimestamp++;
        doc(id, title, html);
    }

    /** The profile id given to a connect id (a user id, or the device id before one is set). */
    public synchronized String profileId(String connectId) {
        JsonObject p = profiles.get(connectId);
        return p == null ? null : p.get("profileId").getAsString();
    }

    public synchronized int unread(String chatId) {
        return chats.get(chatId).unread;
    }

    public synchronized List<String> chatIds() {
        return new ArrayList<>(chats.keySet());
    }

    public synchronized boolean socketOpen() {
        return !sockets.isEmpty();
    }

    /** A chat the agent side opens with a customer; its id. */
    public synchronized String startChat(String profileId, String customerName, String subject) {
        Chat chat = new Chat();
        chat.id = "c" + (++ids);
        chat.profileId = profileId;
        chat.customerName = customerName;
        chat.subject = subject;
        chat.topic = "Other";
        chat.lastUpdateTime = System.currentTimeMillis();
        chats.put(chat.id, chat);
        return chat.id;
    }

    /** The subject of each chat, by id. */
    public synchronized Map<String, String> subjects() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Chat c : chats.values()) out.put(c.id, c.subject);
        return out;
    }

    /** The texts of a chat's messages, oldest first. */
    public synchronized List<String> texts(String chatId) {
        List<String> out = new ArrayList<>();
        for (JsonObject m : chats.get(chatId).messages) out.add(m.get("data").getAsString());
        return out;
    }

    /** An agent's message in a chat: stored, counted unread for the customer and pushed to the socket. */
    public synchronized void agentPost(String chatId, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", chatId);
        m.addProperty("type", "text");
        m.addProperty("data", text);
        m.addProperty("sender", "agent");
        post(m);
    }

    /**
     * What the push service hands to the device for a push to a registered device (the GCM extra
     * "message"), or null when the device has not registered.
     */
    public synchronized String pushPayload(String deviceId, String actionId, String title, String text, String link) {
        if (!pushRegistrations.containsKey(deviceId)) return null;
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("message", text);
        data.addProperty("sound", "default");
        JsonObject p = new JsonObject();
        p.addProperty("actionId", actionId);
        if (link != null) p.addProperty("__link", link);
        p.add("data", data);
        return p.toString();
    }

    private void post(JsonObject m) {
        Chat chat = chats.get(m.get("id").getAsString());
        if (chat == null) throw new IllegalArgumentException("no chat " + m.get("id"));
        boolean agent = "agent".equals(m.get("sender").getAsString());
        m.addProperty("authorType", agent ? "agent" : "customer");
        m.addProperty("time", System.currentTimeMillis());
        chat.messages.add(m);
        chat.lastUpdateTime = System.currentTimeMillis();
        if (agent) chat.unread++;
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "chat:data");
        frame.addProperty("message", m.toString());
        if (!agent && m.has("customerToken")) chat.customerToken = m.get("customerToken").getAsString();
        WebSocket s = chat.customerToken == null ? null : sockets.get(chat.customerToken);
        if (s != null) s.send(frame.toString());
    }

    private Object route(String method, String path, Map<String, String> q, String body) {
        JsonElement json = body.trim().startsWith("{") || body.trim().startsWith("[") ? JsonParser.parseString(body) : null;
        Matcher m;
        if ((m = Pattern.compile("c3/api/v1/connect/(.+)").matcher(path)).matches()) {
            String id = m.group(1);
            JsonObject p = profiles.get(id);
            boolean first = p == null;
            if (first) {
                p = new JsonObject();
                p.addProperty("profileId", "p" + (++ids));
                p.addProperty("deviceId", q.get("deviceId"));
                profiles.put(id, p);
            }
            JsonObject r = new JsonObject();
            r.addProperty("profileId", p.get("profileId").getAsString());
            r.addProperty("firstTimeUser", first);
            r.addProperty("id", id);
            if (q.containsKey("loadConfig")) {
                JsonObject config = new JsonObject();
                config.add("geofence", JsonParser.parseString(GEOFENCES));
                r.add("config", config);
            }
            return r;
        }
        if (path.equals("c3/api/v1/originId")) {
            origins.put(q.get("originId"), q.get("profileId"));
            return ok();
        }
        if (path.equals("c3/api/v1/event")) {
            JsonObject campaigns = JsonParser.parseString(CAMPAIGNS).getAsJsonObject();
            for (JsonElement e : json.getAsJsonArray()) {
                JsonObject ev = e.getAsJsonObject();
                events.add(ev);
                String name = ev.get("event").getAsString();
                if (campaigns.has(name) && ev.has("wstoken") && sockets.containsKey(ev.get("wstoken").getAsString())) {
                    JsonObject frame = campaigns.getAsJsonObject(name).deepCopy();
                    frame.getAsJsonObject("info").add("_z1_origin", ev.get("_z1_origin"));
                    sockets.get(ev.get("wstoken").getAsString()).send(frame.toString());
                }
            }
            return ok();
        }
        if ((m = Pattern.compile("c3/api/v1/connectwebsocket/(.+)").matcher(path)).matches()) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, m.group(1));
            JsonObject r = new JsonObject();
            r.addProperty("token", token);
            return r;
        }
        if ((m = Pattern.compile("template/(message|chatdetail)/android").matcher(path)).matches()) {
            return m.group(1).equals("message")
                    ? "<html><body><h3>%title%</h3><p>%text%</p><button onclick=\"msgModel.close()\">Close</button></body></html>"
                    : "<html><body><div id=\"chat\"></div><script>"
                    + "function show(m){var d=document.createElement('p');d.textContent=m.authorType+': '+m.data;document.getElementById('chat').appendChild(d);}"
                    + "function init(){var s=JSON.parse(chatViewModel.getData());(s.messages||[]).forEach(show);}"
                    + "function onReceive(j){show(JSON.parse(j));}</script></body></html>";
        }
        if ((m = Pattern.compile("c3/api/v1/kbdoc/([^/]+)").matcher(path)).matches()) {
            JsonObject d = docs.get(m.group(1));
            return d != null ? d : fail();
        }
        if (path.equals("c3/api/v1/faq")) {
            JsonObject r = new JsonObject();
            String ts = String.valueOf(faqTimestamp);
            r.addProperty("ts_server", ts);
            if (ts.equals(q.get("ts_device"))) {
                r.addProperty("updated", "no");
            } else {
                r.addProperty("updated", "yes");
                JsonArray faqs = new JsonArray();
                for (JsonObject d : docs.values()) {
                    JsonObject f = new JsonObject();
                    for (String k : new String[] {"id", "title", "contentType", "timestamp"}) f.add(k, d.get(k));
                    faqs.add(f);
                }
                r.add("faqs", faqs);
            }
            return r;
        }
        if (path.equals("c3/api/v1/actionResponse")) {
            actionResponses.add(json.getAsJsonObject());
            return ok();
        }
        if (path.equals("c3/api/v1/msgRating")) {
            ratings.add(json.getAsJsonObject());
            return ok();
        }
        if (path.equals("c3/api/v1/pnregister")) {
            JsonObject r = json.getAsJsonObject();
            pushRegistrations.put(r.get("deviceId").getAsString(), r.get("pnRegId").getAsString());
            return ok();
        }
        if (path.equals("c3/api/v1/chat/initiateChat")) {
            JsonObject r = json.getAsJsonObject();
            Chat chat = chats.get(startChat(r.get("profileId").getAsString(), r.get("customerName").getAsString(), r.get("subject").getAsString()));
            chat.topic = r.get("topic").getAsString();
            if (r.has("customerToken")) chat.customerToken = r.get("customerToken").getAsString();
            JsonObject out = new JsonObject();
            out.addProperty("id", chat.id);
            return out;
        }
        if (path.equals("c3/api/v1/chat/inbox")) {
            JsonArray out = new JsonArray();
            for (Chat c : chats.values()) {
                if (!c.profileId.equals(q.get("profileId"))) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("subject", c.subject);
                o.addProperty("lastUpdateTime", c.lastUpdateTime);
                o.addProperty("unread", c.unread);
                o.addProperty("chat", true);
                out.add(o);
            }
            return out;
        }
        if (path.equals("c3/api/v1/chat/chatSession")) {
            Chat c = chats.get(q.get("id"));
            if (c == null) return fail();
            if ("customer".equals(q.get("client"))) c.unread = 0;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("subject", c.subject);
            JsonArray msgs = new JsonArray();
            c.messages.forEach(msgs::add);
            o.add("messages", msgs);
            return o;
        }
        if (path.equals("c3/api/v1/chat/post")) {
            post(json.getAsJsonObject().deepCopy());
            return ok();
        }
        if (path.equals("c3/api/v1/chat/postFeedback")) {
            JsonObject r = json.getAsJsonObject();
            Chat c = chats.get(r.get("id").getAsString());
            if (c == null) return fail();
            c.feedback.add(r.get("data").getAsString());
            return ok();
        }
        if (path.equals("c3/api/v1/chat/delete")) {
            return chats.remove(json.getAsJsonObject().get("id").getAsString()) != null ? ok() : fail();
        }
        return null;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    private static JsonObject fail() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
        Map<String, String> q = new LinkedHashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        byte[] raw = readAll(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        for (String src : new String[] {rawQuery, body.trim().startsWith("{") || body.trim().startsWith("[") ? null : body}) {
            if (src == null || src.isEmpty()) continue;
            for (String pair : src.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        Object result;
        try {
            if (!path.startsWith("template/") && (q.get("apikey") == null || q.get("apikey").isEmpty())) {
                result = fail();
            } else {
                synchronized (this) {
                    result = route(ex.getRequestMethod(), path, q, body);
                }
                if (result == null) status = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = e.toString();
        }
        byte[] out = (result instanceof String ? (String) result : GSON.toJson(result)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", result instanceof String ? "text/html; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
