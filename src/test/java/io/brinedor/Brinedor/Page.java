/*
 * Test helper created once per test. Building it launches MainActivity, and its methods send
 * plug-in calls through that activity's bridge, then drain the main looper so that posted work has
 * run before the caller reads the result. Robolectric records started and stopped services without
 * running them, so host plays that part: it builds the service from the recorded start intent and
 * destroys it once it was stopped. close destroys the activity and runs host once more, so no
 * service outlives the test.
 */
package io.brinedor.Brinedor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the page's part through the bridge of a launched MainActivity, and the Android host's part
 * where Robolectric does not do it by itself: it starts and destroys the call service.
 */
final class Page implements AutoCloseable {

    /**
     * Written with unquoted keys and single quotes, which the org.json parser accepts.
     */
    static final String STATE = "{status: 'Connected', microphone: 'on', listening: false, held: false}";

    /**
     * setup runs create, start, postCreate, resume and visible, so the bridge is read from a fully
     * started activity.
     */
    final ActivityController<MainActivity> activity =
            Robolectric.buildActivity(MainActivity.class).setup();
    final Bridge bridge = activity.get().getBridge();
    final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Null while no service runs; only host sets and clears it.
     */
    private ServiceController<VoiceCallService> service;

    /** Calls a plug-in method with JSON data, and runs what it posts to the main thread. */
    PluginCall call(final String plugin, final String method, final String data) {
        try {
            final var call = bridge.callPluginMethod(plugin, method, new JSObject(data));
            // Plug-ins hand work to the main thread, and idle runs everything queued there, so
            // resolutions and rejections are in place on return.
            shadowOf(Looper.getMainLooper()).idle();
            return call;
        } catch (final JSONException e) {
            // Malformed test data is an error in the test itself, so it surfaces unchecked and
            // names the data.
            throw new IllegalArgumentException(data, e);
        }
    }

    /** Adds the page's listener for a plug-in's event; its call receives each event. */
    PluginCall listen(final String plugin, final String event) {
        // The returned call stays open and gains one resolution per event, as the tests read it.
        return call(plugin, "addListener", "{eventName: '" + event + "'}");
    }

    /** Starts a call with the microphone permission granted, the service carrying it. */
    PluginCall startCall(final String state) {
        // Granted first, because start rejects when the microphone permission is missing.
        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        final var call = call("VoiceCall", "start",
                "{caller: 'Ann', session: 'Standup', state: " + state + "}");
        // start only asks for the service; host creates it, so the call has a carrier.
        host();
        return call;
    }

    /** The host's part: starts the service the app started, and destroys it once stopped. */
    void host() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the record it returns, so one start intent is never built
        // into a service twice.
        final var started = application.getNextStartedService();
        if (started != null) {
            // No start flags and start id 1.
            service = Robolectric.buildService(VoiceCallService.class, started).create()
                    .startCommand(0, 1);
        }
        // A stop from outside and a stopSelf both end the service. The stop record is consumed
        // here too, and the || skips the self-stop check once a record is found.
        if (service != null && (application.getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
    }

    VoiceCallService service() {
        // Null before a start, and after host destroyed the service.
        return service == null ? null : service.get();
    }

    /** Destroys the activity, which ends any call, and lets the host stop the service. */
    @Override
    public void close() {
        // Tests that already destroyed the activity would otherwise have it destroyed a second
        // time.
        if (!activity.get().isDestroyed()) {
            activity.destroy();
        }
        // Builds a service that was started late, or destroys one that the ending call stopped.
        host();
    }
}
