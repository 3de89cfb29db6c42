/*
 * One class implements five callback interfaces, and each entry point casts b and c to its own
 * types. onMessage filters messages from the overlay web view's page, then updates its readiness
 * and bounds or forwards panel events to the native bridge. onActivityResult hands a stored Uri to
 * a file-chooser callback. perform deletes stored events or records drop counts. apply removes a
 * pending request key, and onComplete finishes an intent. An instance works only through the
 * interface that matches the objects it was built with; any other entry point fails at its first
 * cast.
 */
package com.getcapacitor;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.bridge.NativeBridge;
import app.bridge.OverlayWebView;
import event.DropReason;
import guard.GuardedAction;
import callback.CallbackWrapper;
import message.PostedMessage;
import messaging.IntentHandlerService;
import messaging.RequestCache;
import reply.ReplyChannel;
import store.SqlEventStore;
import tasks.CompletionListener;
import tasks.PendingTask;
import tasks.TaskContinuation;
import upload.DropRecord;
import upload.EventUploader;
import webmessage.MessageListener;

// Shared callback class; the meaning of b and c depends on the callback that is invoked
// and, for perform(), on the kind in a.
public final class SharedCallback implements ActivityResultListener, GuardedAction, TaskContinuation, CompletionListener, MessageListener {
    /**
     * Picks the branch in perform(): 1 deletes event rows, anything else records drops.
     */
    public final int a;
    public final Object b;
    public final Object c;

    /**
     * Argument order differs from field order: first goes to b, kind to a, second to c.
     */
    public SharedCallback(Object first, int kind, Object second) {
        this.a = kind;
        this.b = first;
        this.c = second;
    }

