/*
 * Reports whether a value is stored: each collect maps every source item to true when it is
 * non-null.
 */
package dev.syvanex.zvonilka.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValuePresentFlow(
    private val source: Flow<ByteArray?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ValuePresentCollector(collector))
    }
}
