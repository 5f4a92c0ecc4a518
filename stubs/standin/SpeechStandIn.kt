// Stand-in for Google's speech-to-text service and its OAuth token endpoint, which can't be had
// here, and no served package recognises speech. The gRPC server answers in the API's own
// messages with a transcript it computes from the audio it received: its length and loudness in
// words. Calls must carry a token that the token endpoint issued, for the service account whose
// credentials file the S3 stand-in serves.
package standin

import com.google.cloud.speech.v1.RecognizeRequest
import com.google.cloud.speech.v1.RecognizeResponse
import com.google.cloud.speech.v1.SpeechGrpc
import com.google.cloud.speech.v1.SpeechRecognitionAlternative
import com.google.cloud.speech.v1.SpeechRecognitionResult
import com.google.cloud.speech.v1.StreamingRecognitionResult
import com.google.cloud.speech.v1.StreamingRecognizeRequest
import com.google.cloud.speech.v1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import io.grpc.Context
import io.grpc.Contexts
import io.grpc.InsecureServerCredentials
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlin.math.sqrt

class SpeechStandIn(private val tokenUri: String) {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val issued: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private var server: Server? = null

    /** The next this many calls fail, as an unavailable service does. */
    @Volatile
    var failNext = 0

    /** How long each answer takes, as over a network. */
    @Volatile
    var latencyMs = 0L

    /** The transcripts given, in order. */
    val transcripts: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The service account's credentials file, as the app downloads it. */
    val credentialsFile: ByteArray by lazy {
        val pem = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.private.encoded)
        """{
  "type": "service_account",
  "project_id": "standin",
  "private_key_id": "${UUID.randomUUID()}",
  "private_key": "-----BEGIN PRIVATE KEY-----\n${pem.replace("\n", "\\n")}\n-----END PRIVATE KEY-----\n",
  "client_email": "speech@standin.example",
  "client_id": "100000000000000000000",
  "token_uri": "$tokenUri"
}""".toByteArray()
    }

    fun start(port: Int) {
        server = OkHttpServerBuilder.forPort(InetSocketAddress(InetAddress.getLoopbackAddress(), port), InsecureServerCredentials.create())
            .addService(ServerInterceptors.intercept(Speech(), Auth())).build().start()
    }

    fun stop() {
        server?.shutdownNow()
        server = null
    }

    /**
     * The OAuth token endpoint: a JWT assertion signed with the service account's key gets a token.
     */
    fun token(form: Map<String, String>): String? {
        val parts = form["assertion"]?.split('.') ?: return null
        if (parts.size != 3) return null
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(keys.public)
        verifier.update("${parts[0]}.${parts[1]}".toByteArray())
        if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) return null
        val token = UUID.randomUUID().toString()
        issued.add(token)
        return """{"access_token": "$token", "expires_in": 3600, "token_type": "Bearer"}"""
    }

    private inner class Auth : ServerInterceptor {
        override fun <ReqT, RespT> interceptCall(call: ServerCall<ReqT, RespT>, headers: Metadata,
                                                 next: ServerCallHandler<ReqT, RespT>): ServerCall.Listener<ReqT> {
            val auth = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER))
            if (auth == null || !issued.contains(auth.removePrefix("Bearer "))) {
                call.close(Status.UNAUTHENTICATED.withDescription("no valid token"), Metadata())
                return object : ServerCall.Listener<ReqT>() {}
            }
            return Contexts.interceptCall(Context.current(), call, headers, next)
        }
    }

    /**
     * Words telling how long the 16-bit mono audio lasts and how loud it is.
     */
    private fun transcript(audio: ByteArray, sampleRate: Int): String {
        val samples = audio.size / 2
        var sum = 0.0
        for (i in 0 until samples) {
            val v = ((audio[2 * i + 1].toInt() shl 8) or (audio[2 * i].toInt() and 0xff)).toDouble()
            sum += v * v
        }
        val seconds = if (sampleRate > 0) samples.toDouble() / sampleRate else 0.0
        val loudness = if (samples > 0) (100 * sqrt(sum / samples) / 32768).toInt() else 0
        val text = String.format(Locale.US, "puhetta %.1f sekuntia voimakkuus %d prosenttia", seconds, loudness)
        transcripts.add(text)
        return text
    }

    private fun failing(): Boolean {
        Thread.sleep(latencyMs)
        if (failNext <= 0) return false
        failNext--
        return true
    }

    private inner class Speech : SpeechGrpc.SpeechImplBase() {
        override fun recognize(request: RecognizeRequest, response: StreamObserver<RecognizeResponse>) {
            if (failing()) {
                response.onError(Status.UNAVAILABLE.withDescription("stand-in failing on purpose").asException())
                return
            }
            val text = transcript(request.audio.content.toByteArray(), request.config.sampleRateHertz)
            response.onNext(RecognizeResponse.newBuilder().addResults(SpeechRecognitionResult.newBuilder()
                .addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(text).setConfidence(0.9f))).build())
            response.onCompleted()
        }

        override fun streamingRecognize(response: StreamObserver<StreamingRecognizeResponse>): StreamObserver<StreamingRecognizeRequest> {
            val audio = ByteArrayOutputStream()
            var sampleRate = 0
            val fail = failing()
            return object : StreamObserver<StreamingRecognizeRequest> {
                override fun onNext(value: StreamingRecognizeRequest) {
                    if (value.hasStreamingConfig()) sampleRate = value.streamingConfig.config.sampleRateHertz
                    else value.audioContent.writeTo(audio)
                }

                override fun onError(t: Throwable) {}

                override fun onCompleted() {
                    if (fail) {
                        response.onError(Status.UNAVAILABLE.withDescription("stand-in failing on purpose").asException())
                        return
                    }
                    val text = transcript(audio.toByteArray(), sampleRate)
                    response.onNext(StreamingRecognizeResponse.newBuilder().addResults(StreamingRecognitionResult.newBuilder()
                        .setIsFinal(true).addAlternatives(SpeechRecognitionAlternative.newBuilder().setTranscript(text))).build())
                    response.onCompleted()
                }
            }
        }
    }
}
