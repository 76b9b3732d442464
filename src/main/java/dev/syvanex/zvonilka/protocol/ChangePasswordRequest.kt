/*
 * Holds the old and new password together as one serializable request body.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String,
)
