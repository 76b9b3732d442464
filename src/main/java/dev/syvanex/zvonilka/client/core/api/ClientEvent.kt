/*
 * Closed set of seven events, each a data class carrying its payload. Because the interface is
 * sealed, a when over ClientEvent can cover every case without an else branch.
 */
package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.RevokeReason

sealed interface ClientEvent {
    data class SessionRevoked(val reason: RevokeReason) : ClientEvent
    /**
     * Besides its display fields, this event has a muted flag, so a receiver can treat muted chats
     * differently.
     */
    data class NewMessage(
        val chatId: ChatId,
        val messageId: String,
        val chatTitle: String,
        val authorNickname: String,
        val preview: String,
        val muted: Boolean,
    ) : ClientEvent
    data class IncomingCallEvent(val call: IncomingCall) : ClientEvent
    data class MissedCall(val entry: CallLogEntry) : ClientEvent
    data class MessageExpired(val chatId: ChatId, val messageId: String) : ClientEvent
    data class KeyChanged(val userId: String, val nickname: String) : ClientEvent
    data class UpdateAvailable(val release: Release) : ClientEvent
}
