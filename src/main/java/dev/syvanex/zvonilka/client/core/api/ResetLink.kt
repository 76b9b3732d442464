package dev.syvanex.zvonilka.client.core.api

/** An actionable reset URL. */
data class ResetLink(
    val url: String,
    /** Absolute expiry (epoch ms). */
    val expiresAtMs: Long,
)
