/*
 * Adapts the chat row source into a flow of stored chats; nothing is converted until the flow is
 * collected.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredChat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatStoredFlow(
    private val source: Flow<List<ChatEntity>>,
) : Flow<List<StoredChat>> {
    override suspend fun collect(collector: FlowCollector<List<StoredChat>>) {
        // Each collect collects the source again, so every collector gets its own conversion.
        source.collect(ChatStoredCollector(collector))
    }
}
