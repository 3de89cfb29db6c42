// Stands in for the auth server https://auth-server.example/api/auth/<action> (HTTPS on 127.0.0.1:443).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain sign-in server: login, verify, profile and logout on sessions it issued, password and
 * e-mail change, notices and push-device registrations. It refuses every licence step, and its
 * member data always says not activated.
 *
 * <p>Robolectric loads this class once per sandbox, so all state lives in one JDK-typed map kept in
 * the system properties: the server started by the first sandbox and the static accessors of every
 * later one share it. Tests seed users, add notices and read registrations and the outbox.
 */
public final class AuthServer {
    private static final String STATE = "standin.AuthServer.state";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthServer() {}

    /** Starts the server once per JVM. */
    @SuppressWarnings("unchecked")
    public static synchronized void start() {
        if (System.getProperties().get(STATE) != null) return;
        Map<String, Object> state = new HashMap<>();
        reset(state);
        state.put("waiting", 0);
        try (InputStream in = new FileInputStream("stubs/test-server.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "changeit".toCharArray());
            // The first TLS provider: under Robolectric that is Conscrypt, whose EC parameters
            // would break the JDK's own TLS classes for the whole JVM.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create();
            // Another JVM of the run may hold the port for a while: wait up to a minute.
            for (int tries = 0; ; tries++) {
                try {
                    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
                    break;
                } catch (java.net.BindException busy) {
                    if (tries == 120) throw busy;
                    Thread.sleep(500);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/api/auth/", exchange -> handle(state, exchange));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("Auth server failed to start", e);
        }
        System.getProperties().put(STATE, state);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        start();
        return (Map<String, Object>) System.getProperties().get(STATE);
    }

    private static void reset(Map<String, Object> s) {
        s.put("users", new HashMap<String, Map<String, Object>>());
        s.put("sessions", new HashMap<String, Map<String, Object>>());
        s.put("devices", new HashMap<String, String>());
        s.put("outbox", new ArrayList<String>());
        s.put("fail", 0);
        s.put("nextId", 1L);
        s.put("hold", false);
    }

    /** Forgets every user, session, notice, device and outbox entry. */
    public static void clear() {
        Map<String, Object> s = state();
        synchronized (s) {
            reset(s);
            s.notifyAll();
        }
    }

    public static void addUser(String username, String password, String email) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, Object> user = new HashMap<>();
            user.put("email", email);
            user.put("points", 0);
            user.put("salt", random(8));
            user.put("hash", hash((String) user.get("salt"), password));
            user.put("notices", new ArrayList<Map<String, Object>>());
            user.put("failures", new ArrayList<Long>());
            users(s).put(username, user);
        }
    }

    /** Adds a notice for the user (as the site's staff would); returns its id. */
    public static long addNotice(String username, String category, String title, String body) {
        Map<String, Object> s = state();
        synchronized (s) {
            return notice(s, username, category, title, body);
        }
    }

    /** The next n requests are answered with 503. */
    public static void failNext(int n) {
        Map<String, Object> s = state();
        synchronized (s) {
            s.put("fail", n);
        }
    }

    /** While held, requests wait on arrival until released. */
    public static void hold(boolean on) {
        Map<String, Object> s = state();
        synchronized (s) {
            s.put("hold", on);
            s.notifyAll();
        }
    }

    /** How many requests are waiting under {@link #hold}. */
    public static int waiting() {
        Map<String, Object> s = state();
        synchronized (s) {
            return (Integer) s.get("waiting");
        }
    }

    /** Push-device registrations as JSON, by deviceId. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> devices() {
        Map<String, Object> s = state();
        synchronized (s) {
            return new HashMap<>((Map<String, String>) s.get("devices"));
        }
    }

    /** Mail codes ({type:"mail", to, code}) and pushes ({type:"push", token, data}) as JSON. */
    @SuppressWarnings("unchecked")
    public static List<String> outbox() {
        Map<String, Object> s = state();
        synchronized (s) {
            return new ArrayList<>((List<String>) s.get("outbox"));
        }
    }

    /** A user's last verify/profile record: {loginSource, userAgent}, or null. */
    public static String lastSeen(String username) {
        Map<String, Object> s = state();
        synchronized (s) {
            Map<String, Object> user = users(s).get(username);
            return user == null ? null : (String) user.get("lastSeen");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> users(Map<String, Object> s) {
        return (Map<String, Map<String, Object>>) s.get("users");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sessions(Map<String, Object> s) {
        return (Map<String, Map<String, Object>>) s.get("sessions");
    }

    private static void handle(Map<String, Object> s, HttpExchange exchange) {
        int code;
        JSONObject reply = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            String action = exchange.getRequestURI().getPath().substring("/api/auth/".length());
            byte[] raw = in.readAllBytes();
            synchronized (s) {
                s.put("waiting", (Integer) s.get("waiting") + 1);
                while ((Boolean) s.get("hold")) s.wait();
                s.put("waiting", (Integer) s.get("waiting") - 1);
                int fail = (Integer) s.get("fail");
                if (fail > 0) {
                    s.put("fail", fail - 1);
                    code = error(reply, 503, "服務暫時無法使用");
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    code = error(reply, 405, "Method not allowed");
                } else {
                    JSONObject body;
                    try {
                        body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                    } catch (JSONException bad) {
                        body = null;
                    }
                    code = body == null ? error(reply, 400, "格式錯誤") : dispatch(s, exchange, action, body, reply);
                }
            }
            if (code < 400) reply.put("success", true);
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static int dispatch(Map<String, Object> s, HttpExchange exchange, String action,
                                JSONObject body, JSONObject reply) throws JSONException {
        String username = body.optString("username");
        Map<String, Object> user = users(s).get(username);
        if (action.equals("login")) return login(s, user, username, body, reply);

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> session = auth == null || !auth.startsWith("Bearer ")
                ? null : sessions(s).get(auth.substring(7));
        if (session == null) return error(reply, 401, "登入已失效");
        String csrf = (String) session.get("csrf");
        if (!csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))
                || !csrf.equals(body.optString("csrfToken")) || !username.equals(session.get("user"))) {
            return error(reply, 403, "安全驗證失敗，請重新登入");
        }
        exchange.getResponseHeaders().set("X-CSRF-Token", csrf);
        switch (action) {
            case "verify":
            case "profile":
                user.put("lastSeen", new JSONObject().put("loginSource", body.optString("loginSource"))
                        .put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent")).toString());
                reply.put("member", member(username, user));
                return 200;
            case "logout":
                sessions(s).remove(auth.substring(7));
                return 200;
            case "change-password":
                if (!checkPassword(user, body.optString("currentPassword"))) return error(reply, 400, "目前密碼不正確");
                if (body.optString("newPassword").length() < 8) return error(reply, 400, "新密碼至少需要 8 個字元");
                user.put("hash", hash((String) user.get("salt"), body.optString("newPassword")));
                notice(s, username, "security", "密碼已變更", "您的會員密碼已更新。");
                reply.put("message", "密碼已更新");
                return 200;
            case "send-email-code": {
                String email = body.optString("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(reply, 400, "電子郵件格式不正確");
                String mailCode = String.format("%06d", RANDOM.nextInt(1_000_000));
                user.put("pendingEmail", email);
                user.put("pendingCode", mailCode);
                outbox(s).add(new JSONObject().put("type", "mail").put("to", email).put("code", mailCode).toString());
                reply.put("message", "驗證碼已寄出");
                return 200;
            }
            case "change-email":
                if (!checkPassword(user, body.optString("currentPassword"))) return error(reply, 400, "目前密碼不正確");
                if (!body.optString("newEmail").equals(user.get("pendingEmail"))
                        || !body.optString("code").equals(user.get("pendingCode"))) {
                    return error(reply, 400, "驗證碼不正確或已失效");
                }
                user.put("email", user.remove("pendingEmail"));
                user.remove("pendingCode");
                notice(s, username, "security", "電子郵件已變更", "您的會員電子郵件已更新。");
                reply.put("message", "電子郵件已更新");
                reply.put("member", member(username, user));
                return 200;
            case "notification-list":
                return listNotices(user, body, reply);
            case "notification-read": {
                long id = body.optLong("id");
                long through = body.optLong("through");
                for (Map<String, Object> n : notices(user)) {
                    long nid = (Long) n.get("id");
                    if (body.optBoolean("all") || nid == id || nid <= through) n.put("read", true);
                }
                return listNotices(user, null, reply);
            }
            case "notification-device": {
                JSONObject device = new JSONObject().put("username", username);
                for (String key : new String[] {"deviceId", "platform", "environment", "token"}) {
                    device.put(key, body.optString(key));
                }
                device.put("enabled", body.optBoolean("enabled"));
                if (device.getString("deviceId").isEmpty()) return error(reply, 400, "缺少裝置識別碼");
                devices(s).put(device.getString("deviceId"), device.toString());
                reply.put("pushConfigured", true);
                return 200;
            }
            case "activate":
            case "bj-activate":
            case "redeem-points":
                return error(reply, 403, "此服務不提供授權開通");
            default:
                return error(reply, 404, "Unknown action");
        }
    }

    @SuppressWarnings("unchecked")
    private static int login(Map<String, Object> s, Map<String, Object> user, String username,
                             JSONObject body, JSONObject reply) throws JSONException {
        if (user == null) return error(reply, 401, "帳號或密碼錯誤");
        List<Long> failures = (List<Long>) user.get("failures");
        long now = Instant.now().toEpochMilli();
        failures.removeIf(at -> now - at > 60_000);
        if (failures.size() >= 5) return error(reply, 429, "嘗試次數過多，請稍後再試");
        if (!checkPassword(user, body.optString("password"))) {
            failures.add(now);
            return error(reply, 401, "帳號或密碼錯誤");
        }
        failures.clear();
        String token = random(32);
        Map<String, Object> session = new HashMap<>();
        session.put("user", username);
        session.put("csrf", random(16));
        sessions(s).put(token, session);
        reply.put("token", token).put("csrfToken", session.get("csrf")).put("member", member(username, user));
        return 200;
    }

    private static int listNotices(Map<String, Object> user, JSONObject body, JSONObject reply) throws JSONException {
        List<Map<String, Object>> all = notices(user);
        JSONArray page = new JSONArray();
        boolean hasMore = false;
        long unread = 0;
        for (int i = all.size() - 1; i >= 0; i--) {
            Map<String, Object> n = all.get(i);
            if (!(Boolean) n.get("read")) unread++;
            if (body == null || (body.has("before") && (Long) n.get("id") >= body.optLong("before"))) continue;
            String category = body.optString("category", "all");
            if (!category.equals("all") && !category.equals(n.get("category"))) continue;
            if (page.length() == 20) {
                hasMore = true;
                continue;
            }
            page.put(new JSONObject(n));
        }
        if (body != null) reply.put("notifications", page).put("hasMore", hasMore);
        reply.put("unread", unread).put("latestId", all.isEmpty() ? 0 : all.get(all.size() - 1).get("id"));
        return 200;
    }

    /** Adds a notice, and a push to each of the user's enabled devices. */
    private static long notice(Map<String, Object> s, String username, String category, String title, String body) {
        Map<String, Object> user = users(s).get(username);
        if (user == null) throw new IllegalArgumentException("No user " + username);
        long id = (Long) s.get("nextId");
        s.put("nextId", id + 1);
        Map<String, Object> n = new HashMap<>();
        n.put("id", id);
        n.put("category", category);
        n.put("title", title);
        n.put("body", body);
        n.put("createdAt", Instant.now().toString());
        n.put("read", false);
        notices(user).add(n);
        try {
            for (String json : devices(s).values()) {
                JSONObject device = new JSONObject(json);
                if (!device.getString("username").equals(username) || !device.getBoolean("enabled")) continue;
                JSONObject data = new JSONObject().put("notificationId", String.valueOf(id))
                        .put("category", category).put("title", title).put("body", body);
                outbox(s).add(new JSONObject().put("type", "push").put("token", device.getString("token"))
                        .put("data", data).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    private static JSONObject member(String username, Map<String, Object> user) throws JSONException {
        return new JSONObject().put("username", username).put("email", user.get("email"))
                .put("points", user.get("points"))
                .put("isActivated", false).put("expiryDate", "")
                .put("bjActivated", false).put("bjExpiryDate", "");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> notices(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.get("notices");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> devices(Map<String, Object> s) {
        return (Map<String, String>) s.get("devices");
    }

    @SuppressWarnings("unchecked")
    private static List<String> outbox(Map<String, Object> s) {
        return (List<String>) s.get("outbox");
    }

    private static boolean checkPassword(Map<String, Object> user, String password) {
        return MessageDigest.isEqual(((String) user.get("hash")).getBytes(StandardCharsets.UTF_8),
                hash((String) user.get("salt"), password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return hex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static int error(JSONObject reply, int code, String message) throws JSONException {
        reply.put("success", false).put("error", message);
        return code;
    }
}
