package dev.syvanex.zvonilka.app.notify

import dev.syvanex.zvonilka.client.core.api.ClientEvent

/**
 * Builds the per-message notification content. When `showText` is off, the
 * preview is replaced by the given hidden text. The policy is fully decided from the
 * client-resolved [ClientEvent.NewMessage].
 */
object NotificationPolicy {

    /**
     * Only the preview is hidden. Title and sender show regardless, and sound follows the chat's
     * mute flag independent of showText.
     */
    fun message(event: ClientEvent.NewMessage, showText: Boolean, hiddenText: String): MessageAlert = MessageAlert(
        title = event.chatTitle,
        sender = event.authorNickname,
        text = if (showText) event.preview else hiddenText,
        sound = !event.muted,
    )
}
