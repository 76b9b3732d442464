package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.Message

/** Чат фейкового мира: сводка и все его сообщения. */
data class FakeChat(
    val summary: ChatSummary,
    val messages: List<Message>,
) {
    /** Те же сводка и чат с новыми сообщениями; последнее сообщение и активность — по ним. */
    fun withMessages(messages: List<Message>): FakeChat {
        // This is null when messages is empty. The preview then clears, and lastActivityMs stays
        // as it was.
        val last = messages.maxWithOrNull(MessageSentComparator())
        return FakeChat(
            summary.copy(
                lastMessage = last?.toPreview(),
                lastActivityMs = last?.let { maxOf(summary.lastActivityMs, it.sentAtMs) } ?: summary.lastActivityMs,
            ),
            messages,
        )
    }
}
