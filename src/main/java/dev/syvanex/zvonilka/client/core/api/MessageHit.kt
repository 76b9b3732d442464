package dev.syvanex.zvonilka.client.core.api

/**
 * Результат поиска по сообщениям чата; [indexFromNewest] — позиция сообщения, считая от самого нового.
 */
data class MessageHit(
    val messageId: String,
    val authorNickname: String?,
    val snippet: String,
    val sentAtMs: Long,
    val indexFromNewest: Int,
)
