/*
 * Serializable result holding a validity flag and an optional login, which is null when left out.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ResetCheckResponse(
    val valid: Boolean,
    val login: String? = null,
)
