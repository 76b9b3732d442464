package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Message

// Cancels the media transfer of the message.
internal suspend fun cancelMedia(
    deps: ChatsDeps,
    message: Message,
) = deps.client.media.cancel(message.id)
