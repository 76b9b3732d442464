/*
 * Converts each emitted PagingData of stored messages into PagingData of messages before passing
 * it to the wrapped collector.
 */
package dev.syvanex.zvonilka.client.core.impl

import androidx.paging.PagingData
import androidx.paging.map
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MessagePagingCollector(
    private val collector: FlowCollector<PagingData<Message>>,
    private val impl: ChatsImpl,
) : FlowCollector<PagingData<StoredMessage>> {
    override suspend fun emit(value: PagingData<StoredMessage>) {
        // messagesTransform(impl) is evaluated again on every emission, so each PagingData gets
        // its own transform built from impl.
        collector.emit(value.map(transform = messagesTransform(impl)))
    }
}
