/*
 * Checks how input during a carried call reaches the page and what ends a call. Each test starts a
 * call through Page. Events are read from the action listener, whose resolutions are flattened to
 * action-and-source strings. Notification buttons are fired through their PendingIntents, and
 * media keys through the media session callback, which is pulled out by reflection. The end cases
 * check that the service is gone and that the audio focus is given back.
 */
package io.brinedor.Brinedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;

import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** What reaches the page while a call is carried, and what ends the call. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallEventsTest {

    private final Page page = new Page();

    @After
    public void close() {
        page.close();
    }

    /**
     * Joins each event's action and source with a space, so a whole sequence compares in one
     * assert; a missing field gives an empty string.
     */
    private static List<String> actions(final PluginCall listener) {
        return listener.getResolutions().stream()
                .map(event -> event.optString("action") + " " + event.optString("source")).toList();
    }

    private static void send(final PendingIntent intent) throws Exception {
        // Idling the main looper runs what the delivery posted, before the test reads the
        // listener.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedButtonReachesThePage() throws Exception {
        page.startCall(Page.STATE);
        final var actions = page.listen("VoiceCall", "action");
        final var notification = shadowOf(page.service()).getLastForegroundNotification();
        // The second button is Talk, since the call style keeps the first for hang-up; the hang-up
        // intent is fired from EXTRA_HANG_UP_INTENT.
        send(notification.actions[1].actionIntent);
        send(notification.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT,
                PendingIntent.class));
        assertEquals(List.of("talk notification", "end notification"), actions(actions));
    }

    @Test
    public void theMediaSessionsKeysSendThePrimaryAction() {
        // With listening true, the primary action sent is send, where the other state gave talk.
        page.startCall("{status: '', microphone: 'on', listening: true, held: false}");
        final var actions = page.listen("VoiceCall", "action");
        final var callback = mediaSessionCallback(page.service());
        // A play-pause button is taken and sends the action. A volume key returns false and sends
        // nothing, so three events come from the button, onPlay and onPause.
        assertTrue(callback.onMediaButtonEvent(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertFalse(callback.onMediaButtonEvent(button(KeyEvent.KEYCODE_VOLUME_UP)));
        callback.onPlay();
        callback.onPause();
        assertEquals(List.of("send headset", "send headset", "send headset"), actions(actions));
    }

    /** The callback through which the system hands the call's media session its keys. */
    private static MediaSession.Callback mediaSessionCallback(final VoiceCallService service) {
        // Reads private fields by name. The service's mediaSession holds mCallback, and that
        // object's own mCallback is the callback returned.
        final MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"),
                "mCallback");
    }

    private static Intent button(final int keyCode) {
        // A media button intent wrapping a key-down of the given code, the form onMediaButtonEvent
        // receives.
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void withNoPageAButtonOrAHeadsetPressEndsTheCall() throws Exception {
        page.startCall(Page.STATE);
        final var service = page.service();
        final var notification = shadowOf(service).getLastForegroundNotification();
        // The activity is gone, and the host has not stopped the service yet.
        page.activity.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.application.getNextStoppedService());
        // The Talk button, with no page left to receive it, asks for another stop from outside.
        send(notification.actions[1].actionIntent);
        assertNotNull(page.application.getNextStoppedService());
        // The media key path ends the call from inside the service, by stopping itself.
        mediaSessionCallback(service).onPlay();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Both stop records were consumed by the asserts, so host destroys the service on the
        // self-stop alone.
        page.host();
    }

    @Test
    public void aReloadADeadRendererOrTheActivitysEndEndsTheCallAndGivesUpTheFocus() {
        final var audio = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        final var webView = page.bridge.getWebView();
        final var client = shadowOf(webView).getWebViewClient();
        // Each pass starts a new call on the same activity. The activity case must come last,
        // because no call can start after the activity is destroyed.
        for (final var end : List.of("reload", "renderer", "activity")) {
            page.startCall(Page.STATE);
            page.call("AudioFocus", "request", "{kind: 'call'}");
            final var granted = audio.getLastAudioFocusRequest().audioFocusRequest;
            switch (end) {
                // A new page load goes through the bridge's web view client, whose listeners end
                // the call.
                case "reload" -> client.onPageStarted(webView, "https://localhost/", null);
                // False means that no listener reported the lost renderer as handled.
                case "renderer" -> assertFalse(client.onRenderProcessGone(webView, null));
                default -> page.activity.destroy();
            }
            // host destroys the service once the ending stopped it, so a null service proves the
            // call ended.
            page.host();
            assertNull(page.service());
            // The request abandoned is the one granted in this same pass.
            assertEquals(granted, audio.getLastAbandonedAudioFocusRequest());
        }
    }
}
