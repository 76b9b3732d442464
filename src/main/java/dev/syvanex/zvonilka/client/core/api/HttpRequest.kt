package dev.syvanex.zvonilka.client.core.api

/**
 * One HTTP request, expressed as data so the platform stack only has to forward bytes.
 *
 * @property headers Request headers.
 * @property body Pre-built bytes.
 * @property contentType `Content-Type` for [body].
 */
class HttpRequest(
    val method: HttpMethod,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val contentType: String? = null,
)
