/*
 * Forwards, per World snapshot, the first contact with the stored userId, or null if none; among
 * duplicates the earliest wins.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Contact
import kotlinx.coroutines.flow.FlowCollector

class ContactFlowCollector(
    private val downstream: FlowCollector<Contact?>,
    private val userId: String,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        downstream.emit(value.contacts.firstOrNull { it.userId == userId })
    }
}
