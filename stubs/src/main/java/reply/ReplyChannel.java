// Stands in for androidx.webkit JavaScriptReplyProxy: the reply path to one posting frame.
package reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReplyChannel {
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    public void send(String message) {
        sent.add(message);
    }

    /** Messages sent to the frame, in order. */
    public List<String> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
