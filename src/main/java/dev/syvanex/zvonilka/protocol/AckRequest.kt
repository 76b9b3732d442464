package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(val envelopeIds: List<String>)
