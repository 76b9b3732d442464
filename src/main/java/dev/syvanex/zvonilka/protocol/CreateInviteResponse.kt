/*
 * Serializable reply describing a created invite: its id, token, URL and expiry time as a Long.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteResponse(
    val inviteId: String,
    val token: String,
    val url: String,
    val expiresAtMs: Long,
)
