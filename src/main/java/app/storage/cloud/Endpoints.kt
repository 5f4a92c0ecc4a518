package app.storage.cloud

import java.net.URI

/**
 * The setting that points the servers the code names at another address, such as the stand-in
 * server on this machine: the system property pros.server, for example http://127.0.0.1:8089.
 * Unset, every address stays the code's own.
 */
object Endpoints {
    @JvmStatic
    val local: String?
        get() = System.getProperty("pros.server")

    /**
     * The host of a gRPC service: with the setting, the local address's host.
     */
    @JvmStatic
    fun grpcHost(host: String): String = local?.let { URI(it).host } ?: host

    /**
     * The port of a gRPC service: with the setting, the one after the local address's port.
     */
    @JvmStatic
    fun grpcPort(port: Int): Int = local?.let { URI(it).port + 1 } ?: port

    /**
     * The url itself, or with the setting the same host and path under the local address.
     */
    @JvmStatic
    fun url(url: String): String {
        val base = local ?: return url
        return base + "/" + url.substringAfter("://")
    }
}
