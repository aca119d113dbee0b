/*
 * Launches the given URL in a Custom Tab. It resolves once the launch succeeds and rejects when no
 * URL is given or no app can handle it.
 */
package io.brinedor.Brinedor;

import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens a URL in a Custom Tab.
 */
@CapacitorPlugin(name = "CustomTab")
public class CustomTabPlugin extends Plugin {

    @PluginMethod
    public void open(final PluginCall call) {
        final var url = call.getString("url");
        if (url == null) {
            call.reject("No URL was given to open.");
            return;
        }
        // The call is settled inside the runnable, only after the launch has either returned or
        // thrown.
        getActivity().runOnUiThread(() -> {
            try {
                // Uri.parse does not check the URL, so malformed text is passed to launchUrl as it
                // is.
                new CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(url));
                call.resolve();
            } catch (final ActivityNotFoundException e) {
                call.reject("No app on this phone can open " + url, e);
            }
        });
    }
}
