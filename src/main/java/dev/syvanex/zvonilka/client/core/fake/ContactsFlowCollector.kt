/*
 * Emits each snapshot's contacts re-sorted by NicknameComparator; the sort is stable, so equal
 * nicknames keep their World order.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Contact
import kotlinx.coroutines.flow.FlowCollector

class ContactsFlowCollector(
    private val downstream: FlowCollector<List<Contact>>,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        downstream.emit(value.contacts.sortedWith(NicknameComparator()))
    }
}
