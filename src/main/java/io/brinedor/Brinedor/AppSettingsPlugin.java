/*
 * Capacitor plug-in named AppSettings whose one method, open, sends the user to the system's
 * details screen for this app's package. The intent is built on the calling thread and started on
 * the UI thread. The page's call is then resolved, or rejected when no activity handles the
 * intent.
 */
package io.brinedor.Brinedor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens this app's page in the system settings, where a refused permission can be granted.
 */
@CapacitorPlugin(name = "AppSettings")
public class AppSettingsPlugin extends Plugin {

    @PluginMethod
    public void open(final PluginCall call) {
        // Uri.fromParts gives package:<package name>, which the test reads back as
        // package:io.brinedor.Brinedor.
        final var intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        // Launching starts an activity, so it runs on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(intent);
                // Reached only when startActivity returned, so a call is never both resolved and
                // rejected.
                call.resolve();
            } catch (final ActivityNotFoundException e) {
                call.reject("No app on this phone can open this app's settings.", e);
            }
        });
    }
}
