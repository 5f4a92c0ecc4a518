package com.telrilio.pros.pros.services

import b.c.c.a.a.I

class FinalTranscriptListener(val service : ProsService ) : c.a.c.f_2<I> {

    private var transcript : String? = null
    /**
     * Only results marked final are appended; interim results are ignored.
     */
    override fun a(value: I) {
        var isFinal = false

        var text : String? = null
        if (value.j() > 0) {
            val result = value.a(0)
            isFinal = result.i()
            if (result.h() > 0) {
                val alternative = result.a(0)
                text = alternative.h()
            }
        }

        if (isFinal) {
            if(transcript == null)
                transcript = text
            else
                transcript += text
        }
    }

    override fun a(e1: Throwable) {
        // manage error from Google service
        service.reportGrpcError(
                false,
                e1
        )
    }

    /**
     * Reports the final text with the second flag false, then clears it for the next stream.
     */
    override fun a() {

        service.getDecodeSpeech().speechToTextReady(
                false,
                false,
                transcript
        )
        transcript = null
    }
}
