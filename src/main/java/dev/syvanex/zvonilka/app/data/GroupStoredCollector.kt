/*
 * Converts each emitted list of group rows to stored groups, keeping order and passing empty lists
 * through, then forwards it downstream.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredGroup
import kotlinx.coroutines.flow.FlowCollector

internal class GroupStoredCollector(
    private val downstream: FlowCollector<List<StoredGroup>>,
) : FlowCollector<List<GroupEntity>> {
    override suspend fun emit(value: List<GroupEntity>) {
        downstream.emit(value.map { group -> group.toStored() })
    }
}
