package dev.syvanex.zvonilka.client.core.api

/**
 * Diagnostic view of a pending outbox row. [job] is the raw job name;
 * [messageId] identifies the affected message, if any.
 */
public data class OutboxItem(
    val id: String,
    val messageId: String?,
    val chatId: String?,
    val job: String,
    val attempts: Int,
    val createdAtMs: Long,
    val nextAttemptAtMs: Long,
)
