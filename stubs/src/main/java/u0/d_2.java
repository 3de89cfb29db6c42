// Stands in for androidx.webkit WebViewAssetLoader.PathHandler.
package u0;

import android.webkit.WebResourceResponse;

public interface d_2 {
    WebResourceResponse handle(String path);
}
