package dev.syvanex.zvonilka.client.core.api

/**
 * An ICE server entry with optional credentials.
 */
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
