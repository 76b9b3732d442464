/*
 * Turns a flow of nullable message entities into a flow of nullable StoredMessage values by
 * routing each upstream emission through ObserveMessageMapCollector, which calls toStored on it.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the stored message entity to the domain model. */
class ObserveMessageMapFlow(private val upstream: Flow<MessageEntity?>) : Flow<StoredMessage?> {
    override suspend fun collect(collector: FlowCollector<StoredMessage?>) {
        // The type argument matches the upstream element type, so the collector's cast always
        // succeeds for values from this flow.
        upstream.collect(
            ObserveMessageMapCollector<MessageEntity?>(collector),
        )
    }
}
