/*
 * Wraps a message list in a Pager with 50-item pages and forwards every PagingData emission to the
 * given collector.
 */
package dev.syvanex.zvonilka.client.core.fake

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import dev.syvanex.zvonilka.client.core.api.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class PagedMessagesTransform(
    private val chatsApi: FakeChatsApi,
) {
    suspend operator fun invoke(
        collector: FlowCollector<PagingData<Message>>,
        items: List<Message>,
    ) {
        // emitAll keeps this call suspended for as long as the Pager flow keeps emitting.
        collector.emitAll(
            Pager(
                config = PagingConfig(pageSize = 50),
                pagingSourceFactory = MessageListSourceFactory(chatsApi, items),
            ).flow,
        )
    }
}
