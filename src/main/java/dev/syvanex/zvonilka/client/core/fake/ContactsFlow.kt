package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [World] snapshot to its [Contact] list, sorted by
 * `nickname.lowercase()` ascending.
 */
class ContactsFlow(
    private val source: Flow<World>,
) : Flow<List<Contact>> {
    /**
     * Every World emits a freshly sorted list; identical consecutive lists are not suppressed.
     */
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        source.collect(ContactsFlowCollector(collector))
    }
}
