package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.MediaKind

/**
 * What a message shows as its quote header: the target's author, a one-line
 * snippet and, for media targets, a type hint.
 * [deleted] means the target was already deleted.
 */
data class ReplyPreview(
    val messageId: String,
    val authorNickname: String,
    val snippet: String,
    /** Non-null for media targets. */
    val mediaKind: MediaKind? = null,
    val deleted: Boolean = false,
)
