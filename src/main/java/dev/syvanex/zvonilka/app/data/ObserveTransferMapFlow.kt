/*
 * Turns a flow of nullable transfer entities into a flow of nullable StoredTransfer values by
 * routing each upstream emission through ObserveTransferMapCollector, which calls toStored on it.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the stored transfer entity to the domain model. */
class ObserveTransferMapFlow(private val upstream: Flow<TransferEntity?>) : Flow<StoredTransfer?> {
    override suspend fun collect(collector: FlowCollector<StoredTransfer?>) {
        // The type argument matches the upstream element type, so the collector's cast always
        // succeeds for values from this flow.
        upstream.collect(
            ObserveTransferMapCollector<TransferEntity?>(collector),
        )
    }
}
