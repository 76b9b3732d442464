/*
 * Presents typing state as a per-chat flow of string lists, routing each upstream state through a
 * new TypistsCollector for each collect call.
 */
package dev.syvanex.zvonilka.client.core.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TypistsFlow(
    private val flow: Flow<ChatsImpl.TypingState>,
    private val impl: ChatsImpl,
    private val chatId: String,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(TypistsCollector(collector, impl, chatId))
    }
}
