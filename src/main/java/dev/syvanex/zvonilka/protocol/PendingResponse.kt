package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PendingResponse(val envelopes: List<Envelope>, val hasMore: Boolean)
