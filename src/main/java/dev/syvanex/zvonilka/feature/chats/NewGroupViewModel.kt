package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Backs the "new group" picker: the user's contacts with a search filter and a pick list.
 */
class NewGroupViewModel(
    client: ZvonClient,
) : ViewModel() {
    /**
     * The raw text is kept, untrimmed, so the search field shows exactly what was typed; filtering
     * trims it, so "  ann " matches "Joanne".
     */
    private val query = MutableStateFlow("")
    val searchQuery: StateFlow<String> = query.asStateFlow()

    /** Live, non-deleted contacts backing the picker. */
    private val all =
        client.directory.contacts
            .map { list -> list.filterNot { it.isDeleted } }
            .stateIn(viewModelScope, Eager, emptyList())

    /** How many non-deleted contacts there are. */
    val total: StateFlow<Int> =
        all.map { it.size }.stateIn(viewModelScope, Eager, 0)

    /** [all] narrowed by the current search query and alphabetised. */
    val contacts: StateFlow<List<Contact>> =
        combine(all, query) { list, q ->
            list
                .filter { q.isBlank() || it.nickname.contains(q.trim(), ignoreCase = true) }
                .sortedBy { it.nickname.lowercase() }
        }.stateIn(viewModelScope, Eager, emptyList())

    /**
     * Holds raw user ids, not contacts, so a pick survives list refreshes; ids whose contact
     * disappears stay here but drop out of selectedContacts.
     */
    private val _selected = MutableStateFlow<List<String>>(emptyList())
    val selected: StateFlow<List<String>> = _selected.asStateFlow()

    /** The selected ids resolved to contacts, skipping ids with no matching contact. */
    val selectedContacts: StateFlow<List<Contact>> =
        combine(all, _selected) { list, ids ->
            ids.mapNotNull { id -> list.firstOrNull { it.userId == id } }
        }.stateIn(viewModelScope, Eager, emptyList())

    /**
     * A blank value shows every contact.
     */
    fun setQuery(value: String) {
        query.value = value
    }

    /** Adds/removes [userId] from the pick list. */
    fun toggle(userId: String) {
        // Selection keeps tap order: a new id goes to the end, and removing an id takes out one
        // copy, leaving the rest in place, so selectedContacts lists picks in the order they were
        // made.
        _selected.update { if (userId in it) it - userId else it + userId }
    }
}