    @Override
    public void onMessage(final WebView view, final PostedMessage message, final Uri sourceOrigin,
                          final boolean isMainFrame, final ReplyChannel reply) {
        OverlayWebView overlayWebView = (OverlayWebView) b;
        CallbackWrapper callback = (CallbackWrapper) c;
        {
            // Both the painted and the input branch reuse these two values.
            int received;
            int expected;
            // Only main-frame messages from the local assets origin are accepted.
            if (isMainFrame
                            && "https://appassets.androidplatform.net".equals(sourceOrigin.toString())) {
                // The payload is read only after the frame and origin checks pass.
                String body = message.getPayload();
                // Payloads that are missing or longer than 8192 characters are ignored before any
                // parsing.
                if (body == null || body.length() > 8192) {
                    return;
                }
                // Any parse or field error is swallowed by the outer catch, so bad messages are
                // silently dropped.
                try {
                    JSONObject json = new JSONObject(body);
                    String type = json.optString("type");
                    // A "ready" message is handled whatever the pending state is, and each one
                    // renders the panel again.
                    if (type.equals("ready")) {
                        overlayWebView.ready = true;
                        overlayWebView.renderPanel();
                    }
                    else {
                        // Paint and input events count only while the pending state is open.
                        if (overlayWebView.pendingState != null
                                        && overlayWebView.pendingState.optBoolean("open")) {
                            if (type.equals("painted")) {
                                // Example: with pendingState {"open":true,"revision":4}, a painted
                                // message with revision 3 is ignored and one with revision 4
                                // updates the bounds.
                                received = json.optInt("revision");
                                expected = overlayWebView.pendingState.optInt("revision");
                                // optInt yields 0 when the field is absent, so a missing revision
                                // on both sides still matches.
                                if (received == expected) {
                                    JSONObject rect = json.optJSONObject("rect");
                                    // A missing width falls back to 0, which the next check
                                    // rejects.
                                    double viewportWidth = json.optDouble("viewportWidth", 0d);
                                    // A missing rect or a viewport width of zero or less leaves
                                    // bounds and alpha unchanged.
                                    if (rect != null && !(viewportWidth <= 0)) {
                                        // Scale page coordinates to view pixels.
                                        float scale = (float)(overlayWebView.getWidth() / viewportWidth);
                                        // getWidth is divided as a double. Example: a view 1080
                                        // pixels wide showing a viewport 360 wide gives scale 3,
                                        // so left 10 and top 20 become 30 and 60. A side missing
                                        // from rect becomes NaN, because optDouble with no default
                                        // returns NaN.
                                        overlayWebView.bounds =
                                                        new RectF(
                                                                        (float) rect.optDouble("left") * scale,
                                                                        (float) rect.optDouble("top") * scale,
                                                                        (float) rect.optDouble("right") * scale,
                                                                        (float) rect.optDouble("bottom") * scale);
                                        // The view is made opaque only after the bounds are set
                                        // from a matching paint.
                                        overlayWebView.setAlpha(1);
                                    }
                                }
                            }
                            else if (type.matches("click|input|change")) {
                                // Input events are matched on session, not revision, so paint and
                                // input events are checked separately.
                                received = json.optInt("session");
                                expected = overlayWebView.pendingState.optInt("session");
                                // The key must be "p" followed by one to nine digits.
                                if (received == expected
                                                && json.optString("key").matches("p[0-9]{1,9}")) {
                                    // Forward the event as a native command.
                                    NativeBridge nativeBridge =
                                                    (NativeBridge) callback.bridge;
                                    // While the sink is null the event is dropped silently.
                                    if (nativeBridge.navSink != null) {
                                        try {
                                            // The whole received message goes under "event", so
                                            // the receiver gets type, key, session and every other
                                            // field as sent.
                                            JSONObject command =
                                                            new JSONObject()
                                                                            .put("nativeCommand", "panelEvent")
                                                                            .put("event", json);
                                            nativeBridge.navSink.send(command.toString());
                                        } catch (Exception ignored) {
                                            // After a failed send the sink is cleared, and later
                                            // events are dropped until it is set again.
                                            nativeBridge.navSink = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

        }
    }

    /**
     * Only RESULT_OK delivers the Uri stored in b; any other result code, cancel included,
     * delivers null. The result intent's own data is never read.
     */
    @Override
    public void onActivityResult(final ActivityResult result) {
        ((ValueCallback<Uri[]>) c)
                        .onReceiveValue(
                                        result.getResultCode() == android.app.Activity.RESULT_OK
                                                        ? new Uri[] {(Uri) b}
                                                        : null);
    }

    @Override
    public Object perform() {
        // Case 1 reads c as event ids; every other value reads c as a map of drop counts; b is the
        // uploader in both cases.
        switch (a) {
            case 1: {
                {
                    Iterable<Integer> ids = (Iterable<Integer>) c;
                    SqlEventStore eventsDAO = (SqlEventStore) ((EventUploader) b).eventStore;
                    Iterator it = ids.iterator();
                    // An empty id collection builds and runs no statement.
                    if (it.hasNext()) {
                        // All the ids go into one statement, so the matching rows are removed in a
                        // single execute.
                        String where = "DELETE FROM events WHERE _id in " + SqlEventStore.formatIds(ids);
                        eventsDAO.getDatabase().compileStatement(where).execute();
                    }
                    return null;
                }

            }
            default: {
                {
                    Map<String, Integer> ids = (Map<String, Integer>) c;
                    EventUploader uploader = (EventUploader) b;
                    Iterator it = ids.entrySet().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            // A null count in the map would throw here during unboxing.
                            long count = ((Integer) pair.getValue()).intValue();
                            // Every entry is recorded with the same reason, whatever its key; the
                            // int count is widened to long for DropRecord.
                            DropReason code = DropReason.INVALID_PAYLOD;
                            String key = (String) pair.getKey();
                            ((SqlEventStore) uploader.statsStore).recordDrop(new DropRecord(key, code, count));
                        }
                        else {
                            break;
                        }
                    }
                    // Both branches return null, so the caller gets no result value.
                    return null;
                }

            }
        }
    }

    @Override
    public Object apply(final PendingTask task) {
        // b must be the cache and c the key string.
        RequestCache cache = (RequestCache) b;
        String key = (String) c;
        // The key is removed under the cache's own lock; the task is returned unchanged.
        synchronized (cache) {
            cache.pending.remove(key);
            // The return happens inside the lock, after the removal.
            return task;
        }
    }

    /**
     * The task is not inspected, so the intent is finished whatever the task's outcome.
     */
    @Override
    public void onComplete(final PendingTask task) {
        ((IntentHandlerService) b).finishIntent((Intent) c);
    }
}
