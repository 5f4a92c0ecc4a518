package com.telrilio.pros.pros.services

/**
        * Runnable for async fetch
        */
internal class ProsServiceRunnable (private val _callback : ProsService.DecodeSpeech.GoogleSpeechToTextConnController) : Runnable {

    /**
     * Runs the access token fetch off the caller's thread.
     */
    override fun run() {
        ProsService.fetchAccessTokenFor(_callback.getDecodeSpeech().getService())
    }

}
