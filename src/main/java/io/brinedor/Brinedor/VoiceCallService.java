package io.brinedor.Brinedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import com.getcapacitor.PluginCall;

/**
 * Carries a live voice call in the foreground.
 *
 * <p>It surfaces the call as follows:
 *
 * <ul>
 *   <li>a foreground {@code CALL_STYLE} notification, so the system keeps it alive and presents
 *       native call buttons;
 *   <li>a {@link MediaSession}, so a Bluetooth headset's play/pause key reaches the app.
 * </ul>
 */
public class VoiceCallService extends Service {

    /**
     * One request to carry a call. Its call is settled once: resolved when the service carries it,
     * rejected otherwise.
     */
    static final class Start {
        final String caller;
        final String session;
        final VoiceCallState state;
        final PluginCall call;

        Start(String caller, String session, VoiceCallState state, PluginCall call) {
            this.caller = caller;
            this.session = session;
            this.state = state;
            this.call = call;
        }
    }

    private static final String CHANNEL_ID = "voice_call";
    private static final int NOTIFICATION_ID = 7301;
    private static final String MEDIA_SESSION_TAG = "VoiceCall";

    /** The service carrying the call. Only one ever exists: {@code begin} rejects a second. */
    static VoiceCallService carried;

    /**
     * The call a just-launched service should carry. Starting the service is asynchronous, so the
     * plugin leaves the request here for {@link #onStartCommand} to attach.
     */
    private static Start pending;

    private String caller;
    private String session;
    private VoiceCallState state;
    private MediaSession mediaSession;
    private VoiceCallCapture capture;

