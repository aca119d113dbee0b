package io.brinedor.Brinedor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons the app's audio focus, and reports focus changes to AudioFocusPlugin.
 */
final class AudioFocus {

    /**
     * Only the request built for Android 8 and later uses these attributes; the older API takes
     * STREAM_VOICE_CALL instead.
     */
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    /** One shared listener, so the system is handed the same object on every request and abandon. */
    private static final AudioManager.OnAudioFocusChangeListener LISTENER =
            AudioFocus::onFocusChange;

    /** The granted request on Android 8 and later, kept so that it can be abandoned. */
    private static AudioFocusRequest currentRequest;

    /** Whether focus was granted through the pre-Android 8 API and not yet abandoned. */
    private static boolean legacyRequested;

    private AudioFocus() {
    }

    /**
     * Requests focus of the given kind and returns whether it was granted.
     */
    static boolean request(final Context context, final AudioFocusKind kind) {
        final var manager = context.getSystemService(AudioManager.class);
        // Android 8 (API 26) and later use AudioFocusRequest, which must be kept so it can be
        // abandoned; earlier versions abandon through the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final var request = new AudioFocusRequest.Builder(kind.gain)
                    .setAudioAttributes(ATTRIBUTES)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(LISTENER)
                    .build();
            if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return false;
            }
            currentRequest = request;
            return true;
        }
        final var granted = manager.requestAudioFocus(LISTENER, AudioManager.STREAM_VOICE_CALL,
                kind.gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // Using |= means a refused request after a granted one still leaves the earlier grant
        // marked for abandoning.
        legacyRequested |= granted;
        return granted;
    }

    /** Abandons any focus this class holds. */
    static void abandon(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (currentRequest != null) {
                context.getSystemService(AudioManager.class)
                        .abandonAudioFocusRequest(currentRequest);
                currentRequest = null;
            }
        } else if (legacyRequested) {
            context.getSystemService(AudioManager.class).abandonAudioFocus(LISTENER);
            legacyRequested = false;
        }
    }

    private static void onFocusChange(final int change) {
        final var reported = AudioFocusChange.of(change);
        // Changes for which AudioFocusChange.of returns null are not reported to the page.
        if (reported != null) {
            AudioFocusPlugin.emitChange(reported);
        }
    }
}
