/*
 * Turns each typing state into the list of typists for one chat by asking impl.typists with that
 * chat's id.
 */
package dev.syvanex.zvonilka.client.core.impl

import kotlinx.coroutines.flow.FlowCollector

internal class TypistsCollector(
    private val collector: FlowCollector<List<String>>,
    private val impl: ChatsImpl,
    private val chatId: String,
) : FlowCollector<ChatsImpl.TypingState> {
    override suspend fun emit(value: ChatsImpl.TypingState) {
        // A list is emitted for every state, even when it equals the previous one.
        collector.emit(impl.typists(chatId, value))
    }
}
