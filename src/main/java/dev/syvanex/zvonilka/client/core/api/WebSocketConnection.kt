/*
 * Exposes a text WebSocket: received messages as a Flow, and send returning a Boolean result.
 */
package dev.syvanex.zvonilka.client.core.api

import kotlinx.coroutines.flow.Flow

interface WebSocketConnection {
    val incoming: Flow<String>

    suspend fun send(text: String): Boolean

    suspend fun close()
}
