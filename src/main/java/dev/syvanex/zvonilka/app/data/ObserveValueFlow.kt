/*
 * Turns stored bytes into decoded strings; each collect subscribes to the source and decodes every
 * value through ObserveValueCollector with store and key.
 */
package dev.syvanex.zvonilka.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveValueFlow(
    private val source: Flow<ByteArray?>,
    private val store: RoomLocalStore,
    private val key: String,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
      source.collect(ObserveValueCollector(collector, store, key))
    }
}
