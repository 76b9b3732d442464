/*
 * Defines the closed set of message payloads in the protocol, each a serializable data class
 * implementing one sealed interface. Because the interface is sealed and serializable,
 * kotlinx.serialization encodes any Payload polymorphically. It tags each value with its
 * subclass's SerialName so the decoder can rebuild the right variant. Every variant carries a
 * messageId and a ConversationRef next to its own fields.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface Payload {
    val messageId: String
    val conversation: ConversationRef

    /**
     * The SerialName string, not the Kotlin class name, appears in the encoded form. Changing it
     * breaks decoding of data written with the old value; renaming the class does not.
     */
    @Serializable
    @SerialName("text")
    data class Text(
        override val messageId: String,
        override val conversation: ConversationRef,
        val text: String,
        val replyTo: String? = null,
        val forwardedFrom: String? = null,
    ) : Payload

    @Serializable
    @SerialName("edit")
    data class Edit(
        override val messageId: String,
        override val conversation: ConversationRef,
        val target: String,
        val newText: String,
    ) : Payload

    @Serializable
    @SerialName("delete")
    data class Delete(
        override val messageId: String,
        override val conversation: ConversationRef,
        val target: String,
    ) : Payload

    @Serializable
    @SerialName("receipt")
    data class Receipt(
        override val messageId: String,
        override val conversation: ConversationRef,
        val targets: List<String>,
        val state: ReceiptState,
    ) : Payload

    /**
     * Typing carries only the fields shared by all payloads.
     */
    @Serializable
    @SerialName("typing")
    data class Typing(
        override val messageId: String,
        override val conversation: ConversationRef,
    ) : Payload

    @Serializable
    @SerialName("media")
    data class Media(
        override val messageId: String,
        override val conversation: ConversationRef,
        val kind: MediaKind,
        val blobId: String,
        val fileKey: Bytes,
        val cipherSha256: String,
        val size: Long,
        val mime: String,
        val width: Int,
        val height: Int,
        val durationMs: Long? = null,
        val thumbnail: Bytes,
        val caption: String? = null,
        val replyTo: String? = null,
        val forwardedFrom: String? = null,
    ) : Payload

    /**
     * All avatar fields are optional, so a Profile may carry none of them.
     */
    @Serializable
    @SerialName("profile")
    data class Profile(
        override val messageId: String,
        override val conversation: ConversationRef,
        val avatarBlobId: String? = null,
        val avatarKey: Bytes? = null,
        val avatarSha256: String? = null,
    ) : Payload

    @Serializable
    @SerialName("group_meta")
    data class GroupMeta(
        override val messageId: String,
        override val conversation: ConversationRef,
        val name: String,
        val avatarBlobId: String? = null,
        val avatarKey: Bytes? = null,
        val avatarSha256: String? = null,
    ) : Payload

    @Serializable
    @SerialName("call")
    data class Call(
        override val messageId: String,
        override val conversation: ConversationRef,
        val callId: String,
        val signal: CallSignal,
    ) : Payload
}
