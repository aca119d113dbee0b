package io.brinedor.Brinedor;

/**
 * What made a call emit an action: a tapped notification button or a headset key.
 */
enum VoiceCallSource {
    /**
     * Each source is named outward by its wire string, not its enum name.
     */
    NOTIFICATION("notification"),
    HEADSET("headset");

    final String wire;

    VoiceCallSource(String wire) {
        this.wire = wire;
    }
}
