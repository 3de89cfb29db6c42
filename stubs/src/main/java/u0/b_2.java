// Stands in for androidx.webkit WebViewAssetLoader.AssetsPathHandler.
package u0;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

public final class b_2 implements d_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse handle(String path) {
        try {
            InputStream in = context.getAssets().open(path);
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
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
            return null;
        }
    }
}
