/*
 * Adapts a collector of nullable StoredTransfer values so it can receive raw values, converting
 * each one on the way through.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import kotlinx.coroutines.flow.FlowCollector

/** Converts each emitted transfer entity, passing null through. */
class ObserveTransferMapCollector<T>(private val downstream: FlowCollector<StoredTransfer?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value survives this cast, while a non-null value that is not a TransferEntity
        // throws ClassCastException.
        val entity = value as TransferEntity?
        val transfer = entity?.toStored()
        // Null is forwarded as null rather than skipped, so the downstream sees when the transfer
        // is absent.
        downstream.emit(transfer)
    }
}
