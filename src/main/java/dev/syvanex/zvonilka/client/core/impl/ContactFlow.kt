package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.StoredUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Контакт с заданным идентификатором, заново вычисляемый при каждом обновлении каталога.
 *
 * Если пользователя с таким идентификатором в каталоге нет, поток передает `null`.
 */
internal class ContactFlow(
    private val source: Flow<List<StoredUser>>,
    private val directory: DirectoryImpl,
    private val userId: String
) : Flow<Contact?> {

    /**
     * Collection is cold: each collector starts its own collection of the source, so directory
     * lookups repeat per collector.
     */
    override suspend fun collect(collector: FlowCollector<Contact?>) {
        source.collect { users ->
            val user = users.firstOrNull { it.userId == userId }
            // A missing user emits null rather than ending the flow, so a later directory update
            // can emit the contact again.
            collector.emit(user?.let(directory::contactOf))
        }
    }
}
