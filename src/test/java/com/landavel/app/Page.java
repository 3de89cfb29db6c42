/*
 * Drives a started MainActivity from the page's side of the Capacitor bridge. start registers
 * extra plugins and runs the activity up to resume, and post sends a JSON message to the
 * androidBridge interface the way the page script would. reply, call, replies and pump keep
 * running the bridge thread's looper and the main looper, and record picks replies out of the
 * scripts the bridge evaluates in the web view. Replies build up in one list for the life of the
 * Page and are never cleared, so reply matches by callbackId, not by position.
 */
package com.landavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the started app and the page's side of the bridge. */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Every parsed fromNative payload, in arrival order. replies() hands out this same list, so
     * callers also see later additions.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * The last script seen, kept so that one evaluation is not recorded twice while it remains the
     * web view's last script.
     */
    private String lastScript;
    /**
     * Ids start at 1 and rise by one per post, so every call on this Page gets a unique
     * callbackId.
     */
    private int nextId = 1;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts MainActivity (create, start, resume), with extra plugin classes registered last. */
    public static Page start(Class<?>... extraPlugins) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        for (Class<?> plugin : extraPlugins) {
            // Plugins must be added before setup, because creating the activity is what registers
            // them; buildActivity has only constructed the activity at this point.
            controller.get().extraPluginClasses.add(plugin);
        }
        // setup runs create, start, post-create, resume and visible in that order.
        return new Page(controller.setup());
    }

    public WebView webView() {
        return activity.bridge.webView;
    }

    /** Posts a page call through "androidBridge" without waiting; returns its callbackId. */
    public String post(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        // A null options string becomes an empty object. Options that are not valid JSON throw
        // here, before anything is sent.
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", method).put("options", new JSONObject(options == null ? "{}" : options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Posts a page call and waits (up to 15 s) for its reply; null on timeout. */
    public JSONObject call(String pluginId, String method, String options) throws Exception {
        return reply(post(pluginId, method, options));
    }

    /** Runs the loopers until the reply for that callbackId arrives (up to 15 s); null on timeout. */
    public JSONObject reply(String id) throws InterruptedException {
        // The deadline uses wall-clock time because the bridge runs on its own thread. The loop
        // body always runs once, so a reply that is already recorded is found even after the
        // deadline.
        long end = System.currentTimeMillis() + 15000;
        do {
            step();
            for (JSONObject reply : replies) {
                if (id.equals(reply.optString("callbackId"))) {
                    return reply;
                }
            }
            // The short sleep gives the bridge thread time to post work before the next step.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public List<JSONObject> replies() {
        step();
        return replies;
    }

    /** Runs the main and bridge loopers for that long (real time). */
    public void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(5);
        }
    }

    /** Idles the bridge thread, then runs due main-looper tasks one by one, recording replies. */
    private void step() {
        // Plugin calls run on the bridge's HandlerThread and post their results to the main
        // looper. That is why the bridge looper is idled first and the main looper drained after
        // it.
        HandlerThread bridgeThread = activity.bridge.handlerThread;
        // A thread that has ended has no looper left to idle, so only the main looper runs then.
        if (bridgeThread.isAlive()) {
            shadowOf(bridgeThread.getLooper()).idle();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // record runs before and after every main task because each evaluation replaces the last
        // evaluated script. Checking only at the end would lose all but the final reply of a
        // batch.
        record();
        while (!main.isIdle()) {
            main.runOneTask();
            record();
        }
    }

    private void record() {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        // The != check compares references, so it skips the script already seen for as long as the
        // web view keeps returning the same String object for it.
        if (script != null && script != lastScript && script.startsWith(prefix)) {
            try {
                // The payload is the text between the prefix and the last character, which is
                // taken to be the closing parenthesis. For example,
                // window.Capacitor.fromNative({"callbackId":"1"}) yields {"callbackId":"1"}.
                replies.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            } catch (org.json.JSONException e) {
                // A malformed payload fails the test at once, with the script as the message.
                throw new AssertionError(script, e);
            }
        }
        lastScript = script;
    }
}
