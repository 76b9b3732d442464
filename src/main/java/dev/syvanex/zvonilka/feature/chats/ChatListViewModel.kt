package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.core.ui.components.highlightRanges
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Chat-list view model.
 *
 * Drives the screen off the [ZvonClient.chats] store. [banner] reflects the connection state via
 * [connectionBanner].
 */
class ChatListViewModel(private val client: ZvonClient) : ViewModel() {

    /** The chat list, or `null` until the store has emitted. */
    val chats: StateFlow<List<ChatSummary>?> = client.chats.chats
        .stateIn(viewModelScope, Eager, null)

    /** The signed-in user, or `null` until known. */
    val me: StateFlow<Me?> = client.directory.me
        .stateIn(viewModelScope, Eager, null)

    /** The connection banner to show, or `null` when there is none. */
    val banner: StateFlow<ChatsBanner?> = connectionBanner(client)
        .stateIn(viewModelScope, Eager, null)

    /**
     * Null and the empty string differ: null means the toolbar is closed, "" means open with
     * nothing typed.
     */
    private val query = MutableStateFlow<String?>(null) // null = search closed

    /** The active search query, or `null` when the search toolbar is closed. */
    val searchQuery: StateFlow<String?> = query.asStateFlow()

    /** Open the search toolbar with an empty query. */
    fun openSearch() {
        query.value = ""
    }

    /** Update the active search query. */
    fun setQuery(value: String) {
        query.value = value
    }

    /** Close the search toolbar and discard the query. */
    fun closeSearch() {
        // Setting null also drives search back to null through the same flow.
        query.value = null
    }

    /** Results for the query in [searchQuery], recomputed whenever it changes; `null` while the trimmed query is empty. */
    val search: StateFlow<ChatListSearch?> = query
        .flatMapLatest { raw ->
            val q = raw?.trim().orEmpty()
            // Whitespace-only input trims to empty, so an open toolbar with "   " shows no results
            // rather than searching.
            if (q.isEmpty()) {
                // Both closed and empty-query states map to null, so the UI cannot tell them apart
                // from search alone and must read searchQuery.
                flowOf<ChatListSearch?>(null)
            } else {
                // flatMapLatest cancels the previous search flow on every query change, so results
                // for a stale query are never emitted after a newer one.
                client.chats.search(q).map { results ->
                    ChatListSearch(
                        q,
                        results.chats.map { chat ->
                            ChatHit(
                                chat,
                                highlightRanges(chat.title, q),
                                highlightRanges(chat.lastMessage?.text ?: "", q),
                            )
                        },
                        results.contacts
                            .filter { !it.isDeleted }
                            .map { c ->
                                ContactHit(
                                    c,
                                    highlightRanges(c.nickname, q),
                                )
                            },
                    )
                }
            }
        }
        .stateIn(viewModelScope, Eager, null)

    /** Open the DM with [userId] and hand back its id via [then]. */
    fun openDm(userId: String, then: (ChatId) -> Unit) {
        // If the coroutine is cancelled or openDm throws, then is never called; then runs on the
        // view-model scope's dispatcher.
        viewModelScope.launch { then(client.chats.openDm(userId)) }
    }
}
