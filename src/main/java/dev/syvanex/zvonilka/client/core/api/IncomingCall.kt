package dev.syvanex.zvonilka.client.core.api

/**
 * An incoming call invite.
 */
data class IncomingCall(
    val callId: String,
    val from: CallPeer,
    val video: Boolean,
    val participants: List<String>,
    val receivedAtMs: Long,
)
