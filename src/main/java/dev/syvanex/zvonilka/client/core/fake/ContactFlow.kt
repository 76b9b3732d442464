package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [World] snapshot to the [Contact] identified by [userId].
 * Emits `null` when no contact in the world has that user id.
 */
class ContactFlow(
    private val source: Flow<World>,
    private val userId: String,
) : Flow<Contact?> {
    /**
     * Cold flow: each collect starts a fresh collection of source, and one Contact (or null) is
     * emitted per World, including repeats.
     */
    override suspend fun collect(collector: FlowCollector<Contact?>) {
        source.collect(ContactFlowCollector(collector, userId))
    }
}
