/*
 * Adapts a flow of stored-call snapshots into a flow of call-log entries by wrapping each
 * downstream collector in CallLogEntryCollector.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.StoredCall

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each stored-call snapshot to call-log entries.
internal class CallLogFlow(
    private val upstream: Flow<List<StoredCall>>,
    private val impl: CallsImpl,
) : Flow<List<CallLogEntry>> {
    override suspend fun collect(collector: FlowCollector<List<CallLogEntry>>) {
        // Each collect starts a separate upstream collection, and conversion runs per emitted
        // snapshot.
        upstream.collect(CallLogEntryCollector(collector, impl))
    }
}
