/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** An activity whose content is the bridge's web view. */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    /** Registers a plug-in; only those registered before onCreate are loaded. */
    public void registerPlugin(final Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginClasses);
        // A FrameLayout gives the web view MarginLayoutParams.
        final var content = new FrameLayout(this);
        content.addView(bridge.getWebView());
        setContentView(content);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
