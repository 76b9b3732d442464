/*
 * Maps each World snapshot to one message's transfer state, preferring the recorded transfer and
 * otherwise looking the message up through the client.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessageBody

import kotlinx.coroutines.flow.FlowCollector

class MediaTransferFlowCollector(
    private val downstream: FlowCollector<MediaTransferState>,
    private val messageId: String,
    private val client: FakeZvonClient,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        // Without a recorded transfer, derive the state from the message's media, if any.
        val state = value.transfers[messageId] ?: run {
            val body = client.findMessage(messageId)?.body as? MessageBody.Media
            // A media message gives NotDownloaded with its size, while a missing message or a
            // non-media body gives Unavailable.
            if (body != null) MediaTransferState.NotDownloaded(body.media.sizeBytes) else MediaTransferState.Unavailable
        }
        downstream.emit(state)
    }
}
