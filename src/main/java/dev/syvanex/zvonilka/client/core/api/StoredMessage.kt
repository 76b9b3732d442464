/*
 * Immutable stored chat message; serverTs may be null, while localTs, status, kind and body are
 * always set.
 */
package dev.syvanex.zvonilka.client.core.api

data class StoredMessage(
    val id: String,
    val chatId: String,
    val authorUserId: String?,
    val outgoing: Boolean,
    val serverTs: Long?,
    val localTs: Long,
    val status: String,
    val kind: String,
    val text: String?,
    val body: String,
    val replyTo: String?,
    val forwardedFrom: String?,
    val edited: Boolean,
)
