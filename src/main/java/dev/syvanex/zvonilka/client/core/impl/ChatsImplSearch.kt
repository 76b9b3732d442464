/*
 * Filters the chat summaries and contacts handed to it against the query held at construction and
 * returns both filtered lists together in their original order.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.SearchResults

/** Case-insensitive search over chat titles, last message texts and contact nicknames. */
internal class ChatsImplSearch(
    private val q: String,
) : suspend (List<ChatSummary>, List<Contact>) -> SearchResults {
    override suspend fun invoke(cs: List<ChatSummary>, contacts: List<Contact>) = SearchResults(
        chats = cs.filter {
            // A chat with no last message, or a last message without text, can match only by
            // title, because a null result is not equal to true.
            it.title.contains(q, ignoreCase = true) ||
                it.lastMessage?.text?.contains(q, ignoreCase = true) == true
        },
        contacts = contacts.filter { it.nickname.contains(q, ignoreCase = true) },
    )
}
