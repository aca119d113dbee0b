/*
 * Checks the VoiceCall plug-in's own methods. start validates the call data and permission, then
 * starts one service that posts a call-style notification and activates a media session. update
 * reposts the notification, stop removes it, and openMicrophone streams recorded audio to the page
 * as base64 pcm events. Robolectric's notification manager and AudioRecord shadows play the
 * system; the recorder reads from a queue, so the test decides when each chunk, or the failure
 * that ends capture, arrives. The microphone test waits by sleeping rather than by idling the main
 * looper, because its events arrive without that looper running.
 */
package io.brinedor.Brinedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.media.session.MediaSession;

import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallPluginTest {

    private final Page page = new Page();
    private final ShadowNotificationManager notifications = shadowOf(
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    @After
    public void close() {
        page.close();
    }

    private Notification notification() {
        // Looks up the call notification by its id 7301; the result is null once stop has removed
        // it.
        return notifications.getNotification(7301);
    }

    private static List<String> buttons(final Notification notification) {
        // Button titles in the order they appear on the notification.
        return Arrays.stream(notification.actions).map(action -> action.title.toString()).toList();
    }

    @Test
    public void startCarriesTheCallWithACallNotificationAndAnActiveMediaSession() {
        // startCall also builds the service, so the notification below is the one that service
        // posted in the foreground.
        assertEquals(1, page.startCall(Page.STATE).getResolutions().size());
        final var service = page.service();
        final var notification = shadowOf(service).getLastForegroundNotification();
        // The notification uses channel voice_call and carries the caller as EXTRA_CALL_PERSON.
        assertEquals("voice_call", notification.getChannelId());
        assertEquals("Ann", notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON,
                Person.class).getName());
        // The state's status becomes the notification text.
        assertEquals("Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The platform's call style keeps the first button for hang-up, and room for one more.
        assertEquals(List.of("Hang Up", "Talk"), buttons(notification));
        // The session is a private field, read by reflection.
        final MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        assertTrue(session.isActive());
    }

    @Test
    public void startRejectsAMalformedCall() {
        // Each case breaks one rule: an empty caller is rejected while an empty status is
        // accepted, and the microphone value is case-sensitive. The permission is never granted in
        // this test, yet the data errors win, so start checks the data before the permission, as
        // the last, valid case shows.
        final var state = "state: " + Page.STATE;
        Map.of(
                "{session: 'S', " + state + "}", "The call's caller must be a name.",
                "{caller: '', session: 'S', " + state + "}", "The call's caller must be a name.",
                "{caller: 'Ann', " + state + "}", "The call's session must be text.",
                "{caller: 'Ann', session: 'S'}", "The call's state is missing.",
                "{caller: 'Ann', session: 'S', state: {microphone: 'on', listening: false,"
                        + " held: false}}", "The call's status must be text.",
                "{caller: 'Ann', session: 'S', state: {status: '', microphone: 'on', held: false}}",
                "The call's listening must be true or false.",
                "{caller: 'Ann', session: 'S', state: {status: '', microphone: 'on', listening: false,"
                        + " held: 'no'}}", "The call's held must be true or false.",
                "{caller: 'Ann', session: 'S', state: {status: '', microphone: 'On', listening: false,"
                        + " held: false}}", "The call's microphone must be \"on\" or \"off\".",
                "{caller: 'Ann', session: 'S', " + state + "}",
                "The microphone permission is not granted."
        ).forEach((data, reason) ->
                assertEquals(reason, page.call("VoiceCall", "start", data).getRejection()));
        // No case got as far as asking for the service.
        assertNull(page.application.getNextStartedService());
    }

    @Test
    public void startRejectsASecondCallAndACallEndedBeforeItWasCarried() {
        // Granted directly and host is not run, so the service is never built in the first part.
        page.application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        final var start = "{caller: 'Ann', session: 'S', state: " + Page.STATE + "}";
        // Left pending, because start resolves only once the service carries the call.
        final var first = page.call("VoiceCall", "start", start);
        assertEquals("A call is already carried.",
                page.call("VoiceCall", "start", start).getRejection());
        // stop before the service ran still resolves, and it rejects the pending start with its
        // own reason.
        assertEquals(1, page.call("VoiceCall", "stop", "{}").getResolutions().size());
        assertEquals("The call ended before it was carried.", first.getRejection());
        // The service, started late, finds no call and stops.
        page.host();
        assertNull(page.service());

        // A carried call blocks a second start too, not only a pending one.
        page.startCall(Page.STATE);
        assertEquals("A call is already carried.",
                page.call("VoiceCall", "start", start).getRejection());
    }

    @Test
    public void updateRepostsTheNotificationAndStopRemovesIt() {
        // update without a call is rejected.
        assertEquals("No call is carried.",
                page.call("VoiceCall", "update", "{state: " + Page.STATE + "}").getRejection());
        page.startCall(Page.STATE);
        // The state changes both the text and the second button's title.
        final var update = page.call("VoiceCall", "update",
                "{state: {status: 'On hold', microphone: 'on', listening: true, held: true}}");
        assertEquals(1, update.getResolutions().size());
        assertEquals("On hold", notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(List.of("Hang Up", "Unmute"), buttons(notification()));

        assertEquals(1, page.call("VoiceCall", "stop", "{}").getResolutions().size());
        page.host();
        assertNull(page.service());
        assertNull(notification());
        // A second stop with no call still resolves, so stop can be sent at any time.
        assertEquals(1, page.call("VoiceCall", "stop", "{}").getResolutions().size());
    }

    @Test
    public void theMicrophoneSendsChunksAndEndsOnlyWhenTheRecorderFails() throws Exception {
        // openMicrophone without a call is rejected.
        assertEquals("No call is carried.",
                page.call("VoiceCall", "openMicrophone", "{}").getRejection());
        final var fed = new LinkedBlockingQueue<byte[]>();
        // Every recorder built from here reads through this source, which blocks until the test
        // queues a chunk.
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(final byte[] data, final int offset, final int size,
                                       final boolean blocking) {
                try {
                    // An empty chunk, or none in time, is a failing recorder.
                    final var chunk = fed.poll(5, TimeUnit.SECONDS);
                    if (chunk == null || chunk.length == 0) {
                        return -1;
                    }
                    // Returns the chunk's length as the count of bytes read.
                    System.arraycopy(chunk, 0, data, offset, chunk.length);
                    return chunk.length;
                } catch (final InterruptedException ignored) {
                    // An interrupted wait also reads as a failing recorder.
                    return -1;
                }
            }
        });
        page.startCall(Page.STATE);
        final var pcm = page.listen("VoiceCall", "pcm");
        final var ended = page.listen("VoiceCall", "ended");
        // The open call resolves asynchronously, which await waits for.
        final var first = page.call("VoiceCall", "openMicrophone", "{}");
        await(first, 1);
        // 640 bytes of 7, which the page gets back base64-encoded in the pcm field.
        final var chunk = new byte[640];
        Arrays.fill(chunk, (byte) 7);
        fed.add(chunk);
        await(pcm, 1);
        assertEquals(Base64.getEncoder().encodeToString(chunk),
                pcm.getResolutions().get(0).optString("pcm"));

        // A new capture opens once the previous one, asked to finish, has read its last chunk.
        final var second = page.call("VoiceCall", "openMicrophone", "{}");
        // This chunk is read by the capture that is asked to finish, so it still reaches the page
        // as the second pcm event before second resolves.
        fed.add(chunk);
        await(second, 1);
        assertEquals(2, pcm.getResolutions().size());
        // Replacing a capture is not an end, so no ended event has been sent yet.
        assertTrue(ended.getResolutions().isEmpty());
        // The empty chunk makes the source return -1, the failure that ends the microphone.
        fed.add(new byte[0]);
        await(ended, 1);
        // closeMicrophone after the capture ended still resolves.
        assertEquals(1, page.call("VoiceCall", "closeMicrophone", "{}").getResolutions().size());
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts the exact count, so an
     * extra resolution fails as well.
     */
    private static void await(final PluginCall call, final int resolutions) throws Exception {
        for (var i = 0; i < 500 && call.getResolutions().size() < resolutions; i++) {
            Thread.sleep(10);
        }
        assertEquals(resolutions, call.getResolutions().size());
    }
}
