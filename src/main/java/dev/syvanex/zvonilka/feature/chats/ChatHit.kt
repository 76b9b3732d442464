package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.ChatSummary

/**
 * One search match, pairing a chat with highlight ranges over its title and preview text.
 */
data class ChatHit(
  val chat: ChatSummary,
  /** Highlight ranges over the [chat] title. */
  val titleHighlights: List<IntRange>,
  val previewHighlights: List<IntRange>,
)
