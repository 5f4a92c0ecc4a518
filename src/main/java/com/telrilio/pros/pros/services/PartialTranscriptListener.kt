package com.telrilio.pros.pros.services

import b.c.c.a.a.l

class PartialTranscriptListener(val service : ProsService ) : c.a.c.f_2<l> {

    private var transcript : String? = null
    /**
     * Appends the first alternative of the first result from each streamed message. Messages
     * without results add nothing.
     */
    override fun a(value: l) {
        if (value.i() > 0) {
            val result = value.a(0)
            if (result.h() > 0) {
                val alternative = result.a(0)
                if(transcript == null)
                    transcript = alternative.h()
                else
                    transcript += alternative.h()
            }
        }
    }

    override fun a(e1: Throwable) {
        // manage error from Google service
        service.reportGrpcError(
                true,
                e1
        )
    }

    /**
     * Reports whatever accumulated, which is null if nothing arrived. It then resets so the next
     * stream starts empty.
     */
    override fun a() {
        service.getDecodeSpeech().speechToTextReady(
                false,
                true,
                transcript
        )
        transcript = null
    }
}
