/*
 * Holds the signed-in session as one static JSON object and gives the page a derived view of it. A
 * login reply creates the object, and later replies update its CSRF token and member fields.
 * Export and import move it to and from a string, and clearing drops it. A session exists only
 * while its token is non-empty. Every method that touches the state is synchronized on the class,
 * so nested calls such as hasSession inside getSessionInfo reenter the same lock.
 */
package app.bridge;

import java.time.OffsetDateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one in-memory session store. Every member locks on this class, as do the callers that read
 * {@link #currentSession} directly.
 */
public final class AuthSession {
    /**
     * Fields copied from a reply's member object. token and csrfToken are never taken from there,
     * so member data cannot replace them.
     */
    private static final String[] MEMBER_KEYS =
            {"username", "isActivated", "expiryDate", "bjActivated", "bjExpiryDate"};

    /** Keys token, csrfToken, username, isActivated, expiryDate, bjActivated, bjExpiryDate. */
    public static JSONObject currentSession;

    private AuthSession() {}

    /**
     * Reports a session only when a non-empty token is stored, so an object whose token is missing
     * or empty counts as logged out.
     */
    public static synchronized boolean hasSession() {
        return getSessionToken() != null;
    }

    public static synchronized String getSessionToken() {
        // A null session and a missing or empty token both end up as null, so callers need only
        // one check.
        String token = currentSession == null ? "" : currentSession.optString("token", "");
        return token.isEmpty() ? null : token;
    }

    public static synchronized boolean isCurrentToken(String token) {
        // A null argument never matches, and with no session every token fails because
        // equals(null) is false.
        return token != null && token.equals(getSessionToken());
    }

    /** Starts a new session from a login reply; a reply without a token throws. */
    public static synchronized void applyLoginResponse(JSONObject reply) throws JSONException {
        String token = reply.optString("token", "");
        if (token.isEmpty()) throw new JSONException("Missing token");
        // A fresh object replaces the old one, so member fields from an earlier login are dropped,
        // not merged. csrfToken defaults to an empty string when the reply has none.
        JSONObject session = new JSONObject();
        session.put("token", token);
        session.put("csrfToken", reply.optString("csrfToken", ""));
        copyMember(session, reply.optJSONObject("member"));
        // The object is assigned only once it is complete, so a throw from put leaves the previous
        // session in place.
        currentSession = session;
    }

    /** Takes a rotated CSRF token and the reply's member data into the current session. */
    public static synchronized void updateSession(String csrfHeader, JSONObject reply) throws JSONException {
        // Without a session there is nothing to update, and the reply's member data is discarded.
        if (currentSession == null) return;
        // A null or empty header keeps the current CSRF token, so replies that do not rotate it
        // leave it unchanged.
        if (csrfHeader != null && !csrfHeader.isEmpty()) currentSession.put("csrfToken", csrfHeader);
        copyMember(currentSession, reply.optJSONObject("member"));
    }

    private static void copyMember(JSONObject session, JSONObject member) throws JSONException {
        if (member == null) return;
        // Values are copied as stored and keep their JSON types. Keys absent from the member
        // object keep their old values, so a member holding only isActivated changes that flag
        // alone.
        for (String key : MEMBER_KEYS) if (member.has(key)) session.put(key, member.get(key));
    }

    /** A 401 on anything but login means the server no longer knows the session. */
    public static boolean isSessionExpired(int code, String action, String message) {
        // Not synchronized, because it reads no session state, and the message is never consulted.
        // For example, 401 with action profile gives true, 401 with login gives false, and 403
        // gives false.
        return code == 401 && !"login".equals(action);
    }

    public static synchronized void clearSession() {
        currentSession = null;
    }

    public static synchronized String exportSession() {
        // Returns the whole object, token and CSRF token included, or null when no non-empty token
        // is stored.
        return hasSession() ? currentSession.toString() : null;
    }

    /** Installs a session exported earlier; input without a token throws. */
    public static synchronized void importSession(String json) throws JSONException {
        // Malformed text throws here from the JSONObject parser. Extra keys are kept as they are,
        // and the whole object replaces the current one.
        JSONObject session = new JSONObject(json);
        if (session.optString("token", "").isEmpty()) throw new JSONException("Missing token");
        currentSession = session;
    }

    /**
     * A fresh view for the page. With checkExpiry a licence counts only while its flag is set and
     * its ISO-8601 expiry lies in the future.
     */
    public static synchronized JSONObject getSessionInfo(boolean checkExpiry) {
        // With no session an empty object is read, so every field falls back to an empty string or
        // false.
        JSONObject session = currentSession == null ? new JSONObject() : currentSession;
        // A new object is built on each call, so the page never holds a reference to the live
        // session.
        JSONObject info = new JSONObject();
        // A JSONException from put is swallowed, which can leave info with only the fields written
        // before it.
        try {
            info.put("isLoggedIn", hasSession());
            info.put("username", session.optString("username", ""));
            info.put("isActivated", licensed(session, "isActivated", "expiryDate", checkExpiry));
            info.put("expiryDate", session.optString("expiryDate", ""));
            info.put("bjActivated", licensed(session, "bjActivated", "bjExpiryDate", checkExpiry));
            info.put("bjExpiryDate", session.optString("bjExpiryDate", ""));
        } catch (JSONException ignored) {
        }
        return info;
    }

    private static boolean licensed(JSONObject session, String flag, String date, boolean checkExpiry) {
        // optBoolean gives false for a missing key and also accepts the string true, so a flag
        // stored as text still counts.
        if (!session.optBoolean(flag)) return false;
        if (!checkExpiry) return true;
        try {
            // The string needs an offset. A missing expiry becomes an empty string, fails to parse
            // like a value without an offset, and is caught below as not licensed. An expiry equal
            // to the current millisecond also counts as lapsed, because the comparison is strict.
            return OffsetDateTime.parse(session.optString(date)).toInstant().toEpochMilli()
                    > System.currentTimeMillis();
        } catch (RuntimeException unparsable) {
            return false;
        }
    }

    public static boolean isReady() {
        // Looks only at the main licence, with expiry checking on. The bj flag does not affect it.
        return getSessionInfo(true).optBoolean("isActivated");
    }
}
