package com.telrilio.pros.pros.services

import com.telrilio.pros.utils.AppLogger

class VoiceInputCallback(val service : ProsService ) : VoiceRecorder.VoiceRecorderCallback() {

    /**
     * Called when voice input starts.
     * @param bytesArrived is the number of bytes arrived
     * @param sampleRate the sample rate
     */
    override fun onStart(bytesArrived: Int, sampleRate : Int) {
        AppLogger.debug("GSTT onVoiceStart() bytes: $bytesArrived, rate: $sampleRate")
        service.sampleRate = sampleRate

        // Keeps the largest chunk size seen; it never shrinks.
        if (service.sampleSetBytes < bytesArrived )
            service.sampleSetBytes = bytesArrived

        service.audioBuffer.onPause()
    }

    /**
     * Called with audio data.
     * @param data The audio data.
     * @param bytesRead The size of the actually read audio data.
     */
    override fun onAudio(data: ByteArray, bytesRead: Int) {
        service.audioBuffer.writeChunk(data, bytesRead)
    }

    /**
     * Called when voice input ends.
     */
    override fun onDismiss() {
        AppLogger.debug("GSTT onVoiceEnd()")

        // The WAV is built from the file returned by stopRecording, so recording must stop first.
        // Pending items load only after the WAV exists.
        val audioFile = service.audioBuffer.stopRecording()
        service.makeWav(audioFile)
        service.loadPendingItems()
    }
}
