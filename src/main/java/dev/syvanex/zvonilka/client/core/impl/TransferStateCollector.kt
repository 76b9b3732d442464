/*
 * Maps a stream of nullable stored transfers to transfer states. Each value goes through
 * MediaImpl.state, and the result goes to the wrapped collector.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import kotlinx.coroutines.flow.FlowCollector

/** Переводит каждое значение через [MediaImpl.state] и передаёт результат в [collector]. */
internal class TransferStateCollector(
    private val collector: FlowCollector<MediaTransferState>,
    private val impl: MediaImpl,
) : FlowCollector<StoredTransfer?> {

    override suspend fun emit(value: StoredTransfer?) {
        // Null values are passed to state too, and this emit suspends until the downstream
        // collector has handled the mapped value.
        collector.emit(impl.state(value))
    }
}
