/*
 * Wraps a gRPC client call so that, before the call starts, request metadata for the call's URI is
 * fetched from the credentials interceptor. The cached header set is rebuilt only when that
 * metadata differs from the cached token. The cached headers are then merged into the outgoing
 * headers before delegating start.
 */
package com.telrilio.pros.pros.services

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptors
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import java.net.URI

internal class ProsServiceHeaderHandler<ReqT, RespT>(
        val service : ProsService.GoogleCredentialsInterceptor,
        private val channel: Channel, private val method: MethodDescriptor<ReqT, RespT>, private val callOptions: CallOptions, next: ClientCall<ReqT, RespT>
) : ClientInterceptors.CheckedForwardingClientCall<ReqT, RespT>(next){

    override fun checkedStart(responseListener: ClientCall.Listener<RespT>, headers: Metadata) {
        var cachedSaved : Metadata? = null

        val uri: URI = service.buildServiceUri(channel, method)
        synchronized(this) {
            val latestMetadata = service.fetchRequestMetadata(uri)
            // Comparing against the previous token means toHeaders runs only when the fetched
            // metadata has changed.
            if(service.cachedToken ==null  || service.cachedToken != latestMetadata) {
                service.cachedToken = latestMetadata
                service.cached = service.toHeaders(service.cachedToken)
            }
            cachedSaved = service.cached
        }
        // cachedSaved is cached for sure here.
        headers.merge(cachedSaved!! )
        delegate().start(responseListener, headers)
    }
}
