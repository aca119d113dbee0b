package io.brinedor.Brinedor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives taps on the call notification's buttons and hands them to the page.
 */
public class VoiceCallActionReceiver extends BroadcastReceiver {

    private static final String EXTRA_ACTION = "io.brinedor.Brinedor.VOICE_CALL_ACTION";

    static PendingIntent pendingIntent(final Context context, final VoiceCallAction action) {
        final var intent = new Intent(context, VoiceCallActionReceiver.class)
                .putExtra(EXTRA_ACTION, action.ordinal());
        // Intents that differ only in extras count as equal. The ordinal as request code keeps
        // each button's PendingIntent separate.
        return PendingIntent.getBroadcast(context, action.ordinal(), intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // -1 stands for a missing extra and is dropped by the range check below.
        final var ordinal = intent.getIntExtra(EXTRA_ACTION, -1);
        final var actions = VoiceCallAction.values();
        // Taps that arrive when no call is carried are ignored.
        if (ordinal < 0 || ordinal >= actions.length || VoiceCallService.carried == null) {
            return;
        }
        /* With no page there to answer the button, the call is ended. */
        if (!VoiceCallPlugin.emitAction(actions[ordinal], VoiceCallSource.NOTIFICATION)) {
            VoiceCallService.end(context);
        }
    }
}
