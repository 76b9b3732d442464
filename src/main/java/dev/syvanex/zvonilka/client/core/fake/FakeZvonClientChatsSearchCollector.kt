/*
 * For each World, filters chats and contacts by the query q and emits one SearchResults holding
 * both sorted lists.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.SearchResults
import kotlinx.coroutines.flow.FlowCollector

/**
 * Case-insensitive substring match: chats by title or last message text, newest activity first;
 * non-deleted contacts by nickname, ordered by nickname.
 */
internal class FakeZvonClientChatsSearchCollector(
    private val downstream: FlowCollector<SearchResults>,
    private val q: String,
) : FlowCollector<World> {
    override suspend fun emit(value: World) {
        // An empty q matches every chat, since every title contains the empty string; a null
        // lastMessage or text counts as no match.
        val matchedChats = value.chats
            .map { it.summary }
            .filter { chat ->
                chat.title.contains(q, ignoreCase = true) ||
                    (chat.lastMessage?.text?.contains(q, ignoreCase = true) == true)
            }
            .sortedWith(FakeZvonClientChatsSearchActivityOrder())
        // Deleted contacts are dropped before the nickname test, so they never appear, even for an
        // empty query.
        val matchedContacts = value.contacts
            .filterNot { it.isDeleted }
            .filter { it.nickname.contains(q, ignoreCase = true) }
            .sortedWith(FakeZvonClientChatsSearchNicknameOrder())
        downstream.emit(SearchResults(matchedChats, matchedContacts))
    }
}
