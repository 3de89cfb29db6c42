/*
 * Packs one of several deferred jobs into a Runnable with four untyped slots and a kind selector.
 * The jobs are plugin method calls posted by the bridge, event scheduling, auth requests, and
 * delivering state to a WebView page. Each constructor fills the slots in the order its kind's
 * case casts them back, so a mismatch only shows up as a ClassCastException when run executes.
 * Bridge uses the generic constructor for kind 0, kind 2 has the AppAuth constructor, and kinds 3
 * and up have the WebView one.
 */
package com.getcapacitor;

import android.webkit.WebView;

import app.bridge.StateUpdater;
import com.landavel.app.AppAuth;
import store.SqlEventStore;
import urlcheck.UrlChecker;
import events.EventContext;
import events.EventRecord;
import logging.LogUtil;
import scheduling.EventScheduler;
import sync.SyncGuard;
import transport.DataBackend;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs one of several deferred tasks; {@code a} selects which one and
 * {@code b} to {@code e} hold its captured values.
 */
public final class DeferredTask implements Runnable {
    /**
     * Kind selector, fixed at construction. 0 to 3 each pick a task, and any other value runs the
     * same code as 3.
     */
    public final int a;
    public final Object b;
    public final Object d;
    public final Object c;
    public final Object e;

    /**
     * Kind 2 stores target in c and value in d, which is the order case 2 casts them back in.
     */
    public DeferredTask(AppAuth auth, String value, JSObject target, PluginCall call) {
        a = 2;
        b = auth;
        d = value;
        c = target;
        e = call;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                {
                    // Runs on the plugin thread that Bridge posts to, with the slots filled by
                    // callPluginMethod.
                    Bridge pluginBridge = (Bridge) b;
                    PluginHandle handle = (PluginHandle) c;
                    String methodName = (String) d;
                    PluginCall call = (PluginCall) e;
                    // Load and method-name errors are only logged. Any other exception is wrapped
                    // and rethrown, so run ends with an exception on the plugin thread's looper.
                    try {
                        handle.invoke(methodName, call);
                        // Only kept-alive calls stay registered in savedCalls under their callback id after
                        // invoke returns.
                        if (call.keepAlive) {
                            // A later call with the same callback id replaces the saved entry.
                            pluginBridge.savedCalls.put(call.callbackId, call);
                        }
                    } catch (PluginLoadException | InvalidPluginMethodException ex) {
                        LogUtil.error("Unable to execute plugin method", ex);
                    } catch (Exception ex) {
                        LogUtil.error("Serious error executing plugin", ex);
                        throw new RuntimeException(ex);
                    }
                    return;
                }
            case 1:
                {
                    // Slot d is unused here; the event is in e.
                    EventScheduler scheduler = (EventScheduler) b;
                    EventContext context = (EventContext) c;
                    EventRecord event = (EventRecord) e;
                    Logger logger = EventScheduler.logger;
                    try {
                        // A failure in the lookup, the decorate call, the casts or the critical
                        // task is only logged below, so nothing reaches the caller.
                        DataBackend eventBackend = scheduler.backendRegistry.getBackend(context.backendName);
                        // An unknown backend name only logs a warning, and nothing is stored or
                        // scheduled.
                        if (eventBackend == null) {
                            String message = String.format("Transport backend '%s' is not registered", context.backendName);
                            logger.warning(message);
                            new IllegalArgumentException(message);
                        } else {
                            EventRecord decorated = eventBackend.decorate(event);
                            SyncGuard guard = scheduler.guard;
                            // The critical task gets the decorated record, not the original event.
                            CriticalTask task = new CriticalTask(scheduler, context, decorated, 1);
                            ((SqlEventStore) guard).runCritical(task);
                        }
                    } catch (Exception ex) {
                        logger.warning("Error scheduling event " + ex.getMessage());
                    }
                    return;
                }
            // The AppAuth constructor put value in d and target in c, which is why they are read
            // back crosswise here.
            case 2:
                ((AppAuth) b).runRequest((String) d, (JSObject) c, (PluginCall) e);
                return;
            case 3:
                {
                    // expected is compared as given while the current URL is normalized, so
                    // callers must pass an already normalized URL.
                    String expected = (String) d;
                    // WebView methods such as getUrl must be called on the WebView's own thread,
                    // so tasks of kind 3 and up need to run on the UI thread.
                    WebView webView = (WebView) b;
                    StateUpdater updater = (StateUpdater) c;
                    JSONObject state = (JSONObject) e;
                    // Only deliver the state while the WebView still shows the expected page.
                    if (expected.equals(UrlChecker.normalize(webView.getUrl()))) {
                        // If the page has navigated away, the state is dropped without notice.
                        updater.accept(state);
                    }
                    return;
                }
            // This makes the same check as case 3, so kinds outside 0 to 3 behave like 3. Here too
            // expected must not be null.
            default:
                {
                    String expected = (String) d;
                    WebView webView = (WebView) b;
                    StateUpdater updater = (StateUpdater) c;
                    JSONObject state = (JSONObject) e;
                    if (expected.equals(UrlChecker.normalize(webView.getUrl()))) {
                        updater.accept(state);
                    }
                    return;
                }
        }
    }

    /**
     * Generic form. The arguments go to b, c, d and e in that order, so callers must pass them in
     * the order their kind's case casts them.
     */
    public DeferredTask(Object first, Object second, Object third, Object fourth, int kind) {
        a = kind;
        b = first;
        c = second;
        d = third;
        e = fourth;
    }

    /**
     * WebView state form for kinds 3 and up. It puts the expected URL in d, the WebView in b, the
     * updater in c and the state in e.
     */
    public DeferredTask(String expected, WebView webView, StateUpdater updater, JSONObject state, int kind) {
        a = kind;
        d = expected;
        b = webView;
        c = updater;
        e = state;
    }
}
