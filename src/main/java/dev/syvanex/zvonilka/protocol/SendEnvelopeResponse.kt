/*
 * Serializable pair of an envelope id string and a Long server timestamp.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SendEnvelopeResponse(val envelopeId: String, val serverTs: Long)
