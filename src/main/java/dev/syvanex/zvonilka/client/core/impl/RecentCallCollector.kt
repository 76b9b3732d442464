/*
 * Forwards an incoming call only while its age, now minus receivedAtMs, is within the ring
 * timeout; older calls are dropped.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.IncomingCall
import dev.syvanex.zvonilka.protocol.Limits

import kotlinx.coroutines.flow.FlowCollector

internal class RecentCallCollector(
    private val downstream: FlowCollector<IncomingCall>,
    private val impl: CallsImpl,
) : FlowCollector<IncomingCall> {
    override suspend fun emit(value: IncomingCall) {
        // The boundary is inclusive, so a call received exactly CALL_RING_TIMEOUT_MS ago still
        // passes.
        if (impl.core.now() - value.receivedAtMs <= Limits.CALL_RING_TIMEOUT_MS) {
            downstream.emit(value)
        }
    }
}
