package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredCall
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of call rows to stored calls before passing it downstream.
internal class CallLogStoredCollector(
    private val downstream: FlowCollector<List<StoredCall>>,
) : FlowCollector<List<CallEntity>> {
    override suspend fun emit(value: List<CallEntity>) {
        // An empty list is still emitted downstream, so observers see the log become empty.
        downstream.emit(value.map { call -> call.toStored() })
    }
}
