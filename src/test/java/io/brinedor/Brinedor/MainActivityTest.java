/*
 * Launches MainActivity through Page and checks three things the activity does. It registers
 * exactly four plug-ins, it turns window insets into web view margins, and it takes the headset
 * hook key only while a call is carried. Insets are dispatched straight to the web view, and built
 * KeyEvents go to dispatchKeyEvent. Results are read from the VoiceCall action listener and from
 * Robolectric's record of started activities.
 */
package io.brinedor.Brinedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Page page = new Page();

    @After
    public void close() {
        page.close();
    }

    @Test
    public void startLoadsThePlugInsAndKeepsTheWebViewClearOfBarsCutoutAndKeyboard() {
        assertEquals(Set.of("CustomTab", "AppSettings", "VoiceCall", "AudioFocus"),
                page.bridge.getPluginNames());
        final var webView = page.bridge.getWebView();
        final var margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        // The bars give 0, 24, 0, 48, the cutout gives 30 on the left and the keyboard gives 300
        // at the bottom. The expected margins match the largest value per side: left 30 from the
        // cutout, top 24 from the bars, and bottom 300 from the keyboard over the bars' 48.
        webView.dispatchApplyWindowInsets(insets(300).toWindowInsets());
        assertEquals(List.of(30, 24, 0, 300), List.of(margins.leftMargin, margins.topMargin,
                margins.rightMargin, margins.bottomMargin));
        // With the keyboard hidden, the bottom margin falls back to the bars' 48.
        webView.dispatchApplyWindowInsets(insets(0).toWindowInsets());
        assertEquals(48, margins.bottomMargin);
    }

    /**
     * Fixed bars and cutout, plus a keyboard of the given height at the bottom. toWindowInsets
     * turns them into the platform type that the view's dispatch takes.
     */
    private static WindowInsetsCompat insets(final int keyboard) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .build();
    }

    @Test
    public void aShortHeadsetPressSendsThePrimaryActionAndALongPressOpensTheAssistant() {
        // A carried call comes first, because without one the key is not taken, as the last test
        // shows.
        page.startCall(Page.STATE);
        final var actions = page.listen("VoiceCall", "action");
        final var activity = page.activity.get();
        // True means the activity consumed the key. A down with repeat 0 followed by an up is a
        // short press, which the listener sees as action talk from source headset.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 0, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 0, 0)));
        assertEquals("{\"action\":\"talk\",\"source\":\"headset\"}",
                actions.getResolutions().get(0).toString());

        // The repeated downs carry FLAG_LONG_PRESS. The up that follows them sends no second
        // action, and one assistant search intent starts.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 0, 0));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 2, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 0, 0));
        assertEquals(1, actions.getResolutions().size());
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH,
                page.application.getNextStartedActivity().getAction());
        // Null shows that the two long-press repeats launched the assistant only once.
        assertNull(page.application.getNextStartedActivity());
    }

    @Test
    public void noKeyIsTakenWithoutACall() {
        assertFalse(page.activity.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 0, 0)));
    }

    /**
     * Builds a headset hook event with the given action, repeat count and flags, and with zero
     * times, meta state, device and scan code.
     */
    private static KeyEvent key(final int action, final int repeat, final int flags) {
        return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_HEADSETHOOK, repeat, 0, 0, 0, flags);
    }
}
