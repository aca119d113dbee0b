/*
 * Exposes AudioFocus to the page through Capacitor. The request and abandon methods do their work
 * on the main thread and then resolve the page's call. Focus changes come in through the static
 * emitChange and go out as "change" events through the instance held in alive. After load sets
 * alive, changes reach the page; before load and after handleOnDestroy, they are dropped.
 */
package io.brinedor.Brinedor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge to AudioFocus. Focus is abandoned when the page starts loading again, when its renderer
 * dies and when the plugin is destroyed.
 */
@CapacitorPlugin(name = "AudioFocus")
public class AudioFocusPlugin extends Plugin {

    private static final String EVENT_CHANGE = "change";

    /** The loaded instance, through which focus changes reach the page. */
    private static volatile AudioFocusPlugin alive;

    /**
     * Kept in a field so the same listener object added in load can be removed in handleOnDestroy.
     */
    private final WebViewListener pageListener = new WebViewListener() {
        @Override
        public void onPageStarted(final WebView webView) {
            AudioFocus.abandon(getContext());
        }

        @Override
        public boolean onRenderProcessGone(final WebView webView,
                                           final RenderProcessGoneDetail detail) {
            AudioFocus.abandon(getContext());
            // Returns false, so this listener does not report the renderer crash as handled.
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
        // Clears alive only if it still holds this instance, so a newer plugin that has already
        // loaded keeps getting focus changes.
        if (alive == this) {
            alive = null;
        }
        /* Focus is not kept once the page that asked for it is gone. */
        AudioFocus.abandon(getContext());
    }

    @PluginMethod
    public void request(final PluginCall call) {
        // A missing or unknown kind gives null, because the match is exact: "call" maps to CALL,
        // while "Call" is rejected.
        final var kind = AudioFocusKind.of(call.getString("kind"));
        if (kind == null) {
            call.reject("Audio focus kind must be \"capture\" or \"call\".");
            return;
        }
        getBridge().executeOnMainThread(() -> {
            final var granted = AudioFocus.request(getContext(), kind);
            final var answer = new JSObject();
            // A refusal still resolves the call, with answer "refused", rather than rejecting it.
            answer.put("answer", granted ? "granted" : "refused");
            call.resolve(answer);
        });
    }

    @PluginMethod
    public void abandon(final PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            AudioFocus.abandon(getContext());
            call.resolve();
        });
    }

    static void emitChange(final AudioFocusChange change) {
        // Read once into a local, so a concurrent handleOnDestroy that clears alive cannot null it
        // between the check and the use.
        final var plugin = alive;
        if (plugin == null) {
            return;
        }
        final var payload = new JSObject();
        payload.put("change", change.wire);
        plugin.notifyListeners(EVENT_CHANGE, payload);
    }
}
