/*
 * Holds a chat's unread count, nullable mute time, last activity time and nullable draft.
 */
package dev.syvanex.zvonilka.client.core.api

data class StoredChat(
    val chatId: String,
    val unreadCount: Int,
    val mutedUntilMs: Long?,
    val lastActivityMs: Long,
    val draft: String?,
)
