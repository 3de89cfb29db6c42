/*
 * Checks that a string is an absolute https URL with a non-empty host, and derives its origin.
 * Both public methods go through parseHttps, which trims the string, parses it with java.net.URI
 * and turns every failure into null. Callers therefore get null rather than an exception.
 */
package urlcheck;

import java.net.URI;
import java.util.Locale;

/** 檢查網址是否為 HTTPS，並算出頁面來源（origin）。 */
public final class UrlChecker {
    public final int kind;

    public UrlChecker(int kind) {
        this.kind = kind;
    }

    private static URI parseHttps(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            URI uri = new URI(url.trim());
            // The scheme is compared case-insensitively, so "HTTPS:" passes, but relative URLs and
            // other schemes give null.
            if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())) return null;
            String host = uri.getHost();
            return host == null || host.isEmpty() ? null : uri;
        } catch (Exception e) {
            return null;
        }
    }

    /** 去掉前後空白的網址；不是含主機的絕對 https 網址時回傳 null。 */
    public static String validateHttps(String url) {
        return parseHttps(url) == null ? null : url.trim();
    }

    /** https 網址的來源 {@code https://host[:port]}（主機小寫、省略 443）；其他回傳 null。 */
    public static String normalize(String url) {
        URI uri = parseHttps(url);
        if (uri == null) return null;
        int port = uri.getPort();
        return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + (port == -1 || port == 443 ? "" : ":" + port);
    }
}
