/*
 * Collects the transcript of one non-streaming recognition: each response adds the first
 * alternative of its first result to a single string. On completion that string, or null if
 * nothing arrived, goes to the service's speech decoder with flags false and true. Errors go to
 * reportGrpcError with true.
 */
package com.telrilio.pros.pros.services

import com.google.cloud.speech.v1.RecognizeResponse
import io.grpc.stub.StreamObserver

class FileTranscriptListener(val service : ProsService ) : StreamObserver<RecognizeResponse> {

    private var transcript : String? = null
    override fun onNext(value: RecognizeResponse) {
        if (value.resultsCount > 0) {
            val result = value.getResults(0)
            if (result.alternativesCount > 0) {
                val alternative = result.getAlternatives(0)
                if(transcript == null)
                    transcript = alternative.transcript
                else
                    transcript += alternative.transcript
            }
        }
    }

    override fun onError(error: Throwable) {
        // manage error from Google service
        service.reportGrpcError(
                true,
                error
        )
    }

    override fun onCompleted() {
        service.decodeSpeech.speechToTextReady(
                false,
                true,
                transcript
        )
        // Clearing after the hand-off lets the same listener collect a fresh transcript for the
        // next request.
        transcript = null
    }
}
