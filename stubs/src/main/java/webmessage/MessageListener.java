// Stands in for androidx.webkit WebViewCompat.WebMessageListener.
package webmessage;

import android.net.Uri;
import android.webkit.WebView;

import message.PostedMessage;
import reply.ReplyChannel;

public interface MessageListener {
    void onMessage(WebView view, PostedMessage message, Uri sourceOrigin, boolean isMainFrame, ReplyChannel reply);
}
