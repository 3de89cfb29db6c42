package com.getcapacitor;

import logging.LogUtil;

/** One call from the page to a plugin method, with its options and its reply channel. */
public class PluginCall {
    /** Reply channel. */
    public final MessageHandler a;
    /** Plugin id. */
    public final String b;
    /** Callback id. */
    public final String c;
    /** Method name. */
    public final String d;
    /** Options. */
    public final JSObject e;
    /** Kept alive: the call stays in the bridge's table and may resolve many times. */
    public boolean f;

    public PluginCall(MessageHandler handler, String pluginId, String callbackId, String methodName, JSObject options) {
        this.a = handler;
        this.b = pluginId;
        this.c = callbackId;
        this.d = methodName;
        this.e = options != null ? options : new JSObject();
    }

    public String getString(String key, String def) {
        Object value = e.opt(key);
        return value instanceof String ? (String) value : def;
    }

    public JSObject getObject(String key, JSObject def) {
        Object value = e.opt(key);
        return value instanceof org.json.JSONObject ? JSObject.fromJSONObject((org.json.JSONObject) value) : def;
    }

    public Boolean getBoolean(String key, Boolean def) {
        Object value = e.opt(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public Integer getInt(String key) {
        Object value = e.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        if (a != null) {
            a.send(this, data != null ? data : new JSObject(), null);
        }
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code, Exception error) {
        JSObject err = new JSObject();
        err.put("message", message);
        if (code != null) {
            err.put("code", code);
        }
        if (error != null) {
            LogUtil.error(message, error);
        }
        if (a != null) {
            a.send(this, null, err);
        }
    }
}
