/*
 * Abstracts network access as suspend calls: one-shot HTTP exchanges, streamed responses, and
 * WebSocket connections opened with given headers.
 */
package dev.syvanex.zvonilka.client.core.api

interface Transport {
    suspend fun execute(request: HttpRequest): HttpResponse

    suspend fun openStream(request: HttpRequest): HttpStream

    suspend fun connectWebSocket(
        url: String,
        headers: Map<String, String>,
    ): WebSocketConnection
}
