package dev.syvanex.zvonilka.client.core.api

/** A call-history entry. */
data class StoredCall(
    val id: String,
    val callId: String,
    val peerUserIds: List<String>,
    val outgoing: Boolean,
    val video: Boolean,
    val outcome: String,
    val startedAtMs: Long,
    val durationSec: Long,
)
