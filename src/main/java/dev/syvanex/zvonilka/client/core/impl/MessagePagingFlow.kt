/*
 * Exposes a flow of stored-message paging data as message paging data, handing each upstream
 * emission to a MessagePagingCollector.
 */
package dev.syvanex.zvonilka.client.core.impl

import androidx.paging.PagingData
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted [PagingData] with the messages transform of [ChatsImpl].
 */
internal class MessagePagingFlow(
    private val flow: Flow<PagingData<StoredMessage>>,
    private val impl: ChatsImpl,
) : Flow<PagingData<Message>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Message>>) {
        // No state is kept between calls, so every collector starts its own collection of the
        // upstream flow.
        flow.collect(MessagePagingCollector(collector, impl))
    }
}
