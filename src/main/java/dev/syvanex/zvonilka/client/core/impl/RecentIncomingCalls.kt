/*
 * Wraps an incoming-call flow so each collector receives calls through RecentCallCollector, which
 * checks their age against impl.core.now() when each call is emitted.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.IncomingCall

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Drop stale incoming calls from the flow.
internal class RecentIncomingCalls(
    private val upstream: Flow<IncomingCall>,
    private val impl: CallsImpl,
) : Flow<IncomingCall> {
    override suspend fun collect(collector: FlowCollector<IncomingCall>) {
        upstream.collect(RecentCallCollector(collector, impl))
    }
}
