/*
 * Wraps a flow of group row lists: each call to collect starts its own upstream collection and
 * hands every emitted list to a GroupStoredCollector built around the caller's collector.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the stored group rows to the domain list. */
class ObserveGroupsMapFlow(private val upstream: Flow<List<GroupEntity>>) : Flow<List<StoredGroup>> {
    override suspend fun collect(collector: FlowCollector<List<StoredGroup>>) {
        // Upstream collection suspends in the caller's coroutine until the upstream completes or
        // fails.
        upstream.collect(
            GroupStoredCollector(collector),
        )
    }
}
