package dev.syvanex.zvonilka.client.core.api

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
        outgoing && body is MessageBody.Text && nowMs - sentAtMs <= DELETE_FOR_ALL_WINDOW_MS

    /** "Удалить у всех" не работает для удалённого, системного и чужого сообщения. */
    fun canDeleteForAll(nowMs: Long): Boolean =
        outgoing && body !is MessageBody.Deleted && body !is MessageBody.System &&
            nowMs - sentAtMs <= DELETE_FOR_ALL_WINDOW_MS

    private companion object {
        /**
         * One window shared by canEdit and canDeleteForAll: 24 * 3,600,000 = 86,400,000 ms. The
         * boundary is inclusive, so a message exactly 24 h old still qualifies.
         */
        const val DELETE_FOR_ALL_WINDOW_MS = 24 * 3_600_000L
    }
}
