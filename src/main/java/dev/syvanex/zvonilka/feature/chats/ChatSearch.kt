package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.MessageHit

/** Message-search state: the [query], its [hits] and the open [index]. */
data class ChatSearch(
    val query: String = "",
    val hits: List<MessageHit> = emptyList(),
    val index: Int = 0,
    val flashId: String? = null,
) {
    /** The match currently open, or null if there are no results. */
    val current: MessageHit? get() = hits.getOrNull(index)

    /** 1-based position within [hits], or null when empty. */
    val position: Int? get() = if (hits.isEmpty()) null else index + 1

    /** Step to an older match (higher index). */
    fun older(): ChatSearch = if (index + 1 < hits.size) {
        // Setting flashId highlights the newly opened match, e.g. index 2 of 5 moves to 3.
        copy(index = index + 1, flashId = hits[index + 1].messageId)
    } else {
        // At the oldest match the state is returned unchanged, flashId included.
        this
    }

    /** Step to a newer match (lower index). */
    fun newer(): ChatSearch = if (index > 0) {
        // At index 0 nothing moves, so position never drops below 1.
        copy(index = index - 1, flashId = hits[index - 1].messageId)
    } else {
        this
    }
}
