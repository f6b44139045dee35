/*
 * A small working replacement of the chat site's JSON API (the /servlet/api/...do calls the app's
 * services send), and a plain stand-in for the app-offers SDK's offers backend (/ao/...), served
 * together on a loopback port. JDK only (com.sun.net.httpserver) plus org.json. It loads its data
 * (users, buddies, friend requests, conversations, common properties, photos, offers) from
 * stubs/server-data.json, or the file named by the system property stubserver.data, computes
 * every answer from that data and the requests, keeps state changes in memory while it runs and
 * prints one line per request.
 *
 * Run by itself (port 0: a free one):
 *   mvn -B -o -q compile exec:java -Dexec.mainClass=stubserver.SiteServer -Dexec.classpathScope=compile -Dexec.args=8080
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteServer {
    private static final String API = "/servlet/api/";
    private static final String[] USER_FIELDS = {"uid", "name", "age", "gender", "onlineSource", "onlineStatus",
            "onlineStatusMessage", "about", "status", "headline", "from", "areacode", "ethnicity"};

    private static final Map<String, String> MEDIA_TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "wav", "audio/wav", "mp4", "audio/mp4", "3gp", "audio/3gpp", "amr", "audio/amr");

    private final HttpServer http;
    private final String dataPath;
    private final SecureRandom random = new SecureRandom();

    // state, (re)built from the data file by reset()
    private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, Set<Integer>> buddies = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, JSONObject> friendRequests = new LinkedHashMap<Integer, JSONObject>();
    private final Map<String, JSONObject> conversations = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> commonProps = new LinkedHashMap<String, String>();
    private final Map<String, Integer> goldProducts = new HashMap<String, Integer>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private final List<JSONObject> offers = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> demographics = new HashMap<String, JSONObject>();
    private final Set<String> creditedOrders = new HashSet<String>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<String, List<Map<String, String>>>();
    private int counter;

    /** An answer in the site's error form: {"SimpleName":[{"message":"..."}]}. */
    static class ApiError extends Exception {
        final String type;

        ApiError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** One parsed request. */
    static class Req {
        String method, path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, String> cookies = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final List<String> setCookies = new ArrayList<String>();
        JSONObject json;
        Integer uid;
        String mediaName;
    }

    private SiteServer(int port, String dataPath) throws IOException {
        this.dataPath = dataPath;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SiteServer");
                t.setDaemon(true);
                return t;
            }
        }));
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with the data file. */
    public static SiteServer start(int port) {
        try {
            return new SiteServer(port, System.getProperty("stubserver.data", "stubs/server-data.json"));
        } catch (IOException e) {
            throw new IllegalStateException("SiteServer could not start: " + e, e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Reloads the data file and forgets sessions, kept records and everything the requests changed. */
    public synchronized void reset() {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataPath).toPath()), StandardCharsets.UTF_8));
            for (Map<?, ?> m : Arrays.asList(users, buddies, friendRequests, conversations, commonProps, goldProducts, media, demographics, sessions, records)) {
                m.clear();
            }
            offers.clear();
            creditedOrders.clear();
            JSONArray a = data.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                users.put(a.getJSONObject(i).getInt("uid"), a.getJSONObject(i));
                buddies.put(a.getJSONObject(i).getInt("uid"), new TreeSet<Integer>());
            }
            a = data.getJSONArray("buddies");
            for (int i = 0; i < a.length(); i++) {
                addBuddies(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1));
            }
            a = data.getJSONArray("friendRequests");
            for (int i = 0; i < a.length(); i++) {
                friendRequests.put(a.getJSONObject(i).getInt("offlineMessageId"), a.getJSONObject(i));
            }
            a = data.getJSONArray("conversations");
            for (int i = 0; i < a.length(); i++) {
                conversations.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
            }
            for (Iterator<String> it = data.getJSONObject("commonProps").keys(); it.hasNext(); ) {
                String k = it.next();
                commonProps.put(k, data.getJSONObject("commonProps").getString(k));
            }
            for (Iterator<String> it = data.getJSONObject("goldProducts").keys(); it.hasNext(); ) {
                String k = it.next();
                goldProducts.put(k, data.getJSONObject("goldProducts").getInt(k));
            }
            for (Iterator<String> it = data.getJSONObject("photos").keys(); it.hasNext(); ) {
                String k = it.next();
                media.put(k, Base64.getDecoder().decode(data.getJSONObject("photos").getString(k)));
            }
            a = data.getJSONArray("offers");
            for (int i = 0; i < a.length(); i++) {
                offers.add(a.getJSONObject(i));
            }
            counter = 0;
        } catch (Exception e) {
            throw new IllegalStateException("SiteServer could not load " + new File(dataPath).getAbsolutePath() + ": " + e, e);
        }
    }

    /**
     * What the server kept of the requests of one kind: the last path segment without ".do"
     * (e.g. reportErrorWithoutSession, registerDevice, logVideoCall, uploadPhoto, init,
     * set_demographics). Each record holds the request's parameters (api_ ones left out; a file
     * part as its file name plus "name.bytes"), "method" and, when known, the requesting "uid".
     */
    public synchronized List<Map<String, String>> records(String kind) {
        List<Map<String, String>> list = records.get(kind);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    /** The user ids that are buddies of the user. */
    public synchronized Set<Integer> buddies(int uid) {
        Set<Integer> set = buddies.get(uid);
        return set == null ? Collections.<Integer>emptySet() : new TreeSet<Integer>(set);
    }

    /** Whether a friend request is still pending under this offline message id. */
    public synchronized boolean hasFriendRequest(int offlineMessageId) {
        return friendRequests.containsKey(offlineMessageId);
    }

    /** The contents of a conversation's messages, oldest first. */
    public synchronized List<String> messages(String conversationId) {
        List<String> list = new ArrayList<String>();
        JSONArray messages = conversations.containsKey(conversationId) ? conversations.get(conversationId).optJSONArray("messages") : null;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            list.add(messages.optJSONObject(i).optString("content"));
        }
        return list;
    }

    /** The user's photo name (the image1 the API gives), null when the user has none. */
    public synchronized String photoOf(int uid) {
        return users.containsKey(uid) ? users.get(uid).optString("photo", null) : null;
    }

    public static void main(String[] args) {
        SiteServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SiteServer listening on " + server.getBaseUrl() + " (data: " + server.dataPath + ")");
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        String note = "";
        Req r = new Req();
        try {
            parse(exchange, r);
            Object answer;
            synchronized (this) {
                try {
                    answer = route(r);
                } catch (ApiError e) {
                    answer = new JSONObject().put(e.type, new JSONArray().put(new JSONObject().put("message", e.getMessage())));
                    note = " " + e.type + ": " + e.getMessage();
                }
                if (answer != null && !(answer instanceof byte[])) {
                    keep(r);
                }
            }
            if (answer == null) {
                status = 404;
                out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                contentType = MEDIA_TYPES.getOrDefault(r.mediaName.substring(r.mediaName.lastIndexOf('.') + 1), "application/octet-stream");
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
            note = " " + e;
        }
        System.out.println("SiteServer: " + r.method + " " + r.path + (r.uid != null ? " uid=" + r.uid : "") + keyParams(r) + " -> " + status + note);
        for (String cookie : r.setCookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String keyParams(Req r) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("api_") || k.equals("r")) {
                continue;
            }
            String v = k.toLowerCase().contains("password") ? "***" : e.getValue().replace("\r", "").replace("\n", "\\n");
            sb.append(' ').append(k).append('=').append(v.length() > 100 ? v.substring(0, 100) + "..." : v);
        }
        return sb.toString();
    }

    private void parse(HttpExchange exchange, Req r) throws IOException {
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getRawPath();
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String c : cookieHeader.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        byte[] body = buf.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), r.params);
        } else if (type.startsWith("application/json")) {
            try {
                r.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> it = r.json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.params.put(k, String.valueOf(r.json.get(k)));
                }
            } catch (Exception e) {
                throw new IOException("body is no JSON object: " + e.getMessage());
            }
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data by hand: parts between "--boundary" lines, headers, a blank line, the content. */
    private static void parseMultipart(byte[] body, String contentType, Req r) throws IOException {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new IOException("multipart without boundary");
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new IOException("broken multipart body");
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(data, headersEnd + 4, content, 0, content.length);
            if (name != null && fileName != null) {
                r.files.put(name, content);
                r.params.put(name, fileName);
                r.params.put(name + ".bytes", String.valueOf(content.length));
            } else if (name != null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(param + "=")) {
                    return p.substring(param.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void keep(Req r) {
        String kind = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".do", "");
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("method", r.method);
        if (r.uid != null) {
            record.put("uid", String.valueOf(r.uid));
        }
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().startsWith("api_") && !e.getKey().equals("r")) {
                record.put(e.getKey(), e.getValue());
            }
        }
        if (!records.containsKey(kind)) {
            records.put(kind, new ArrayList<Map<String, String>>());
        }
        records.get(kind).add(record);
    }

    // ------------------------------------------------------------------ the API

    private Object route(Req r) throws Exception {
        String path = r.path;
        if (path.startsWith("/media/") || path.startsWith("/userimage/")) {
            JSONObject u = path.startsWith("/userimage/") ? users.get(toInt(path.substring(11), -1)) : null;
            r.mediaName = u != null ? u.optString("photo") : path.substring(path.indexOf('/', 1) + 1);
            return media.get(r.mediaName);
        }
        if (path.startsWith("/ao/")) {
            return offersBackend(path.substring(4), r);
        }
        if (!path.startsWith(API) || !path.endsWith(".do")) {
            return null;
        }
        String hash = r.params.get("api_hash");
        if (hash != null && !hash.equals(md5(r.params.get("api_time") + ":" + r.params.get("api_uid") + ":" + r.params.get("api_level")))) {
            throw new ApiError("ApiServiceException", "bad api hash");
        }
        JSONObject me = requester(r);
        String call = path.substring(API.length(), path.length() - 3);

        if (call.equals("commonProps/getServerTime")) {
            return result("Long", System.currentTimeMillis());
        } else if (call.equals("commonProps/getCommonProps")) {
            return result("Properties", new JSONObject(commonProps));
        } else if (call.equals("user/loginEncrypted")) {
            me = needCredentials(me);
            String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            sessions.put(sid, me.getInt("uid"));
            r.setCookies.add("sid=" + sid + "; Path=/");
            return result("User", userJson(me));
        } else if (call.equals("user/getUser")) {
            int id = intParam(r, "userId");
            return result("User", userJson(id == -1 ? needLogin(me) : user(id)));
        } else if (call.equals("user/getUserByName")) {
            String name = param(r, "name");
            for (JSONObject u : users.values()) {
                if (u.getString("name").equalsIgnoreCase(name)) {
                    return result("User", userJson(u));
                }
            }
            throw new ApiError("ApiServiceException", "no user named " + name);
        } else if (call.equals("user/getUserImageUrl")) {
            JSONObject u = user(intParam(r, "userId"));
            return result("String", getBaseUrl() + "/userimage/" + u.getInt("uid") + "?w=" + toInt(r.params.get("width"), 0) + "&h=" + toInt(r.params.get("height"), 0));
        } else if (call.equals("user/getNumbersUsersOnline")) {
            int n = 0;
            for (JSONObject u : users.values()) {
                n += isOnline(u) ? 1 : 0;
            }
            return result("Integer", n);
        } else if (call.equals("user/sendVoiceMessage")) {
            needLogin(me);
            String name = store(r, "file", "voice-" + me.getInt("uid"));
            return result("String", getBaseUrl() + "/media/" + name);
        } else if (call.equals("user/isVideoCallingEnabledForUser")) {
            return result("Boolean", needLogin(me).optBoolean("videoCalling"));
        } else if (call.equals("user/willAcceptVideoCall")) {
            needLogin(me);
            JSONObject dest = user(intParam(r, "destUserId"));
            return result("Boolean", isOnline(dest) && dest.optBoolean("videoCalling"));
        } else if (call.equals("user/startVideoCall")) {
            needLogin(me);
            JSONObject remote = user(intParam(r, "remoteUserId"));
            return result("Boolean", me.optBoolean("videoCalling") && isOnline(remote) && remote.optBoolean("videoCalling"));
        } else if (call.equals("user/sendVideoCallPush") || call.equals("user/logVideoCall")) {
            needLogin(me);
            user(intParam(r, "remoteUserId"));
            return result("Boolean", true);
        } else if (call.equals("message/sendEncrypted")) {
            me = needCredentials(me);
            JSONObject conversation = conversation(param(r, "conversationId"), me.getInt("uid"));
            String id = r.params.containsKey("name") ? r.params.get("name") : "m" + (++counter) + "-" + System.currentTimeMillis();
            int other = conversation.getInt("initiator") == me.getInt("uid") ? conversation.getInt("responder") : conversation.getInt("initiator");
            conversation.getJSONArray("messages").put(new JSONObject().put("id", id).put("from", me.getInt("uid")).put("to", other)
                    .put("content", param(r, "message")).put("timestamp", System.currentTimeMillis()).put("read", false));
            return result("String", id);
        } else if (call.equals("buddy/getBuddiesEncrypted")) {
            return buddyPage(needCredentials(me), toInt(r.params.get("page"), 1), toInt(r.params.get("limit"), 20), "true".equals(r.params.get("sortByOnline")));
        } else if (call.equals("buddy/acceptFriendshipRequestEncrypted") || call.equals("buddy/denyFriendshipRequestEncrypted")) {
            me = needCredentials(me);
            JSONObject request = friendRequests.get(intParam(r, "offlineMessageId"));
            if (request == null || request.getInt("to") != me.getInt("uid")) {
                throw new ApiError("ApiServiceException", "no such friend request");
            }
            friendRequests.remove(request.getInt("offlineMessageId"));
            if (call.startsWith("buddy/accept")) {
                addBuddies(request.getInt("from"), request.getInt("to"));
            }
            return new JSONObject();
        } else if (call.equals("im/getInstantMessageConversations")) {
            int uid = needLogin(me).getInt("uid");
            JSONArray list = new JSONArray();
            for (JSONObject c : conversations.values()) {
                if (c.getInt("initiator") == uid || c.getInt("responder") == uid) {
                    list.put(conversationJson(c, uid));
                }
            }
            return new JSONObject().put("InstantMessageConversation", list);
        } else if (call.equals("im/getInstantMessages")) {
            return instantMessages(needLogin(me), r);
        } else if (call.equals("album/uploadPhoto")) {
            needLogin(me);
            String name = store(r, "image", "photo-" + me.getInt("uid"));
            if ("true".equals(r.params.get("setProfilePic"))) {
                me.put("photo", name);
            }
            return new JSONObject();
        } else if (call.equals("profile/registerDevice")) {
            needLogin(me);
            param(r, "gcmKey");
            return result("Boolean", true);
        } else if (call.equals("premium/getPremiumFeatureConfiguration")) {
            needLogin(me);
            // nothing is paid here, so no premium feature is enabled for anybody
            return new JSONObject().put("feature", param(r, "feature")).put("enabled", false);
        } else if (call.equals("premium/creditGold")) {
            return creditGold(needLogin(me), r);
        } else if (call.equals("error/reportErrorWithoutSession") || call.startsWith("purchase/logPurchase")
                || call.equals("device/sendAdTrackingInfo") || call.equals("device/sendDeviceAppInfo")) {
            return new JSONObject();
        }
        return null;
    }

    /** The sid session, else the remember-me cookies, else the encoded credentials of the *Encrypted.do calls. */
    private JSONObject requester(Req r) throws ApiError {
        JSONObject me = null;
        Integer sessionUid = r.cookies.containsKey("sid") ? sessions.get(r.cookies.get("sid")) : null;
        if (sessionUid != null) {
            me = users.get(sessionUid);
        }
        if (me == null && r.cookies.containsKey("rmUser")) {
            me = byCredentials(r.cookies.get("rmUser"), r.cookies.get("rmPass"));
        }
        if (me == null && (r.params.containsKey("encUsername") || r.params.containsKey("encPassword"))) {
            me = byCredentials(r.params.get("encUsername"), r.params.get("encPassword"));
            if (me == null) {
                throw new ApiError("NotAuthorizedException", "wrong user name or password");
            }
        }
        r.uid = me == null ? null : me.optInt("uid");
        return me;
    }

    /** Base64 (standard alphabet) of the name and of the password, as the site encodes them. */
    private JSONObject byCredentials(String encodedName, String encodedPassword) {
        try {
            String name = new String(Base64.getDecoder().decode(encodedName), StandardCharsets.UTF_8);
            String password = new String(Base64.getDecoder().decode(encodedPassword), StandardCharsets.UTF_8);
            for (JSONObject u : users.values()) {
                if (u.optString("name").equalsIgnoreCase(name) && u.optString("password").equals(password)) {
                    return u;
                }
            }
        } catch (RuntimeException e) {
            // missing or not Base64: nobody
        }
        return null;
    }

    private static JSONObject needLogin(JSONObject me) throws ApiError {
        if (me == null) {
            throw new ApiError("LoginRequiredException", "login required");
        }
        return me;
    }

    private static JSONObject needCredentials(JSONObject me) throws ApiError {
        if (me == null) {
            throw new ApiError("NotAuthorizedException", "user name and password required");
        }
        return me;
    }

    private JSONObject user(int uid) throws ApiError {
        if (!users.containsKey(uid)) {
            throw new ApiError("ApiServiceException", "no user " + uid);
        }
        return users.get(uid);
    }

    private static String param(Req r, String name) throws ApiError {
        String value = r.params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError("RequiredParamMissingException", name + " is required");
        }
        return value;
    }

    private static int intParam(Req r, String name) throws ApiError {
        String value = param(r, name);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError("ApiServiceException", name + " is no number: " + value);
        }
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static JSONObject result(String type, Object item) throws Exception {
        return new JSONObject().put(type, new JSONArray().put(item));
    }

    private static boolean isOnline(JSONObject u) {
        return u.optString("onlineSource").length() > 0 && !"invisible".equalsIgnoreCase(u.optString("onlineStatus"));
    }

    /** The fields User(JSONObject) reads; the photo name is the user's image1. */
    private static JSONObject userJson(JSONObject u) throws Exception {
        JSONObject j = new JSONObject();
        for (String field : USER_FIELDS) {
            if (u.has(field)) {
                j.put(field, u.get(field));
            }
        }
        if (u.has("photo")) {
            j.put("image1", u.getString("photo"));
        }
        return j;
    }

    private void addBuddies(int a, int b) {
        buddies.get(a).add(b);
        buddies.get(b).add(a);
    }

    /** Keeps an uploaded file part under a fresh name; it is then served at /media/name. */
    private String store(Req r, String part, String prefix) throws ApiError {
        if (!r.files.containsKey(part)) {
            throw new ApiError("RequiredParamMissingException", part + " is required");
        }
        String fileName = r.params.get(part);
        String name = prefix + "-" + (++counter) + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
        media.put(name, r.files.get(part));
        r.params.put("stored", name);
        return name;
    }

    private JSONObject buddyPage(JSONObject me, int page, int limit, final boolean onlineFirst) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int uid : buddies.get(me.getInt("uid"))) {
            list.add(users.get(uid));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (onlineFirst && isOnline(a) != isOnline(b)) {
                    return isOnline(a) ? -1 : 1;
                }
                return a.optString("name").compareToIgnoreCase(b.optString("name"));
            }
        });
        JSONArray results = new JSONArray();
        for (int i = Math.max(page - 1, 0) * limit; i < list.size() && i < Math.max(page, 1) * limit; i++) {
            results.put(userJson(list.get(i)));
        }
        return result("ApiSearchResult", new JSONObject().put("totalNumberResults", list.size()).put("type", "User").put("searchResults", results));
    }

    private JSONObject conversation(String id, int uid) throws ApiError {
        JSONObject c = conversations.get(id);
        if (c == null || (c.optInt("initiator") != uid && c.optInt("responder") != uid)) {
            throw new ApiError("ConversationNotFoundException", "no conversation " + id);
        }
        return c;
    }

    private JSONObject conversationJson(JSONObject c, int uid) throws Exception {
        int initiator = c.getInt("initiator"), responder = c.getInt("responder"), unreadMine = 0;
        boolean unreadInitiator = false, unreadResponder = false;
        JSONArray messages = c.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!m.optBoolean("read")) {
                unreadInitiator |= m.getInt("to") == initiator;
                unreadResponder |= m.getInt("to") == responder;
                unreadMine += m.getInt("to") == uid ? 1 : 0;
            }
        }
        return new JSONObject().put("id", c.getString("id")).put("initiator", userJson(users.get(initiator))).put("responder", userJson(users.get(responder)))
                .put("unreadMessagesForInitiator", unreadInitiator).put("unreadMessagesForResponder", unreadResponder)
                .put("unreadMessageCount", unreadMine).put("messageCount", messages.length());
    }

    /** The latest messages with the other user (limit <= 0: all), oldest first; markAsRead marks those sent to me read. */
    private JSONObject instantMessages(JSONObject me, Req r) throws Exception {
        int uid = me.getInt("uid"), other = intParam(r, "otherUserUid"), limit = toInt(r.params.get("limit"), 0);
        boolean unreadOnly = "true".equals(r.params.get("unReadOnly")), markAsRead = "true".equals(r.params.get("markAsRead"));
        JSONObject conversation = null;
        for (JSONObject c : conversations.values()) {
            if ((c.getInt("initiator") == uid && c.getInt("responder") == other) || (c.getInt("initiator") == other && c.getInt("responder") == uid)) {
                conversation = c;
            }
        }
        if (conversation == null) {
            throw new ApiError("ConversationNotFoundException", "no conversation with " + other);
        }
        List<JSONObject> matching = new ArrayList<JSONObject>();
        JSONArray messages = conversation.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!unreadOnly || (!m.optBoolean("read") && m.getInt("to") == uid)) {
                matching.add(m);
            }
        }
        JSONArray results = new JSONArray();
        for (int i = limit > 0 ? Math.max(matching.size() - limit, 0) : 0; i < matching.size(); i++) {
            JSONObject m = matching.get(i);
            JSONObject j = new JSONObject().put("timestamp", m.getLong("timestamp")).put("content", m.getString("content"))
                    .put("toUser", userJson(users.get(m.getInt("to")))).put("fromUser", userJson(users.get(m.getInt("from"))))
                    .put("isRead", m.optBoolean("read"));
            if (m.has("textColor") && m.has("bgColor")) {
                j.put("textColor", m.getString("textColor")).put("bgColor", m.getString("bgColor"));
            }
            results.put(j);
            if (markAsRead && m.getInt("to") == uid) {
                m.put("read", true);
            }
        }
        return result("ApiSearchResult", new JSONObject().put("totalNumberResults", matching.size()).put("type", "InstantMessage").put("searchResults", results));
    }

    /** Credits the purchased product's gold once per order id; the answer carries the order id and the payload back. */
    private JSONObject creditGold(JSONObject me, Req r) throws Exception {
        JSONObject purchase;
        try {
            purchase = new JSONObject(param(r, "purchaseData"));
        } catch (org.json.JSONException e) {
            throw new ApiError("ApiServiceException", "purchaseData is no JSON object");
        }
        String orderId = purchase.optString("orderId"), productId = purchase.optString("productId");
        String debitResult;
        if (!goldProducts.containsKey(productId)) {
            debitResult = "UNKNOWN_PRODUCT";
        } else if (!creditedOrders.add(orderId)) {
            debitResult = "ALREADY_CREDITED";
        } else {
            me.put("gold", me.optInt("gold") + goldProducts.get(productId));
            debitResult = "SUCCESS";
        }
        r.params.put("debitResult", debitResult);
        r.params.put("gold", String.valueOf(me.optInt("gold")));
        return result("AndroidCreditDebitResponse", new JSONObject().put("debitResult", debitResult)
                .put("notificationId", orderId).put("mocoNonce", purchase.optString("developerPayload")));
    }

    // ------------------------------------------------------------------ the offers backend

    private Object offersBackend(String call, Req r) throws Exception {
        if (r.json == null) {
            throw new IOException("the offers backend takes a JSON body");
        }
        JSONObject ok = new JSONObject().put("status", "ok");
        String device = r.json.optString("a") + "/" + r.json.optString("d");
        if (call.equals("init") || call.equals("accept_offer") || call.equals("report_app")) {
            return ok;
        } else if (call.equals("get_offers")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < offers.size() && i < r.json.optInt("n", offers.size()); i++) {
                list.put(offers.get(i));
            }
            return list;
        } else if (call.equals("set_demographics")) {
            demographics.put(device, new JSONObject().put("gender", r.json.optString("gender")).put("age", r.json.optString("age"))
                    .put("ethnicity", r.json.optString("ethnicity")).put("accuracy", r.json.optDouble("accuracy", -1)));
            return ok;
        } else if (call.equals("get_demographics")) {
            return demographics.containsKey(device) ? demographics.get(device) : new JSONObject();
        }
        return null;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
