package dev.syvanex.zvonilka.client.core.api

import java.io.Closeable
import java.io.InputStream

/**
 * A response whose [body] is still on the wire.
 *
 * The caller drains it to whatever it needs and then [close]s it.
 */
class HttpStream(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
) : Closeable {
    /**
     * Closing the stream releases the underlying connection, so callers must close even when they
     * read nothing.
     */
    override fun close() = body.close()
}
