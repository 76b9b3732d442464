/*
 * Receives World snapshots and forwards, for each one, a list of its chat summaries sorted newest
 * activity first.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.FlowCollector

/** All chats, sorted by [ChatSummary.lastActivityMs] descending. */
internal class FakeZvonClientChatsCollector(
    private val downstream: FlowCollector<List<ChatSummary>>,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        // The sort is stable, so chats with equal activity keep their order from value.chats.
        val list = value.chats
            .map { it.summary }
            .sortedWith(FakeZvonClientChatsSearchActivityOrder())
        downstream.emit(list)
    }
}
