package dev.syvanex.zvonilka.client.core.api

/** Domain call log entry. */
data class CallLogEntry(
    val id: String,
    val callId: String,
    val peers: List<CallPeer>,
    val direction: CallDirection,
    val video: Boolean,
    val outcome: CallOutcome,
    val startedAtMs: Long,
    val durationSec: Long,
)
