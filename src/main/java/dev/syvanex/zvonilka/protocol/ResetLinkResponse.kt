/*
 * Serializable payload pairing a URL string with an expiresAtMs value held as a Long.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ResetLinkResponse(
    val url: String,
    val expiresAtMs: Long,
)
