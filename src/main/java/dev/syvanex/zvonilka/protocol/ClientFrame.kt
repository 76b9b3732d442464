/*
 * Defines the frames a client can send: one envelope, an acknowledgement of envelope ids, or a
 * ping with no fields.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each variant is tagged in serialized form by its SerialName, so renaming one changes what is
 * sent.
 */
@Serializable
sealed interface ClientFrame {
    @Serializable
    @SerialName("send")
    data class Send(val envelope: Envelope) : ClientFrame

    @Serializable
    @SerialName("ack")
    data class Ack(val envelopeIds: List<String>) : ClientFrame

    @Serializable
    @SerialName("ping")
    data object Ping : ClientFrame
}
