/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One call of the page's to a plug-in method: its data, and how the plug-in answered it. A kept
 * call, such as addListener's, is resolved again with each event.
 */
public class PluginCall {

    private final JSObject data;
    private final List<JSObject> resolutions = new CopyOnWriteArrayList<>();
    private volatile String rejection;

    public PluginCall(final JSObject data) {
        this.data = data;
    }

    /** The text under name, or null when it is missing or not text. */
    public String getString(final String name) {
        final var value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    /** The object under name, or null when it is missing or not an object. */
    public JSObject getObject(final String name) {
        final var value = data.opt(name);
        if (!(value instanceof JSONObject)) {
            return null;
        }
        try {
            return new JSObject(value.toString());
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * This stub only stores the result for getResolutions to read; Capacitor's PluginCall sends it
     * to the page instead.
     */
    public void resolve(final JSObject result) {
        resolutions.add(result);
    }

    public void reject(final String message) {
        rejection = message;
    }

    public void reject(final String message, final Exception cause) {
        // The cause is ignored here; Capacitor's PluginCall passes it on with the rejection.
        reject(message);
    }

    /** The page's side: the data of each resolve, in order. */
    public List<JSObject> getResolutions() {
        return resolutions;
    }

    /** The page's side: the message of the rejection, or null. */
    public String getRejection() {
        return rejection;
    }
}
