package io.brinedor.Brinedor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import com.getcapacitor.PluginCall;

/**
 * Reads 16 kHz mono 16-bit PCM from the microphone on its own thread, 20 ms at a time, and hands
 * each chunk to the page. A new capture waits for the previous one to end before it opens the
 * microphone.
 */
final class VoiceCallCapture extends Thread {

    private static final int SAMPLE_RATE_HERTZ = 16000;
    private static final int CHUNK_MS = 20;
    /**
     * 16000 samples/s × 2 bytes × 20 ms / 1000 = 640 bytes per chunk.
     */
    private static final int CHUNK_BYTES = SAMPLE_RATE_HERTZ * 2 /*bytes*/ * CHUNK_MS / 1000;

    private static final String OPEN_FAILED = "The microphone could not be opened.";

    /** Whether reading should go on; cleared when the capture is asked to finish. */
    private volatile boolean open = true;

    /**
     * Not final, so it can be cleared once joined and the finished thread is no longer referenced.
     */
    private VoiceCallCapture previous;

    private final PluginCall call;

    VoiceCallCapture(final VoiceCallCapture previous, final PluginCall call) {
        super("VoiceCallCapture");
        this.previous = previous;
        this.call = call;
    }

    /** Asks the thread to stop; it ends once the read in progress returns. */
    void finish() {
        open = false;
    }

    @Override
    public void run() {
        // Urgent audio priority helps the 20 ms reads keep pace with the microphone.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        if (previous != null) {
            try {
                /* The microphone is opened only once the previous capture has released it. */
                previous.join();
                previous = null;
            } catch (final InterruptedException e) {
                // Interrupted while waiting, the previous capture may still hold the microphone,
                // so this one gives up.
                call.reject(OPEN_FAILED, e);
                return;
            }
        }
        // finish may have been called while this thread waited for the previous capture. In that
        // case the microphone is never opened.
        if (!open) {
            call.reject("The microphone was closed before it opened.");
            return;
        }
        final AudioRecord recorder;
        // Eight chunks are 5120 bytes, or 160 ms of audio.
        try {
            /* A buffer of eight chunks, or the system's minimum if that is larger. */
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE_HERTZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE_HERTZ,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8 * CHUNK_BYTES));
        } catch (final IllegalArgumentException | SecurityException e) {
            // SecurityException when recording is not permitted; IllegalArgumentException for
            // parameters the device rejects.
            call.reject(OPEN_FAILED, e);
            return;
        }
        // A constructed recorder can still be unusable. It is released before the page is told.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            call.reject(OPEN_FAILED);
            return;
        }
        /* Echo cancelling and noise suppression, where the phone offers them. */
        final AudioEffect echoCanceler;
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
        } else {
            echoCanceler = null;
        }
        final AudioEffect noiseSuppressor;
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
        } else {
            noiseSuppressor = null;
        }
        // The effects are enabled before recording starts. Any failure releases the recorder and
        // both effects.
        try {
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
            recorder.startRecording();
        } catch (final IllegalStateException e) {
            release(recorder, echoCanceler, noiseSuppressor);
            call.reject(OPEN_FAILED, e);
            return;
        }
        /* The start can fail without throwing. */
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            release(recorder, echoCanceler, noiseSuppressor);
            call.reject(OPEN_FAILED);
            return;
        }
        // Resolved only once recording runs, so the page's open call completes just as chunks
        // begin to flow.
        call.resolve();
        final var chunk = new byte[CHUNK_BYTES];
        while (open) {
            // The read blocks, so finish takes effect only after it returns, up to one chunk (20
            // ms) later.
            final var read = recorder.read(chunk, 0, CHUNK_BYTES);
            if (read < 0) {
                /* The recorder failed. */
                break;
            }
            if (read > 0) {
                // The same array is reused for every chunk. emitPcm encodes it before the next
                // read overwrites it.
                VoiceCallPlugin.emitPcm(chunk, read);
            }
        }
        // Everything is released before the page is told that capture ended.
        release(recorder, echoCanceler, noiseSuppressor);
        /* The reading stopped without being asked to, so the page is told. */
        if (open) {
            VoiceCallPlugin.emitEnded();
        }
    }

    /**
     * The effects are released before the recorder whose session they are attached to.
     */
    private static void release(final AudioRecord recorder, final AudioEffect echoCanceler,
                                final AudioEffect noiseSuppressor) {
        if (echoCanceler != null) {
            echoCanceler.release();
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
        }
        recorder.release();
    }
}
