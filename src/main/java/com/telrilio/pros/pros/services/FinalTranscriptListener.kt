/*
 * Builds a transcript from a streaming recognition, keeping only results marked final and joining
 * their first alternatives in arrival order. On completion the text, or null if no final result
 * came, goes to the speech decoder with both flags false, and then the text is reset. Errors go to
 * reportGrpcError with false.
 */
package com.telrilio.pros.pros.services

import com.google.cloud.speech.v1.StreamingRecognizeResponse
import io.grpc.stub.StreamObserver

class FinalTranscriptListener(val service : ProsService ) : StreamObserver<StreamingRecognizeResponse> {

    private var transcript : String? = null
    override fun onNext(value: StreamingRecognizeResponse) {
        var isFinal = false

        var text : String? = null
        if (value.resultsCount > 0) {
            val result = value.getResults(0)
            isFinal = result.isFinal
            if (result.alternativesCount > 0) {
                val alternative = result.getAlternatives(0)
                text = alternative.transcript
            }
        }

        // Interim results are dropped: partials "hel" and "hello" followed by a final "hello" add
        // only "hello". A final result with no alternative adds nothing.
        if (isFinal) {
            if(transcript == null)
                transcript = text
            else
                transcript += text ?: ""
        }
    }

    override fun onError(error: Throwable) {
        // manage error from Google service
        service.reportGrpcError(
                false,
                error
        )
    }

    override fun onCompleted() {

        service.decodeSpeech.speechToTextReady(
                false,
                false,
                transcript
        )
        transcript = null
    }
}
