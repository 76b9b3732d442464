/*
 * Each collect call starts a fresh collection of the source flow, emitting every snapshot's me
 * value, null included, without removing repeats.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Me
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [World] snapshot to its [Me]. */
class MeFlow(
    private val source: Flow<World>,
) : Flow<Me?> {
    override suspend fun collect(collector: FlowCollector<Me?>) {
        source.collect(MeFlowCollector(collector))
    }
}
