/*
 * Sends each World snapshot downstream as the group stored under groupId, or null when the map has
 * no entry for it.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.GroupInfo

import kotlinx.coroutines.flow.FlowCollector

class GroupInfoFlowCollector(
    private val downstream: FlowCollector<GroupInfo?>,
    private val groupId: String,
) : FlowCollector<World> {
    override suspend fun emit(value: World) = downstream.emit(value.groups[groupId])
}
