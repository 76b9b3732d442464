/*
 * Serializable enum naming why an invite is rejected: not found, expired, used or revoked.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable enum class InviteInvalidReason { NOT_FOUND, EXPIRED, USED, REVOKED }
