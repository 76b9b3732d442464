package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Encrypted message sent to a conversation. `keys` holds one [DeviceKey] entry per
 * recipient device.
 */
@Serializable
public data class Envelope(
    val envelopeId: String,
    val conversation: ConversationRef,
    val senderUserId: String,
    val senderDeviceId: String,
    val payload: Bytes,
    val keys: List<DeviceKey>,
    val signature: Bytes,
    val delivery: Delivery,
    val serverTs: Long? = null,
)
