/*
 * Passes on only the signal events whose callId equals the given id, using exact string equality,
 * and silently drops all others.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.CallSignalEvent
import kotlinx.coroutines.flow.FlowCollector

internal class CallSignalFilterCollector(
    private val downstream: FlowCollector<CallSignalEvent>,
    private val callId: String,
) : FlowCollector<CallSignalEvent> {
    override suspend fun emit(value: CallSignalEvent) {
        if (value.callId == callId) downstream.emit(value)
    }
}
