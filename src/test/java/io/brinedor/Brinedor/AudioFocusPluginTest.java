/*
 * Checks the AudioFocus plug-in against Robolectric's ShadowAudioManager. It covers which focus
 * gain each request kind asks for, how a failed request is answered, and that abandon hands back
 * the request last granted. It also checks that bad kinds are rejected and that focus changes
 * reach a page listener under their wire names. Each test gets a freshly launched activity through
 * Page and closes it afterwards.
 */
package io.brinedor.Brinedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusPluginTest {

    private final Page page = new Page();
    /**
     * Through this shadow the test reads the requests the plug-in made and sets the answer to its
     * next one.
     */
    private final ShadowAudioManager audio = shadowOf(
            RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));

    @After
    public void close() {
        page.close();
    }

    /**
     * Sends a request of the given kind and returns the answer field of the first resolution. A
     * rejected call has no resolutions, so get(0) throws instead of returning.
     */
    private String answer(final String kind) {
        return page.call("AudioFocus", "request", "{kind: '" + kind + "'}").getResolutions().get(0)
                .optString("answer");
    }

    @Test
    public void requestAnswersAndAbandonGivesTheFocusBack() {
        assertEquals("granted", answer("capture"));
        // capture asks for exclusive transient focus, as the shadow's record of the last request
        // shows.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
                audio.getLastAudioFocusRequest().durationHint);
        assertEquals("granted", answer("call"));
        // Kept so that the later abandon can be matched against this very request object.
        final var granted = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, granted.getFocusGain());
        // Only the next request fails. The refusal does not displace the focus held from the
        // granted call request, which abandon gives back.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("refused", answer("call"));

        assertEquals(1, page.call("AudioFocus", "abandon", "{}").getResolutions().size());
        assertSame(granted, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void anUnknownOrMissingKindIsRejected() {
        final var reason = "Audio focus kind must be \"capture\" or \"call\".";
        assertEquals(reason, page.call("AudioFocus", "request", "{kind: 'music'}").getRejection());
        // A missing kind gets the same reason as an unknown one.
        assertEquals(reason, page.call("AudioFocus", "request", "{}").getRejection());
    }

    @Test
    public void aFocusChangeReachesThePageByItsWireName() {
        // The listener call stays open and collects one resolution per event.
        final var changes = page.listen("AudioFocus", "change");
        answer("call");
        final var listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // GAIN_TRANSIENT has no AudioFocusChange entry, so it sends no event, which is why five
        // changes give four names.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        final var wires = changes.getResolutions().stream().map(event -> event.optString("change"))
                .toList();
        assertEquals(List.of("gain", "loss", "loss-transient", "loss-transient-can-duck"),
                wires);
    }
}
