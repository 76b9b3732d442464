/*
 * Sits between CallLogFlow and its collector, turning each snapshot into one list of entries via
 * impl.entry.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.StoredCall

import kotlinx.coroutines.flow.FlowCollector

// Wrap each store snapshot into presentation rows, newest first.
internal class CallLogEntryCollector(
    private val downstream: FlowCollector<List<CallLogEntry>>,
    private val impl: CallsImpl,
) : FlowCollector<List<StoredCall>> {
    override suspend fun emit(value: List<StoredCall>) {
        // sortedWith returns a new list, so the snapshot is not reordered in place; an empty
        // snapshot emits an empty list.
        downstream.emit(value.sortedWith(StartedAtDescending()).map { impl.entry(it) })
    }
}
