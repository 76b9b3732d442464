package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.SearchResults
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [World] of the upstream to the [SearchResults] for [q]. */
internal class FakeZvonClientChatsSearchFlow(
    private val upstream: Flow<World>,
    private val q: String,
) : Flow<SearchResults> {
    /**
     * Cold: each collect starts a new upstream collection, and nothing is emitted until upstream
     * emits.
     */
    override suspend fun collect(collector: FlowCollector<SearchResults>) {
        upstream.collect(FakeZvonClientChatsSearchCollector(collector, q))
    }
}
