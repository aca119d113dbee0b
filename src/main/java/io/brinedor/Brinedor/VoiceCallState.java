package io.brinedor.Brinedor;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the carried call looked like, kept so the buttons know where they stand.
 *
 * <p>Every repost of the notification rebuilds it from this, and the call key's action is drawn
 * from it.
 */
final class VoiceCallState {

    enum Microphone {
        ON("on"),
        OFF("off");

        final String wire;

        Microphone(String wire) {
            this.wire = wire;
        }
    }

    /**
     * Immutable; update replaces the whole state.
     */
    final String status;
    final Microphone microphone;
    final boolean listening;
    final boolean held;

    private VoiceCallState(String status, Microphone microphone, boolean listening, boolean held) {
        this.status = status;
        this.microphone = microphone;
        this.listening = listening;
        this.held = held;
    }

    /**
     * Parses the state Brinedor sends, rejecting a whole value rather than guessing at missing or
     * mistyped parts.
     */
    static VoiceCallState parse(JSObject state) {
        if (state == null) {
            throw new IllegalArgumentException("The call's state is missing.");
        }

        // opt gives null for a missing key, which fails the checks below.
        Object status = state.opt("status");
        Object microphone = state.opt("microphone");
        Object listening = state.opt("listening");
        Object held = state.opt("held");

        if (!(status instanceof String)) {
            throw new IllegalArgumentException("The call's status must be text.");
        }
        if (!(listening instanceof Boolean)) {
            throw new IllegalArgumentException("The call's listening must be true or false.");
        }
        if (!(held instanceof Boolean)) {
            throw new IllegalArgumentException("The call's held must be true or false.");
        }

        // An exact match on the wire string; null, other case or other text falls through to the
        // throw.
        for (Microphone value : Microphone.values()) {
            if (value.wire.equals(microphone)) {
                return new VoiceCallState(
                        (String) status,
                        value,
                        (Boolean) listening,
                        (Boolean) held
                );
            }
        }

        throw new IllegalArgumentException("The call's microphone must be \"on\" or \"off\".");
    }

    /**
     * The action bound to the call's key.
     *
     * <p>While held or muted it is Unmute; otherwise an open microphone is sent rather than opened
     * again.
     */
    VoiceCallAction primaryAction() {
        // Held outranks everything. For example, held with an open, listening microphone gives
        // UNMUTE; unheld and ON gives SEND when listening, TALK otherwise.
        if (held || microphone == Microphone.OFF) {
            return VoiceCallAction.UNMUTE;
        }

        return listening ? VoiceCallAction.SEND : VoiceCallAction.TALK;
    }

    /**
     * The buttons worth offering: the primary action, and Mute beside it unless the primary action
     * is Unmute. A key reaches only the primary one; the rest are there to be tapped.
     */
    List<VoiceCallAction> actions() {
        VoiceCallAction primary = primaryAction();
        if (primary == VoiceCallAction.UNMUTE) {
            // The list is fixed in size, as is the one below.
            return Collections.singletonList(primary);
        }

        return Arrays.asList(primary, VoiceCallAction.MUTE);
    }
}
