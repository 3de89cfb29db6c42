// Stands in for androidx.webkit WebViewAssetLoader and its path handlers and matcher.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class WebViewAssetLoader {
    private final List<PathMatcher> matchers;

    public WebViewAssetLoader(List<PathMatcher> matchers) {
        this.matchers = new ArrayList<>(matchers);
    }

    public WebResourceResponse shouldInterceptRequest(Uri uri) {
        for (PathMatcher m : matchers) {
            String path = m.match(uri);
            if (path == null) continue;
            WebResourceResponse r = m.handler.handle(path);
            if (r != null) return r;
        }
        return null;
    }

    // Stands in for WebViewAssetLoader.PathHandler.
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    // Stands in for WebViewAssetLoader.AssetsPathHandler.
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream in = context.getAssets().open(path);
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                // AndroidX guesses types from a far larger table and gives a null encoding. Here
                // only five extension groups are known, and every type but png gets UTF-8.
                String mime = switch (ext) {
                    case "html", "htm" -> "text/html";
                    case "js" -> "application/javascript";
                    case "svg" -> "image/svg+xml";
                    case "png" -> "image/png";
                    case "css" -> "text/css";
                    default -> "application/octet-stream";
                };
                return new WebResourceResponse(mime, mime.equals("image/png") ? null : "UTF-8", in);
            } catch (Exception e) {
                // AndroidX returns an empty response here, which ends the search; null lets a
                // later matcher try.
                return null;
            }
        }
    }

    // Stands in for WebViewAssetLoader.PathMatcher.
    public static final class PathMatcher {
        public final String authority;
        public final String pathPrefix;
        public final boolean httpEnabled;
        public final PathHandler handler;

        /**
         * AndroidX throws unless the prefix starts and ends with a slash.
         */
        public PathMatcher(String authority, String pathPrefix, boolean httpEnabled, PathHandler handler) {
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
}
