package io.brinedor.Brinedor;

import android.media.AudioManager;

/**
 * The kinds of audio focus the page can ask for, with their wire names and focus gains.
 */
enum AudioFocusKind {

    /** Exclusive transient focus, for recording. */
    CAPTURE("capture", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE),

    /** Transient focus, for a call. */
    CALL("call", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    /**
     * values() returns a new array on every call, so it is copied once here for of.
     */
    private static final AudioFocusKind[] KINDS = AudioFocusKind.values();

    final String wire;

    /** The focus gain requested for this kind. */
    final int gain;

    AudioFocusKind(final String wire, final int gain) {
        this.wire = wire;
        this.gain = gain;
    }

    /**
     * Returns null for an unknown name. Calling equals on the constant means a null name matches
     * nothing instead of throwing.
     */
    static AudioFocusKind of(final String wire) {
        for (final var kind : KINDS) {
            if (kind.wire.equals(wire)) {
                return kind;
            }
        }
        return null;
    }
}
