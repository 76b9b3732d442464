/*
 * Presents a World flow as a flow of call-log lists; each collect starts a new upstream collection
 * through CallLogMapCollector, and no result is cached.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CallLogMapFlow(private val flow: Flow<World>) : Flow<List<CallLogEntry>> {
    override suspend fun collect(collector: FlowCollector<List<CallLogEntry>>) {
        flow.collect(CallLogMapCollector(collector))
    }
}
