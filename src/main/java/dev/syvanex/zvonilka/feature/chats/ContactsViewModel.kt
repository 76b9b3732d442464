package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Состояние листа контактов: строка поиска, секции и признак того, что
 * живых контактов нет.
 */
class ContactsViewModel(private val client: ZvonClient) : ViewModel() {

    // null = строка поиска закрыта; "" = открыта и пуста; иначе — живой фильтр.
    private val query = MutableStateFlow<String?>(null)

    /** Текущее состояние поля поиска, чтобы UI его отрисовал; null = закрыта. */
    val searchQuery: StateFlow<String?> = query.asStateFlow()

    // null — справочник ещё ничего не выдал.
    private val all: StateFlow<List<Contact>?> =
        client.directory.contacts.stateIn(viewModelScope, Eager, null)

    /**
     * Секции, которые рисует лист: при пустом фильтре — из всех контактов,
     * иначе — из результатов поиска по обрезанной строке.
     */
    val sections: StateFlow<List<ContactSection>?> =
        query.flatMapLatest { raw ->
            val q = raw?.trim().orEmpty()
            // Blank or whitespace-only input counts as no filter and shows all contacts;
            // flatMapLatest drops the previous search's flow whenever the query changes.
            if (q.isEmpty()) {
                // A null list passes through as null, so the sheet can tell "still loading" apart
                // from "no matches".
                all.map { contacts -> contacts?.let { contactSections(it, "") } }
            } else {
                // The trimmed string is both sent to search and handed to contactSections, so both
                // see the same filter.
                client.chats.search(q).map { contactSections(it.contacts, q) }
            }
        }
            .stateIn(viewModelScope, Eager, null)

    /**
     * true, когда список загружен и в нём нет ни одного неудалённого контакта.
     */
    val nobody: StateFlow<Boolean> = all
        .map { contacts -> contacts?.none { !it.isDeleted } == true }
        .stateIn(viewModelScope, Eager, false)

    /**
     * An empty string keeps the search bar open but still shows all contacts.
     */
    fun openSearch() { query.value = "" }

    fun setQuery(value: String) { query.value = value }

    fun closeSearch() { query.value = null }

    fun openDm(userId: String, then: (ChatId) -> Unit) {
        viewModelScope.launch {
            val chatId = client.chats.openDm(userId)
            // Runs only if openDm returns before the ViewModel is cleared; cancellation of
            // viewModelScope skips it.
            then(chatId)
        }
    }
}
