/*
 * Maps each World snapshot to the summary of one chat, looked up by ChatId.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.FlowCollector

internal class ChatSummaryCollector(
    private val downstream: FlowCollector<ChatSummary?>,
    private val chatId: ChatId,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        // Emits null when no chat matches; if several chats share the id, the first in list order
        // wins.
        downstream.emit(value.chats.firstOrNull { it.summary.chatId == chatId }?.summary)
    }
}
