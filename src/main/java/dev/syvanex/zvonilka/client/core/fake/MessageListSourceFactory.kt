package dev.syvanex.zvonilka.client.core.fake

import androidx.paging.PagingSource
import dev.syvanex.zvonilka.client.core.api.Message

internal class MessageListSourceFactory(
    private val chatsApi: FakeChatsApi,
    private val items: List<Message>,
) : () -> PagingSource<Int, Message> {
    /**
     * Paging needs a fresh source per refresh, so every call asks chatsApi for a new one.
     */
    override fun invoke(): PagingSource<Int, Message> = chatsApi.listSource(items)
}
