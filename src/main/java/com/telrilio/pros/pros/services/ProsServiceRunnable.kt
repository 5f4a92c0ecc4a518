/*
 * A Runnable that calls ProsService.fetchAccessTokenFor on the service reached through the
 * callback's speech decoder.
 */
package com.telrilio.pros.pros.services

/**
        * Runnable for async fetch
        */
internal class ProsServiceRunnable (private val callback : ProsService.DecodeSpeech.GoogleSpeechToTextConnController) : Runnable {

    override fun run() {
        ProsService.fetchAccessTokenFor(callback.getDecodeSpeech().getService())
    }

}
