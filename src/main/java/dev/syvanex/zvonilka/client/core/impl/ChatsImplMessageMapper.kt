package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.StoredMessage

/** Maps a [StoredMessage] to an API [Message] through [ChatsImpl.toMessage]. */
private class ChatsImplMessageMapper(
    private val impl: ChatsImpl,
) : suspend (StoredMessage) -> Message {
    /**
     * Each call delegates to the same ChatsImpl instance, so mapping sees that instance's current
     * state.
     */
    override suspend fun invoke(message: StoredMessage): Message = impl.toMessage(message)
}

/** The mapper that [MessagePagingCollector] applies to each page. */
internal fun messagesTransform(impl: ChatsImpl): suspend (StoredMessage) -> Message = ChatsImplMessageMapper(impl)
