package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.StoredUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Активные пользователи каталога, кроме себя самого, завернутые в контакты и
 * отсортированные по имени без учета регистра; пересчитывается при каждом обновлении
 * каталога.
 */
internal class ActiveContactsFlow(
    private val source: Flow<List<StoredUser>>,
    private val directory: DirectoryImpl
) : Flow<List<Contact>> {

    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        source.collect { users ->
            val meId = directory.core.record?.userId
            val contacts = users.asSequence()
                .filter { it.userId != meId && it.status == "ACTIVE" }
                .map(directory::contactOf)
                .sortedBy { it.nickname.lowercase() }
                .toList()
            // An empty list is still emitted when nothing matches, so collectors see the directory
            // become empty.
            collector.emit(contacts)
        }
    }
}
