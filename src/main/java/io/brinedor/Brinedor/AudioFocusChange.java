/*
 * Maps the integer focus changes an Android focus listener receives to the four string names sent
 * to the page. of does the lookup by scanning a cached copy of the constants.
 */
package io.brinedor.Brinedor;

import android.media.AudioManager;

/**
 * The audio focus changes reported to the page, with their wire names.
 */
enum AudioFocusChange {

    GAIN("gain", AudioManager.AUDIOFOCUS_GAIN),
    LOSS("loss", AudioManager.AUDIOFOCUS_LOSS),
    LOSS_TRANSIENT("loss-transient", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT),
    LOSS_TRANSIENT_CAN_DUCK("loss-transient-can-duck",
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);

    /**
     * values() returns a new array on every call, so it is copied once here for of.
     */
    private static final AudioFocusChange[] CHANGES = AudioFocusChange.values();

    /**
     * The name the page sees, read back by the plug-in test from each change event's change field.
     */
    final String wire;

    /** The change as a focus listener receives it. */
    final int change;

    AudioFocusChange(final String wire, final int change) {
        this.wire = wire;
        this.change = change;
    }

    /**
     * Returns null for a change that is not reported.
     */
    static AudioFocusChange of(final int focusChange) {
        for (final var change : CHANGES) {
            if (change.change == focusChange) {
                return change;
            }
        }
        // Any other value, such as AUDIOFOCUS_GAIN_TRANSIENT, gives null, and the plug-in test
        // shows that such a change sends no event.
        return null;
    }
}
