package com.telrilio.pros.pros.services

import c.a.ca
import c.a.ea
import java.net.URI

class ProsServiceHeaderHandler<ReqT, RespT>(
        val service : ProsService.GoogleCredentialsInterceptor,
        private val method: c.a.f_2, private val metadata: ea<ReqT, RespT>, private val callOptions: c.a.e_2, next: c.a.h_2<ReqT, RespT>
) : c.a.l.a_2<ReqT, RespT>(next){

    /**
     * Under the lock, fetches current request metadata and rebuilds the cached headers only when
     * the metadata changed. The cached headers are merged into the outgoing call before it is
     * started downstream.
     */
    override fun b(responseListener: c.a.h_2.a_2<RespT>, headers: ca) {
        var cachedSaved : ca? = null

        var uri: URI = ProsService.GoogleCredentialsInterceptor.buildServiceUriOf(service,method, metadata)
        synchronized(this) {
            val latestMetadata = ProsService.GoogleCredentialsInterceptor.fetchRequestMetadataOf(service,uri)
            // Rebuilding only on change avoids converting metadata to headers on every call.
            if(ProsService.GoogleCredentialsInterceptor.getCachedMetadata(service) ==null  || ProsService.GoogleCredentialsInterceptor.getCachedMetadata(service) != latestMetadata) {
                ProsService.GoogleCredentialsInterceptor.setCachedMetadata(service,latestMetadata)
                ProsService.GoogleCredentialsInterceptor.setCachedHeaders(service,ProsService.GoogleCredentialsInterceptor.toHeadersOf(service, ProsService.GoogleCredentialsInterceptor.getCachedMetadata(service)))
            }
            cachedSaved = ProsService.GoogleCredentialsInterceptor.getCachedHeaders(service)
        }
        // cachedSaved is cached for sure here.
        headers.a(cachedSaved!! )
        b().a(responseListener, headers)
    }
}
