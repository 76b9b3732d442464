/*
 * Maps each World snapshot to one chat's message list and emits whatever client.feedOf returns for
 * the matching chat.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Message
import kotlinx.coroutines.flow.FlowCollector

internal class ChatFeedCollector(
    private val downstream: FlowCollector<List<Message>>,
    private val client: FakeZvonClient,
    private val chatId: String,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        // The string chatId is wrapped in ChatId for the comparison, and chat is null when no chat
        // matches.
        val chat = value.chats.firstOrNull { it.summary.chatId == ChatId(chatId) }
        downstream.emit(client.feedOf(chat))
    }
}
