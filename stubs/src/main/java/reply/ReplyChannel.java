// Stands in for androidx.webkit JavaScriptReplyProxy: the reply path to one posting frame.
package reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class ReplyChannel {
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /** Called with every message sent to the frame (a test acting as the page); may be null. */
    public volatile Consumer<String> hook;

    public void send(String message) {
        sent.add(message);
        Consumer<String> h = hook;
        if (h != null) h.accept(message);
    }

    /** Messages sent to the frame, in order. */
    public List<String> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
