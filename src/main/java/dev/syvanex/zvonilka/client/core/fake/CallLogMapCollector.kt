/*
 * Turns each World snapshot into its call log, sorted by start time, and passes that list on to
 * the downstream collector.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import kotlinx.coroutines.flow.FlowCollector

internal class CallLogMapCollector(private val downstream: FlowCollector<List<CallLogEntry>>) : FlowCollector<World> {
    /**
     * The sort is stable, so entries with equal startedAtMs keep their order from the snapshot.
     */
    override suspend fun emit(value: World) {
        // Newest entries first.
        downstream.emit(value.callLog.sortedByDescending { it.startedAtMs })
    }
}
