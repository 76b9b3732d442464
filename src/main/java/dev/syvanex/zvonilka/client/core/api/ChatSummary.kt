package dev.syvanex.zvonilka.client.core.api

import java.io.File

/**
 * Элемент ленты чатов.
 */
data class ChatSummary(
    val chatId: ChatId,
    val title: String,
    val avatarFile: File?,
    val lastMessage: MessagePreview?,
    val unreadCount: Int,
    /** До какого момента чат заглушён (мс); `null` — не заглушён. [MUTED_FOREVER] — навсегда. */
    val mutedUntilMs: Long?,
    /** Nicknames of users currently typing in this chat. Empty when nobody is typing. */
    val typing: List<String>,
    /** Время последней активности (мс). */
    val lastActivityMs: Long,
    /** Пользователь всё ещё участник чата. */
    val isMember: Boolean = true,
) {
    /**
     * This delegates to the chat ID prefix, so it stays consistent with peerUserId and groupId.
     */
    val isGroup: Boolean get() = chatId.isGroup
    /** Заглушён ли на момент [nowMs]. */
    fun isMuted(nowMs: Long): Boolean = mutedUntilMs?.let { it > nowMs } == true

    /**
     * MUTED_FOREVER is Long.MAX_VALUE, so isMuted stays true for any nowMs below that value.
     */
    companion object {
        /** Sentinel «заглушен навсегда». */
        const val MUTED_FOREVER = Long.MAX_VALUE
    }
}
