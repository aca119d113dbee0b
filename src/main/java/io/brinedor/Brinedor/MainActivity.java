package io.brinedor.Brinedor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Whether the current press of the headset call button was already handled as a long
     * press. */
    private boolean headsetLongPress;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        /* Plugins are registered before the bridge is created in super.onCreate. */
        registerPlugin(CustomTabPlugin.class);
        registerPlugin(AppSettingsPlugin.class);
        registerPlugin(VoiceCallPlugin.class);
        registerPlugin(AudioFocusPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which creates the bridge and its web view.
        insetWebView();
    }

    /** While a call is carried, the headset call button is handled here: a press goes to the
     * call service and a long press starts the voice assistant. */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (VoiceCallService.carried != null && VoiceCallService.isCallKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    /* Each new press starts out as a short one. */
                    headsetLongPress = false;
                } else if (event.isLongPress() && !headsetLongPress) {
                    // Set before the assistant starts, so further repeats and the key up of the
                    // same press neither start it again nor count as a short press.
                    headsetLongPress = true;
                    startVoiceAssistant();
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && !headsetLongPress
                    && !event.isCanceled()) {
                // A short press: released before it became a long press, and not canceled.
                VoiceCallService.pressHeadset();
            }
            // Both down and up events are consumed, so nothing else sees the button while a call
            // is carried.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Opens the voice assistant in a new task. */
    private void startVoiceAssistant() {
        final var assistant = new Intent(RecognizerIntent.ACTION_WEB_SEARCH)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(assistant);
        } catch (final ActivityNotFoundException ignored) {
            /* No voice assistant is installed; the long press is ignored. */
        }
    }

    /**
     * Draws edge to edge and keeps the web view clear of the system bars, the display cutout and
     * the keyboard by setting its margins.
     */
    private void insetWebView() {
        final var bridge = getBridge();
        // With no bridge there is no web view to inset.
        if (bridge == null) {
            return;
        }
        final var webView = bridge.getWebView();
        // The window now draws under the system bars, so the insets have to be applied by hand
        // below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
            final var bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            final var keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The keyboard inset already covers the navigation bar beneath it, so the larger value
            // is used, not the sum. With a 48 px bar and a 300 px keyboard, the bottom margin is
            // 300.
            final var bottom = Math.max(bars.bottom, keyboard.bottom);
            // The web view's parent must give it MarginLayoutParams, or this cast throws.
            final var params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Params are set only when a margin changes, which avoids a new layout on every
            // dispatch.
            if (params.leftMargin != bars.left || params.topMargin != bars.top
                    || params.rightMargin != bars.right || params.bottomMargin != bottom) {
                params.setMargins(bars.left, bars.top, bars.right, bottom);
                v.setLayoutParams(params);
            }
            // Consumed, so the insets are not applied a second time inside the web view.
            return WindowInsetsCompat.CONSUMED;
        });
        /* Asks for the insets to be dispatched now, so the listener runs at once. */
        ViewCompat.requestApplyInsets(webView);
    }
}
