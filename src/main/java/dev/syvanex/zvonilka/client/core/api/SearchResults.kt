package dev.syvanex.zvonilka.client.core.api

/** A search response: matching chats and contacts. */
data class SearchResults(
    val chats: List<ChatSummary>,
    val contacts: List<Contact>,
) {
    /**
     * Shared empty result, so callers need not allocate a fresh empty pair of lists.
     */
    companion object {
        val EMPTY = SearchResults(emptyList(), emptyList())
    }
}
