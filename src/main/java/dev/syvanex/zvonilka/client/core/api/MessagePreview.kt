package dev.syvanex.zvonilka.client.core.api

/**
 * Inbox preview of a chat's newest row.
 *
 * [authorNickname] may be null; [event] carries the structured line of a
 * system row and is null otherwise.
 */
public data class MessagePreview(
    val authorNickname: String?,
    val text: String,
    val kind: PreviewKind,
    val outgoing: Boolean,
    val status: MessageStatus,
    val atMs: Long,
    val event: SystemEvent? = null,
)
