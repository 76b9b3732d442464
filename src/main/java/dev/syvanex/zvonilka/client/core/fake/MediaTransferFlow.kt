/*
 * Turns a stream of World snapshots into a stream of one message's media transfer state, passing
 * the client along so a missing transfer can still be worked out.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.MediaTransferState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaTransferFlow(
    private val upstream: Flow<World>,
    private val messageId: String,
    private val client: FakeZvonClient,
) : Flow<MediaTransferState> {
    override suspend fun collect(collector: FlowCollector<MediaTransferState>) {
        upstream.collect(MediaTransferFlowCollector(collector, messageId, client))
    }
}
