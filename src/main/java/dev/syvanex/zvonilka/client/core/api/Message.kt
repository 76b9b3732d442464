package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.Limits

data class Message(
    val id: String,
    val chatId: ChatId,
    val author: Author?,
    val outgoing: Boolean,
    val sentAtMs: Long,
    val status: MessageStatus,
    val body: MessageBody,
    val replyTo: ReplyPreview? = null,
    val forwardedFrom: String? = null,
    val edited: Boolean = false,
) {
    /**
     * Derived from the body, so a Deleted body always reports deletedForAll with no separate flag
     * to keep in sync.
     */
    val deletedForAll: Boolean get() = body is MessageBody.Deleted

    /** Редактирование — только своего текстового сообщения в 24 ч. */
    fun canEdit(nowMs: Long): Boolean =
        outgoing && body is MessageBody.Text && nowMs - sentAtMs <= Limits.EDIT_WINDOW_MS

    /** "Удалить у всех" не работает для удалённого, системного и чужого сообщения. */
    fun canDeleteForAll(nowMs: Long): Boolean =
        outgoing && body !is MessageBody.Deleted && body !is MessageBody.System &&
            nowMs - sentAtMs <= Limits.EDIT_WINDOW_MS
}
