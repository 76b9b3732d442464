package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.StoredUser
import dev.syvanex.zvonilka.protocol.ConversationRef

/**
 * Bio is not part of the session record, so it always starts null here.
 */
internal fun SessionRecord.toMe() = Me(
    userId = userId,
    login = login,
    nickname = nickname,
    bio = null,
    isAdmin = isAdmin,
    deviceId = deviceId,
)

/** True when the user has a device id and both public keys. */
internal fun StoredUser.hasKeys(): Boolean =
    deviceId != null && x25519 != null && ed25519 != null

/** Group chat ids map to a group conversation, anything else to a DM with the peer. */
internal fun conversationOf(chatId: String): ConversationRef {
    // Group ids take precedence over peer ids when both are present.
    val id = ChatId(chatId)
    id.groupId?.let { return ConversationRef.Group(it) }
    // A non-group id without a peer user id yields a DM with an empty peer id rather than failing.
    return ConversationRef.Dm(id.peerUserId ?: "")
}

/** Map an inbound conversation reference to the local chat id. A DM maps to the
 *  sender's chat only when it is addressed to us; network messages map to none. */
internal fun chatOf(conversation: ConversationRef, senderUserId: String, meId: String): String? =
    when (conversation) {
        is ConversationRef.Group -> ChatId.group(conversation.groupId).value
        is ConversationRef.Dm ->
            if (conversation.peerUserId == meId) ChatId.dm(senderUserId).value else null
        // Network messages have no local chat, so callers get null.
        ConversationRef.Network -> null
    }

/** Dropped items are logged to stderr, never raised. */
internal fun logDrop(what: String, e: Throwable) {
    // Only the exception's toString is printed, not its stack trace.
    System.err.println("zvonilka-core: $what: $e")
}
