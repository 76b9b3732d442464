package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The call log as stored calls, mapped from the source flow of call rows.
internal class CallLogStoredFlow(
    private val source: Flow<List<CallEntity>>,
) : Flow<List<StoredCall>> {
    /**
     * Cold flow: each collect starts a new collection of the source, mapping every list on the
     * way.
     */
    override suspend fun collect(collector: FlowCollector<List<StoredCall>>) {
        source.collect(CallLogStoredCollector(collector))
    }
}
