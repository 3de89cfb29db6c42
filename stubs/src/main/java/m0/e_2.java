// Stands in for androidx.webkit WebViewAssetLoader.
package m0;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;

public final class e_2 {
    private final List<u0.e_2> matchers;

    public e_2(List<u0.e_2> matchers) {
        this.matchers = new ArrayList<>(matchers);
    }

    public WebResourceResponse a(Uri uri) {
        for (u0.e_2 m : matchers) {
            String path = m.match(uri);
            if (path == null) continue;
            WebResourceResponse r = m.handler.handle(path);
            if (r != null) return r;
        }
        return null;
    }
}
