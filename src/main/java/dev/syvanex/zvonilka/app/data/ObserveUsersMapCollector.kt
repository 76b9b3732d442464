package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredUser
import kotlinx.coroutines.flow.FlowCollector

/** Converts each emitted list of user entities to the domain list. */
class ObserveUsersMapCollector<T>(private val downstream: FlowCollector<List<StoredUser>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as List<UserEntity>
        // An empty list maps to an empty list and is still emitted.
        val users = list.map { it.toStored() }
        downstream.emit(users)
    }
}
