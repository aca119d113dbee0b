package io.brinedor.Brinedor;

/**
 * The buttons on the call notification, each with the name sent to the page and the label shown.
 */
enum VoiceCallAction {

    /**
     * The receiver identifies a button by its ordinal, which is also its PendingIntent request
     * code, so the order matters.
     */
    TALK("talk", R.string.voice_call_talk),
    SEND("send", R.string.voice_call_send),
    MUTE("mute", R.string.voice_call_mute),
    UNMUTE("unmute", R.string.voice_call_unmute),
    END("end", R.string.voice_call_hang_up);

    final String wire;
    final int label;

    VoiceCallAction(final String wire, final int label) {
        this.wire = wire;
        this.label = label;
    }
}
