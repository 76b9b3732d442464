package dev.syvanex.zvonilka.app.data

import kotlinx.coroutines.flow.FlowCollector

/** Emits whether a stored value is present. */
class ValuePresentCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ByteArray?> {
    /**
     * Only presence matters here, so an empty array still counts as present.
     */
    override suspend fun emit(value: ByteArray?) {
        // Null means absent and gives false. Every non-null array gives true.
        collector.emit(value != null)
    }
}
