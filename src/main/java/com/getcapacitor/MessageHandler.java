/*
 * Turns JSON messages posted by the page into PluginCall objects and hands them to the bridge,
 * then turns each call's result or error into a script the page's runtime receives. postMessage is
 * the way in. PluginCall.resolve and reject reach send, which is the way out. The reply script
 * runs on the main thread because a call can be resolved from any thread.
 */
package com.getcapacitor;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import logging.LogUtil;

/** The page's channel to the bridge ("androidBridge") and the bridge's replies to the page. */
public class MessageHandler {
    /**
     * Shared by every call this handler creates; replies use its web view and its main-thread
     * executor.
     */
    private final Bridge bridge;

    public MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Takes {callbackId, pluginId, methodName, options} from the page. */
    @JavascriptInterface
    public void postMessage(String json) {
        // A body that is not JSON, or lacks pluginId, methodName or callbackId, throws and the
        // whole message is dropped, so the page's callback never gets a reply.
        try {
            JSONObject message = new JSONObject(json);
            String pluginId = message.getString("pluginId");
            String methodName = message.getString("methodName");
            // optJSONObject gives null when options are absent or are not an object, and
            // PluginCall then puts an empty object in its place.
            JSObject options = JSObject.fromJSONObject(message.optJSONObject("options"));
            PluginCall call = new PluginCall(this, pluginId, message.getString("callbackId"), methodName, options);
            bridge.callPluginMethod(pluginId, methodName, call);
        } catch (JSONException | RuntimeException e) {
            LogUtil.error("Dropped malformed bridge message", e);
        }
    }

    void send(PluginCall call, JSObject data, JSObject error) {
        // A callback id of "-1" marks a call that no page callback is waiting for, so its result
        // is only logged.
        if ("-1".equals(call.callbackId)) {
            LogUtil.debug("Result for restored call " + call.pluginId + "." + call.methodName + " not sent: the page is gone");
            return;
        }
        JSObject reply = new JSObject();
        reply.put("callbackId", call.callbackId);
        reply.put("pluginId", call.pluginId);
        reply.put("methodName", call.methodName);
        // Tells the page whether to keep the callback registered, so listener calls can fire more
        // than once.
        reply.put("save", call.keepAlive);
        reply.put("success", error == null);
        // Exactly one of data or error is written, and a non-null error wins: resolve sends
        // success true with "data", reject sends success false with "error".
        reply.put(error == null ? "data" : "error", error == null ? data : error);
        String script = "window.Capacitor.fromNative(" + reply + ")";
        bridge.executeOnMainThread(() -> bridge.webView.evaluateJavascript(script, null));
    }
}
