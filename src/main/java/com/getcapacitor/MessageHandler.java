package com.getcapacitor;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import logging.LogUtil;

/** The page's channel to the bridge ("androidBridge") and the bridge's replies to the page. */
public class MessageHandler {
    private final Bridge bridge;

    public MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Takes {callbackId, pluginId, methodName, options} from the page. */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String pluginId = message.getString("pluginId");
            String methodName = message.getString("methodName");
            JSObject options = JSObject.fromJSONObject(message.optJSONObject("options"));
            PluginCall call = new PluginCall(this, pluginId, message.getString("callbackId"), methodName, options);
            bridge.callPluginMethod(pluginId, methodName, call);
        } catch (JSONException | RuntimeException e) {
            LogUtil.error("Dropped malformed bridge message", e);
        }
    }

    void send(PluginCall call, JSObject data, JSObject error) {
        if ("-1".equals(call.c)) {
            LogUtil.debug("Result for restored call " + call.b + "." + call.d + " not sent: the page is gone");
            return;
        }
        JSObject reply = new JSObject();
        reply.put("callbackId", call.c);
        reply.put("pluginId", call.b);
        reply.put("methodName", call.d);
        reply.put("save", call.f);
        reply.put("success", error == null);
        reply.put(error == null ? "data" : "error", error == null ? data : error);
        String script = "window.Capacitor.fromNative(" + reply + ")";
        bridge.a(() -> bridge.k.evaluateJavascript(script, null));
    }
}
