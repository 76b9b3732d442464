/*
 * Forwards every World snapshot's me value downstream unchanged, including null and repeated
 * values.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Me
import kotlinx.coroutines.flow.FlowCollector

class MeFlowCollector(
    private val downstream: FlowCollector<Me?>,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        downstream.emit(value.me)
    }
}
