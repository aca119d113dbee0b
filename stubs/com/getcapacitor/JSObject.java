/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put of a string does not throw. */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(final String json) throws JSONException {
        super(json);
    }

    /**
     * A null key makes this stub throw IllegalArgumentException; Capacitor's JSObject catches and
     * ignores the exception instead.
     */
    public JSObject put(final String key, final String value) {
        try {
            super.put(key, value);
        } catch (final JSONException e) {
            // Only a null key throws, and that is a slip of the caller's.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
