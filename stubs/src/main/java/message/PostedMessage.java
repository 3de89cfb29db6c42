// Stands in for androidx.webkit WebMessageCompat: a message a page posted.
package message;

public final class PostedMessage {
    private final String payload;

    public PostedMessage(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
