/*
 * Adapts a collector of nullable StoredMessage values so it can receive raw values, converting
 * each one on the way through.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredMessage
import kotlinx.coroutines.flow.FlowCollector

/** Converts each emitted message entity, passing null through. */
class ObserveMessageMapCollector<T>(private val downstream: FlowCollector<StoredMessage?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value survives this cast, while a non-null value that is not a MessageEntity
        // throws ClassCastException.
        val entity = value as MessageEntity?
        val message = entity?.toStored()
        // Null is forwarded as null rather than skipped, so the downstream sees when the message
        // is absent.
        downstream.emit(message)
    }
}
