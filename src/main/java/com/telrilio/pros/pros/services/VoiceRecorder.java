/*
 * Captures microphone audio as 16-bit mono PCM on a background thread and streams each buffer to a
 * VoiceRecorderCallback. startRecording picks the first sample rate the device accepts, starts the
 * AudioRecord and launches RecordingTask. stopRecording interrupts that thread, then under the
 * shared lock ends any open segment and releases the recorder and buffer. lastSpeechTime set to
 * Long.MAX_VALUE means no segment is open; a segment opens with onStart and closes with onDismiss.
 */
package com.telrilio.pros.pros.services;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telrilio.pros.utils.AppLogger;

public class VoiceRecorder {

    /**
     * Static, so it counts createRecorder calls across every instance; it is never reset.
     */
    static int createCount;
    private AudioRecord recorder;
    private Thread thread;

    private byte[] buffer;
    private final Object lock = new Object();

    private long recordStartTime;
    private final VoiceRecorder.VoiceRecorderCallback listener;
    /**
     * Long.MAX_VALUE is the sentinel for no open segment; any other value is the time in
     * milliseconds of the last buffer passed on.
     */
    private long lastSpeechTime = Long.MAX_VALUE;

    /**
     * Tried in this order, so 16000 Hz wins whenever the device supports it.
     */
    private static final int[] SAMPLE_RATES = new int[] {
            16000, 11025, 22050, 44100
    };


    /**
     * onStart and onAudio run on the recording thread while lock is held; onDismiss can also run
     * on whichever thread calls dismiss or stopRecording.
     */
    public abstract static class VoiceRecorderCallback {
        /**
         * Called when the recorder starts hearing voice.
         */
        public abstract void onStart(int recordSize, int sampleRate);

        /**
         * Called when the recorder is hearing voice.
         *
         * @param data The audio data in {@link AudioFormat#ENCODING_PCM_16BIT}.
         * @param size The size of the actual data in {@code data}.
         */
        public abstract void onAudio(byte[] data, int size);

        /**
         * Called when the recorder stops hearing voice.
         */
        public abstract void onDismiss();
    }


    public VoiceRecorder(VoiceRecorderCallback listener) {
        this.listener = listener;
    }

    /**
     * Creates a new {@link AudioRecord}.
     *
     * @return A newly created {@link AudioRecord}, or null if it cannot be created
     */
    private AudioRecord createRecorder() {
        // The counter is incremented on every call, and the message is logged only after the
        // 125th.
        if (++createCount > 125) {
            AppLogger.debug("VoiceRecorder::start()");
        }
        for (int sampleRate : SAMPLE_RATES) {
            for (int encoding : new int[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (int channelConfig : new int[]{AudioFormat.CHANNEL_IN_MONO}) {

                    // The minimum buffer size becomes both the AudioRecord buffer and the read
                    // buffer, so each read returns at most this many bytes.
                    final int size = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
                    // ERROR_BAD_VALUE means this rate and format are unsupported, so the next rate
                    // is tried.
                    if (size == AudioRecord.ERROR_BAD_VALUE) {
                        continue;
                    }
                    final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                            channelConfig, encoding, size);
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        buffer = new byte[size];
                        return audioRecord;
                    } else {
                        // A recorder that failed to initialize is released at once so its native
                        // resources are not held while the next rate is tried.
                        audioRecord.release();
                    }
                }
            }
        }

        // Null only when no listed rate works; startRecording turns this into an exception.
        return null;
    }


    public void stopRecording() {
        // The interrupt is set before taking the lock, so once the lock is released the loop sees
        // the flag and exits before it can read from the recorder that is nulled here.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        // Waits for any read in progress to finish, because the loop holds lock while it reads.
        synchronized (lock) {
            // Closes any open segment so the listener gets onDismiss before the recorder goes
            // away.
            dismiss();
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            buffer = null;
        }
        AppLogger.debug("VoiceRecorder::stop()");
    }


    public void dismiss() {
        // onDismiss fires only for an open segment, so repeated calls notify the listener once.
        if (lastSpeechTime != Long.MAX_VALUE) {
            lastSpeechTime = Long.MAX_VALUE;
            listener.onDismiss();
        }
        AppLogger.debug("VoiceRecorder::dismiss()");
    }


    public void startRecording() {
        // Stopping first makes a second start replace the old thread and recorder instead of
        // leaking them.
        stopRecording();

        recorder = createRecorder();
        // Guarantees that the first buffer read triggers onStart.
        lastSpeechTime = Long.MAX_VALUE;

        // Check to make sure that createRecorder() succeeded.
        if (recorder == null) {
            // Unchecked, so callers get no compile-time prompt to handle a device with no usable
            // configuration.
            throw new RuntimeException("Cannot instantiate VoiceRecorder");
        }

        // Start recording.
        recorder.startRecording();
        // Start processing the captured audio.
        thread = new Thread(new RecordingTask());
        thread.start();
        AppLogger.debug("VoiceRecorder::start()");
    }


    /**
     * Loops until interrupted, reading one buffer per iteration under lock and forwarding it to
     * the listener.
     */
    private class RecordingTask implements Runnable {

        @Override
        public void run() {
            AppLogger.debug("VoiceRecorder::run() - start");

            while (true) {
                synchronized (lock) {
                    // Checked inside the lock so the loop cannot read after stopRecording has
                    // released the recorder.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // read may return fewer bytes than buffer.length, or a negative error code,
                    // and that value is passed on as the size.
                    final int size = recorder.read(buffer, 0, buffer.length);
                    final long now = System.currentTimeMillis();
                    if (isSpeech(buffer, size)) {
                        // The sentinel means no open segment, so this buffer starts one and
                        // recordStartTime is set to now.
                        if (lastSpeechTime == Long.MAX_VALUE) {
                            recordStartTime = now;
                            listener.onStart(size, recorder.getSampleRate());
                        }
                        listener.onAudio(buffer, size);
                        lastSpeechTime = now;
                        // end the recording after 43 seconds
                        if (now - recordStartTime > 43 * 1000) {
                            AppLogger.warn("Recording timeout by audio recorder");
                            // Ends only the segment, not the recording: recordStartTime 0 and a
                            // read at 43001 ms close it, and the next read sees the sentinel,
                            // calls onStart again and resets recordStartTime.
                            endRecording();
                        }
                    } else if (lastSpeechTime != Long.MAX_VALUE) {
                        listener.onAudio(buffer, size);
                    }
                }
            }
            AppLogger.debug("VoiceRecorder::run() - end");
        }

        /**
         * Runs while the loop holds lock, and unlike dismiss it always calls onDismiss.
         */
        private void endRecording() {
            lastSpeechTime = Long.MAX_VALUE;
            listener.onDismiss();
            AppLogger.debug("VoiceRecorder::end()");
        }

        /**
         * Treats every read as speech, so each buffer is forwarded and the branch for silence is
         * never taken.
         */
        private boolean isSpeech(byte[] buffer, int size) {
            return true;
        }
    }
}
