// Stands in for androidx.webkit WebViewCompat/WebViewFeature and the system WebView's message channel.
package webmessage;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import message.PostedMessage;
import reply.ReplyChannel;

public final class WebMessageSupport {
    /** Features the installed WebView offers; tests may remove entries. */
    public static final Set<String> supported = new HashSet<>(Set.of("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT"));

    private static final class Registration {
        final Set<String> rules;
        final MessageListener listener;
        final Map<String, ReplyChannel> frames = new HashMap<>();

        Registration(Set<String> rules, MessageListener listener) {
            this.rules = new HashSet<>(rules);
            this.listener = listener;
        }
    }

    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();

    private WebMessageSupport() {}

    public static synchronized boolean isFeatureSupported(String feature) {
        return supported.contains(feature);
    }

    public static synchronized void addListener(WebView view, String jsObjectName, Set<String> allowedOriginRules, MessageListener listener) {
        if (!supported.contains("WEB_MESSAGE_LISTENER")) throw new UnsupportedOperationException("WEB_MESSAGE_LISTENER");
        listeners.computeIfAbsent(view, v -> new HashMap<>()).put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    public static synchronized void removeListener(WebView view, String jsObjectName) {
        Map<String, Registration> m = listeners.get(view);
        if (m != null) m.remove(jsObjectName);
    }

    public static synchronized void addDocumentStartScript(WebView view, String source, Set<String> allowedOriginRules) {
        if (!supported.contains("DOCUMENT_START_SCRIPT")) throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT");
        // The origin rules are ignored and nothing is returned here, unlike androidx, which
        // returns a ScriptHandler and runs the script only in frames whose origin matches a rule.
        scripts.computeIfAbsent(view, v -> new ArrayList<>()).add(source);
    }

    public static synchronized boolean hasListener(WebView view, String jsObjectName) {
        Map<String, Registration> m = listeners.get(view);
        return m != null && m.containsKey(jsObjectName);
    }

    public static synchronized List<String> documentStartScripts(WebView view) {
        List<String> s = scripts.get(view);
        return s == null ? new ArrayList<>() : new ArrayList<>(s);
    }

    /**
     * What a page's {@code jsObjectName.postMessage(data)} does: delivers to the listener on the
     * calling thread when the frame's origin matches a rule; returns the frame's reply channel, or
     * null when nothing listens for that origin.
     */
    public static ReplyChannel postFromPage(WebView view, String jsObjectName, String data, String frameUrl, boolean isMainFrame) {
        String origin = origin(frameUrl);
        Registration r;
        ReplyChannel channel;
        synchronized (WebMessageSupport.class) {
            Map<String, Registration> m = listeners.get(view);
            r = m == null ? null : m.get(jsObjectName);
            // Only the rule "*" or an exact origin matches in this stub, while androidx also
            // matches rules whose host begins with a "*." subdomain wildcard.
            if (r == null || origin == null || !(r.rules.contains("*") || r.rules.contains(origin))) return null;
            channel = r.frames.computeIfAbsent(frameUrl + "|" + isMainFrame, k -> new ReplyChannel());
        }
        r.listener.onMessage(view, new PostedMessage(data), Uri.parse(origin), isMainFrame, channel);
        return channel;
    }

    private static String origin(String url) {
        if (url == null) return null;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme(), host = u.getHost();
        if (scheme == null || host == null || host.isEmpty()) return null;
        scheme = scheme.toLowerCase();
        int port = u.getPort();
        boolean dflt = port == -1 || (scheme.equals("https") && port == 443) || (scheme.equals("http") && port == 80);
        return scheme + "://" + host.toLowerCase() + (dflt ? "" : ":" + port);
    }
}
