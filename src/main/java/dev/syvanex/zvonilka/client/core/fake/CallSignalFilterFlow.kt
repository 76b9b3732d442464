/*
 * Narrows a shared signal flow to a single call: each collect subscribes upstream through
 * CallSignalFilterCollector, which drops events that belong to other calls.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.CallSignalEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CallSignalFilterFlow(
    private val flow: Flow<CallSignalEvent>,
    private val callId: String,
) : Flow<CallSignalEvent> {
    override suspend fun collect(collector: FlowCollector<CallSignalEvent>) {
        flow.collect(CallSignalFilterCollector(collector, callId))
    }
}
