/*
 * Adapts a World flow into a flow of sorted chat summary lists by wrapping each downstream
 * collector in FakeZvonClientChatsCollector.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** All chats, sorted by [ChatSummary.lastActivityMs] descending. */
internal class FakeZvonClientChatsFlow(
    private val upstream: Flow<World>,
) : Flow<List<ChatSummary>> {
    override suspend fun collect(collector: FlowCollector<List<ChatSummary>>) {
        // Suspends until upstream completes; each World it emits produces exactly one list
        // downstream.
        upstream.collect(FakeZvonClientChatsCollector(collector))
    }
}
