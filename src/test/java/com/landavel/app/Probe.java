/*
 * Capacitor plugin that tests use to watch what the bridge forwards to a plugin. Each lifecycle
 * hook appends a fixed word to events, and echo records the thread it ran on and resolves with the
 * call's value object. restoreState keeps the bundle it was given, and an activity result records
 * its codes and captures the saved call. Tests read these public fields after driving the activity
 * through Page.
 */
package com.landavel.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/** Test plugin that records what reaches it. */
@CapacitorPlugin(name = "Probe", requestCodes = {77})
public class Probe extends Plugin {
    // Entries are added in call order (for example "start" then "resume" after setup), so tests
    // can compare the whole sequence.
    public final List<String> events = new ArrayList<>();
    public PluginCall resultCall;
    public Bundle restored;

    @Override public void handleOnStart() { events.add("start"); }
    @Override public void handleOnResume() { events.add("resume"); }
    @Override public void handleOnPause() { events.add("pause"); }
    @Override public void handleOnStop() { events.add("stop"); }
    @Override public void handleOnRestart() { events.add("restart"); }
    @Override public void handleOnDestroy() { events.add("destroy"); }
    // If the intent has no action, string concatenation records "intent null".
    @Override public void handleOnNewIntent(Intent intent) { events.add("intent " + intent.getAction()); }
    @Override public void handleOnConfigurationChanged(Configuration c) { events.add("config"); }
    @Override public void restoreState(Bundle state) { restored = state; }

    @PluginMethod
    public void echo(PluginCall call) {
        // The thread name shows whether the method ran on the bridge's handler thread or on the
        // main thread.
        events.add("echo on " + Thread.currentThread().getName());
        // When value is missing, the null default is what gets passed to resolve.
        call.resolve(call.getObject("value", null));
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        events.add("result " + requestCode + " " + resultCode);
        // Captures whatever call the plugin currently holds as saved, so tests can check that it
        // lasted until the result arrived.
        resultCall = getSavedCall();
    }
}
