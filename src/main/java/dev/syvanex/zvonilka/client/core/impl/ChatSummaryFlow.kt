/*
 * Narrows a flow of chat summary lists to a flow of the one summary for chatId, which is null
 * while that chat is absent from the list.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatSummaryFlow(
    private val flow: Flow<List<ChatSummary>>,
    private val chatId: ChatId,
) : Flow<ChatSummary?> {
    override suspend fun collect(collector: FlowCollector<ChatSummary?>) {
        // Each collect call collects the upstream flow once, through a new ChatSummaryCollector
        // that wraps the caller's collector.
        flow.collect(ChatSummaryCollector(collector, chatId))
    }
}
