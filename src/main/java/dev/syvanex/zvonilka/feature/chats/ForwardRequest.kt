package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.ChatId

/** Messages to forward to the chats in [to], with an optional [comment]. */
data class ForwardRequest(val messageIds: List<String>, val to: List<ChatId>, val comment: String?)
