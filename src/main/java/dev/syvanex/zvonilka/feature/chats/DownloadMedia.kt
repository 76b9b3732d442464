package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.Message

// Starts downloading the media attached to the message.
internal suspend fun downloadMedia(
    deps: ChatsDeps,
    message: Message,
) = deps.client.media.download(message.id)
