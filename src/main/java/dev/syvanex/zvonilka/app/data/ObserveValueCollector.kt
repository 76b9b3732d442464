package dev.syvanex.zvonilka.app.data

import kotlinx.coroutines.flow.FlowCollector

/** Decodes each stored value for [key] before passing it on. */
class ObserveValueCollector(
    private val collector: FlowCollector<String?>,
    private val store: RoomLocalStore,
    private val key: String,
) : FlowCollector<ByteArray?> {
    /**
     * A null value is passed to decode as is, so the store decides what an absent entry becomes.
     */
    override suspend fun emit(value: ByteArray?) {
        collector.emit(store.decode(key, value))
    }
}
