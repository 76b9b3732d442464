/*
 * Feeds a flow of call signal events into the call engine, binding each collector to one session
 * so that every collected event reaches that session's handler.
 */
package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.CallSignalEvent

import kotlinx.coroutines.flow.FlowCollector

internal class SignalEventCollector(
    private val engine: CallEngine,
    private val session: CallEngine.Session,
) : FlowCollector<CallSignalEvent> {
    override suspend fun emit(value: CallSignalEvent) {
        // Handling goes through engine.post instead of running on the collecting coroutine, so
        // events are processed wherever the engine runs posted work.
        engine.post { engine.handleSignal(session, value) }
    }
}
