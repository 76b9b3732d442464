/*
 * Serializable reply on whether an invite is valid; nickname, expiry and reason default to null
 * when left out.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InviteCheckResponse(
    val valid: Boolean,
    val inviterNickname: String? = null,
    val expiresAtMs: Long? = null,
    val reason: InviteInvalidReason? = null,
)
