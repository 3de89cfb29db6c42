/*
 * Carries one page request: the ids that route the reply, the options object, and typed getters
 * that return a default when a key is missing or holds another type. resolve and reject build the
 * payload and pass it to MessageHandler.send. With no handler they do nothing. keepAlive stays
 * mutable so listener registration can set it after construction.
 */
package com.getcapacitor;

import logging.LogUtil;

/** One call from the page to a plugin method, with its options and its reply channel. */
public class PluginCall {
    /** Reply channel. */
    public final MessageHandler msgHandler;
    /** Plugin id. */
    public final String pluginId;
    /** Callback id. */
    public final String callbackId;
    /** Method name. */
    public final String methodName;
    /** Options. */
    public final JSObject data;
    /** Kept alive: the call stays in the bridge's table and may resolve many times. */
    public boolean keepAlive;

    public PluginCall(MessageHandler handler, String pluginId, String callbackId, String methodName, JSObject options) {
        this.msgHandler = handler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        // Null options become an empty object, so the getters never see null data.
        this.data = options != null ? options : new JSObject();
    }

    public String getString(String key, String def) {
        Object value = data.opt(key);
        // The type check is strict: a number stored under the key gives def, not its text.
        return value instanceof String ? (String) value : def;
    }

    public JSObject getObject(String key, JSObject def) {
        Object value = data.opt(key);
        // Nested objects are wrapped through JSObject.fromJSONObject; an array or a string under
        // the key gives def.
        return value instanceof org.json.JSONObject ? JSObject.fromJSONObject((org.json.JSONObject) value) : def;
    }

    public Boolean getBoolean(String key, Boolean def) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        // Only Integer values count; a value stored as Long or Double, such as 3.0, gives null.
        return value instanceof Integer ? (Integer) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // A null argument sends an empty object, never a null data field.
        if (msgHandler != null) {
            msgHandler.send(this, data != null ? data : new JSObject(), null);
        }
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code, Exception error) {
        // The page receives only message and, if given, code; the exception is only logged.
        JSObject err = new JSObject();
        err.put("message", message);
        if (code != null) {
            err.put("code", code);
        }
        if (error != null) {
            LogUtil.error(message, error);
        }
        if (msgHandler != null) {
            msgHandler.send(this, null, err);
        }
    }
}