    /** Requests the service to carry a call, rejecting {@code call} when it cannot. */
    static void begin(Context context, Start start) {
        // A pending request counts as carried too, since the service has not attached it yet; a
        // second begin in that window is rejected.
        if (carried != null || pending != null) {
            start.call.reject("A call is already carried.");
            return;
        }

        // Set before the start so that onStartCommand finds it.
        pending = start;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, VoiceCallService.class));
        } catch (IllegalStateException | SecurityException e) {
            // Cleared on failure so that a later begin is not refused for a request that never
            // started.
            pending = null;
            start.call.reject(e.toString(), e);
        }
    }

    /** The call is over. Rejects a request for one that has not been carried yet. */
    static void end(Context context) {
        // If the request was never attached, the service still starts later. With pending cleared,
        // onStartCommand takes the bare path and stops.
        Start start = pending;
        if (start != null) {
            pending = null;
            start.call.reject("The call ended before it was carried.");
            return;
        }

        // Stops the service whether or not it ever carried the call.
        context.stopService(new Intent(context, VoiceCallService.class));
    }

    /**
     * Offers a hardware call key to the service carrying the call.
     *
     * @return true when a service carries the call and the key is a call key, so the key must go
     *     no further; false otherwise.
     */
    static boolean handleHeadsetKey(KeyEvent event) {
        // Read once, so the check and the press use the same service.
        VoiceCallService service = carried;
        if (service == null || !isCallKey(event.getKeyCode())) {
            return false;
        }

        // Only the first down event of a key becomes a press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            service.press();
        }
        // Up events and repeats of a call key are consumed too, though they press nothing.
        return true;
    }

    /** Presses the call's key on behalf of a headset. */
    static void pressHeadset() {
        VoiceCallService service = carried;
        if (service != null) {
            service.press();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken and cleared in one step, so each request is attached at most once.
        Start pending = VoiceCallService.pending;
        VoiceCallService.pending = null;

        if (pending == null) {
            // A repeated start of the service already carrying the call changes nothing.
            if (carried != this) {
                // Started without a request to carry: enter the foreground as required, then stop.
                createChannel();
                try {
                    ServiceCompat.startForeground(this, NOTIFICATION_ID, bareNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } catch (RuntimeException ignored) {
                    // It was leaving anyway.
                }
                // Stops only if no newer start has arrived, so a start carrying a request is not
                // cut off.
                stopSelf(startId);
            }
            // Not restarted after being killed, since the request that started it is gone.
            return START_NOT_STICKY;
        }

        // Set before notification(), which reads all three.
        caller = pending.caller;
        session = pending.session;
        state = pending.state;

        createChannel();

        // If this throws, the call is rejected and carried stays unset, so begin accepts the next
        // request.
        try {
            ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
        } catch (RuntimeException e) {
            pending.call.reject(e.toString(), e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Set only once the service is in the foreground.
        carried = this;
        mediaSession = openMediaSession();

        // Resolved last, after the notification and media session are up.
        pending.call.resolve();

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app off the recents list ends the call.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A service that never carried the call leaves carried to the one that does.
        if (carried == this) {
            carried = null;
        }
        closeMicrophone();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // Also removes the call's notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /** Moves the carried call to a new state: its buttons and label. */
    void update(VoiceCallState state) {
        this.state = state;
        // Reposting under the same ID replaces the notification; setOnlyAlertOnce keeps the repost
        // quiet.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    /** Starts capturing the microphone for {@code call}, finishing any previous capture first. */
    void openMicrophone(PluginCall call) {
        if (capture != null) {
            capture.finish();
        }
        // Here capture is still the just-finished capture, or null.
        capture = new VoiceCallCapture(capture, call);
        capture.start();
    }

    void closeMicrophone() {
        if (capture != null) {
            capture.finish();
            capture = null;
        }
    }

    /** Emits the call's primary action as a headset press. */
    private void press() {
        // If emitAction returns false, the service stops and the call ends.
        if (!VoiceCallPlugin.emitAction(state.primaryAction(), VoiceCallSource.HEADSET)) {
            // The action could not be emitted, so the call ends.
            stopSelf();
        }
    }

    private MediaSession openMediaSession() {
        MediaSession mediaSession = new MediaSession(this, MEDIA_SESSION_TAG);
        mediaSession.setCallback(
                new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        KeyEvent event = IntentCompat.getParcelableExtra(
                                mediaButtonIntent,
                                Intent.EXTRA_KEY_EVENT,
                                KeyEvent.class
                        );
                        // A missing event or a non-call key returns false, leaving the event to
                        // default handling.
                        return event != null && handleHeadsetKey(event);
                    }

                    // Play and pause both press the one primary action; which one the system asks
                    // for does not matter.
                    @Override
                    public void onPlay() {
                        press();
                    }

                    @Override
                    public void onPause() {
                        press();
                    }
                }
        );

        // From Android O these flags are always in effect, so they are set only below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mediaSession.setFlags(
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            );
        }

        // Reported as playing so that media keys are routed to this session.
        mediaSession.setPlaybackState(
                new PlaybackState.Builder()
                        .setActions(HEADSET_ACTIONS)
                        .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                        .build()
        );
        mediaSession.setActive(true);
        return mediaSession;
    }

    private void createChannel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Low importance, so the call's notification makes no sound. Creating an existing channel
        // again only updates it.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.voice_call_channel),
                NotificationManager.IMPORTANCE_LOW
        );
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Only what startForeground needs, for a service that stops at once.
     */
    private Notification bareNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_brinedor)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build();
    }

    /**
     * The call, as the system shows it: who is on it, and the buttons acting on it.
     */
    private Notification notification() {
        // A launcher-style intent brings the app's existing task forward rather than starting a
        // fresh screen.
        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fixed request code reuses one PendingIntent across every repost.
        PendingIntent openingIntent = PendingIntent.getActivity(
                this,
                CONTENT_REQUEST_CODE,
                open,
                PendingIntent.FLAG_IMMUTABLE
        );

        // CallStyle supplies the hang-up button, bound to END; the state's actions follow as
        // further buttons.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_brinedor)
                        .setContentTitle(session)
                        .setContentText(state.status)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(openingIntent)
                        .setStyle(
                                NotificationCompat.CallStyle.forOngoingCall(
                                        new Person.Builder().setName(caller).build(),
                                        VoiceCallActionReceiver.pendingIntent(this, VoiceCallAction.END)
                                )
                        );

        // Up to two buttons, as actions() gives them.
        for (VoiceCallAction action : state.actions()) {
            builder.addAction(
                    0,
                    getString(action.label),
                    VoiceCallActionReceiver.pendingIntent(this, action)
            );
        }

        return builder.build();
    }

    /**
     * Keys treated as the call's key; every other key goes on unhandled.
     */
    static boolean isCallKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return true;
            default:
                return false;
        }
    }

    private static final int CONTENT_REQUEST_CODE = 0;

    private static final long HEADSET_ACTIONS =
            PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE;
}
