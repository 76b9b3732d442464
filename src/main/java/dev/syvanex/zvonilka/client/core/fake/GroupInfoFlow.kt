/*
 * Turns a stream of whole World snapshots into a stream of one group's info by wrapping each
 * downstream collector.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.GroupInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupInfoFlow(
    private val upstream: Flow<World>,
    private val groupId: String,
) : Flow<GroupInfo?> {
    override suspend fun collect(collector: FlowCollector<GroupInfo?>) {
        upstream.collect(GroupInfoFlowCollector(collector, groupId))
    }
}
