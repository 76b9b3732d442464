/*
 * Serializable error payload that pairs an ErrorCode and message with optional detail fields, each
 * null when it does not apply.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: ErrorCode,
    val message: String,
    val field: FormField? = null,
    val retryAtMs: Long? = null,
    val inviteReason: InviteInvalidReason? = null,
    val revokeReason: RevokeReason? = null,
)
