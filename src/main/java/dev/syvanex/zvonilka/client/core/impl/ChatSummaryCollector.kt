/*
 * Receives each list of chat summaries and forwards only the summary whose chatId matches this
 * collector's chatId.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.FlowCollector

class ChatSummaryCollector(
    private val collector: FlowCollector<ChatSummary?>,
    private val chatId: ChatId,
) : FlowCollector<List<ChatSummary>> {
    override suspend fun emit(value: List<ChatSummary>) {
        // An empty list or a list without a match emits null rather than skipping the emission; if
        // several entries match, only the first is kept.
        collector.emit(value.firstOrNull { summary -> summary.chatId == chatId })
    }
}
