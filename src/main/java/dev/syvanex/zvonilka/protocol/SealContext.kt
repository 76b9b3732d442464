package dev.syvanex.zvonilka.protocol

/**
 * Builds the context bytes a sealed envelope is bound to: a versioned tag, the envelope id,
 * the conversation kind and the conversation id (empty for the network conversation).
 */
object SealContext {
    fun of(envelopeId: String, conversation: ConversationRef): ByteArray {
        val (type, id) = when (conversation) {
            is ConversationRef.Dm -> "dm" to conversation.peerUserId
            is ConversationRef.Group -> "group" to conversation.groupId
            // The empty id still becomes "0:", so the context always has four lines.
            ConversationRef.Network -> "network" to ""
        }
        // Example: envelope "e1" in a DM with "u7" gives "zv-ctx-v1\n2:e1\ndm\n2:u7". The type is
        // left bare because it is one of three fixed words without newlines.
        return "zv-ctx-v1\n${field(envelopeId)}\n$type\n${field(id)}".encodeToByteArray()
    }

    // Length-prefixed, not bare-delimited: a value may itself contain "\n" (the delimiter
    // used for everything else), which would otherwise let two distinct inputs produce the
    // same bytes.
    private fun field(value: String): String = "${value.encodeToByteArray().size}:$value"
}
