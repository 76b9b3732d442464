package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.protocol.Validator

/**
 * A reply and an edit can both be set at once; nothing here clears one when the other is set.
 */
data class ComposerState(
    val text: String = "",
    val reply: Message? = null,
    val editing: Message? = null,
) {
    // Sendable when the text is not blank and passes the protocol's message validation.
    val canSend: Boolean get() = text.isNotBlank() && Validator.messageText(text) == null

    val showCounter: Boolean get() = counterVisible(text)
}
