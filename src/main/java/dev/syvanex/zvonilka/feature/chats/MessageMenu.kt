package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Message

/** The message-row long-press menu. */
data class MessageMenu(
    val message: Message,
    val canReply: Boolean,
    val copyText: String?,
    val canForward: Boolean,
    val forwardNeedsDownload: Boolean,
    val canEdit: Boolean,
)
