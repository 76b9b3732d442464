/*
 * Exposes one chat's summary as a flow, with one emission per upstream snapshot, repeats and nulls
 * included, because ChatSummaryCollector does the mapping with no deduplication.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatSummaryFlow(private val flow: Flow<World>, private val chatId: ChatId) : Flow<ChatSummary?> {
    override suspend fun collect(collector: FlowCollector<ChatSummary?>) {
        flow.collect(ChatSummaryCollector(collector, chatId))
    }
}
