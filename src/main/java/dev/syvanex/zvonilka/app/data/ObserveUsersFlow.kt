/*
 * Adapts an untyped source flow into stored-user lists; each collect wraps the downstream
 * collector in ObserveUsersMapCollector.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveUsersFlow(
    private val source: Flow<Any?>,
) : Flow<List<StoredUser>> {
    override suspend fun collect(collector: FlowCollector<List<StoredUser>>) {
      source.collect(ObserveUsersMapCollector(collector))
    }
}
