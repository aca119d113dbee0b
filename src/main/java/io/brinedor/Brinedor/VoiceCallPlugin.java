package io.brinedor.Brinedor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge between the page and the carried voice call: starting, updating and stopping it, the
 * microphone, and the events the call sends back to the page.
 */
@CapacitorPlugin(name = "VoiceCall")
public class VoiceCallPlugin extends Plugin {

    private static final String EVENT_ACTION = "action";
    private static final String EVENT_PCM = "pcm";
    private static final String EVENT_ENDED = "ended";

    /** The loaded instance, through which call events reach the page. */
    private static volatile VoiceCallPlugin alive;

    /**
     * Removed in handleOnDestroy. Any reload of the page or death of its renderer ends the call.
     */
    private final WebViewListener pageListener = new WebViewListener() {
        @Override
        public void onPageStarted(final WebView webView) {
            /* A call does not outlive the page that started it. */
            VoiceCallService.end(getContext());
        }

        @Override
        public boolean onRenderProcessGone(final WebView webView,
                                           final RenderProcessGoneDetail detail) {
            VoiceCallService.end(getContext());
            return false;
        }
    };

    @Override
    public void load() {
        alive = this;
        getBridge().addWebViewListener(pageListener);
    }

    @Override
    protected void handleOnDestroy() {
        getBridge().removeWebViewListener(pageListener);
        // The field is cleared only if it still holds this instance, so a plugin loaded since then
        // keeps receiving call events.
        if (alive == this) {
            alive = null;
        }
        /* The call ends with the plugin that carried it. */
        VoiceCallService.end(getContext());
    }

    @PluginMethod
    public void start(final PluginCall call) {
        final var caller = call.getString("caller");
        final var session = call.getString("session");
        // The caller must be non-empty text. The session may be empty but not missing.
        if (caller == null || caller.isEmpty()) {
            call.reject("The call's caller must be a name.");
            return;
        }
        if (session == null) {
            call.reject("The call's session must be text.");
            return;
        }
        final VoiceCallState state;
        try {
            // The parse error's message becomes the rejection reason the page sees.
            state = VoiceCallState.parse(call.getObject("state"));
        } catch (final IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        /* Checked here, so the call is rejected before the service is started. */
        final var granted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            call.reject("The microphone permission is not granted.");
            return;
        }
        // The call is not answered here; it travels in Start to VoiceCallService.begin.
        final var start = new VoiceCallService.Start(caller, session, state, call);
        getBridge().executeOnMainThread(() -> VoiceCallService.begin(getContext(), start));
    }

    @PluginMethod
    public void update(final PluginCall call) {
        final VoiceCallState state;
        try {
            state = VoiceCallState.parse(call.getObject("state"));
        } catch (final IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        getBridge().executeOnMainThread(() -> {
            // Read once on the main thread, so the null check and the update see the same call.
            final var carried = VoiceCallService.carried;
            if (carried == null) {
                call.reject("No call is carried.");
                return;
            }
            carried.update(state);
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // stop resolves even when no call is carried.
            VoiceCallService.end(getContext());
            call.resolve();
        });
    }

    /**
     * Opens the microphone on the carried call; the call is rejected when no call is carried.
     */
    @PluginMethod
    public void openMicrophone(final PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            final var carried = VoiceCallService.carried;
            if (carried == null) {
                call.reject("No call is carried.");
                return;
            }
            // The call is answered later, by the capture once the microphone opens or fails.
            carried.openMicrophone(call);
        });
    }

    /**
     * Closes the microphone if a call is carried, and resolves either way.
     */
    @PluginMethod
    public void closeMicrophone(final PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            final var carried = VoiceCallService.carried;
            if (carried != null) {
                carried.closeMicrophone();
            }
            call.resolve();
        });
    }

    /** Sends a button press to the page, returning whether a page was there to receive it. */
    static boolean emitAction(final VoiceCallAction action, final VoiceCallSource source) {
        // Read once into a local, because handleOnDestroy can clear the field between the check
        // and the use.
        final var plugin = alive;
        if (plugin == null) {
            return false;
        }
        final var payload = new JSObject();
        payload.put("action", action.wire);
        payload.put("source", source.wire);
        plugin.notifyListeners(EVENT_ACTION, payload);
        // True whenever a plugin is loaded, even if the page has no listener for the event.
        return true;
    }

    /** Tells the page that the microphone stopped without being asked to. */
    static void emitEnded() {
        final var plugin = alive;
        if (plugin == null) {
            return;
        }
        plugin.notifyListeners(EVENT_ENDED, new JSObject());
    }

    /** Sends a chunk of captured PCM to the page, Base64 encoded. */
    static void emitPcm(final byte[] buffer, final int length) {
        final var plugin = alive;
        if (plugin == null) {
            return;
        }
        final var payload = new JSObject();
        // Only the first length bytes are encoded, since the reused buffer can hold older data
        // past them. NO_WRAP keeps the text on one line. A full 640-byte chunk becomes 856
        // characters.
        payload.put("pcm", Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP));
        plugin.notifyListeners(EVENT_PCM, payload);
    }
}
