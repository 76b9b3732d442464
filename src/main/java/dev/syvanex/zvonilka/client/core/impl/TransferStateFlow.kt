/*
 * Presents a flow of nullable stored transfers as a flow of transfer states. Collecting it
 * collects the source through a TransferStateCollector, which maps each item.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Поток [MediaTransferState], полученный из [source] через [MediaImpl.state]. */
private class TransferStateFlow(
    private val source: Flow<StoredTransfer?>,
    private val impl: MediaImpl,
) : Flow<MediaTransferState> {

    override suspend fun collect(collector: FlowCollector<MediaTransferState>) {
        // Each collect call starts a fresh collection of source, so nothing is mapped until a
        // collector subscribes.
        source.collect(TransferStateCollector(collector, impl))
    }
}
