// Stands in for androidx.webkit WebViewAssetLoader.PathMatcher.
package u0;

import android.net.Uri;

public final class e_2 {
    public final String authority;
    public final String pathPrefix;
    public final boolean httpEnabled;
    public final d_2 handler;

    public e_2(String authority, String pathPrefix, boolean httpEnabled, d_2 handler) {
        this.authority = authority;
        this.pathPrefix = pathPrefix;
        this.httpEnabled = httpEnabled;
        this.handler = handler;
    }

    /** The path after the prefix when the URI is served by this matcher, else null. */
    public String match(Uri uri) {
        String scheme = uri.getScheme(), path = uri.getPath();
        boolean schemeOk = "https".equals(scheme) || (httpEnabled && "http".equals(scheme));
        if (!schemeOk || !authority.equals(uri.getAuthority()) || path == null || !path.startsWith(pathPrefix)) return null;
        String rest = path.substring(pathPrefix.length());
        return rest.contains("..") ? null : rest;
    }
}
