package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredChat
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of chat rows to stored chats before passing it downstream.
internal class ChatStoredCollector(
    private val downstream: FlowCollector<List<StoredChat>>,
) : FlowCollector<List<ChatEntity>> {
    /**
     * Emits a new list per upstream emission; an empty chat list passes through as empty.
     */
    override suspend fun emit(value: List<ChatEntity>) {
        downstream.emit(value.map { chat -> chat.toStored() })
    }
}
