/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A native plug-in that the page calls through the bridge. */
public class Plugin {

    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    private Bridge bridge;

    void setBridge(final Bridge bridge) {
        this.bridge = bridge;
    }

    /** Called once the bridge has created the plug-in. */
    public void load() {
    }

    /** Called when the bridge's activity is destroyed. */
    protected void handleOnDestroy() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** The page's listener for eventName: its call is kept and resolved with each event. */
    @PluginMethod
    public void addListener(final PluginCall call) {
        // Capacitor's addListener also marks the call to be kept alive; this stub has no such
        // flag, so every call keeps whatever it is resolved with.
        listeners.computeIfAbsent(call.getString("eventName"), name -> new CopyOnWriteArrayList<>())
                .add(call);
    }

    protected void notifyListeners(final String eventName, final JSObject data) {
        for (final var call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }
}
