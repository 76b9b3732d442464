/*
 * Pairs a query string with its lists of chat hits and contact hits.
 */
package dev.syvanex.zvonilka.feature.chats

data class ChatListSearch(
  val query: String,
  val chats: List<ChatHit>,
  val contacts: List<ContactHit>,
)
