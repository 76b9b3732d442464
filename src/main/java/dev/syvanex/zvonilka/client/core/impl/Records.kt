package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.protocol.Bytes
import dev.syvanex.zvonilka.protocol.MediaKind
import dev.syvanex.zvonilka.protocol.protocolJson
import kotlinx.serialization.Serializable

/** Thrown by [ChatsImpl.buildPayload] while a message cannot be sent yet (its upload runs). */
internal class NotReady : Exception()

/** The attachment of a media message as stored in [BodyRecord]; blobId stays empty until uploaded. */
@Serializable
internal data class MediaRecord(
    val kind: MediaKind,
    val blobId: String,
    val key: Bytes,
    val sha256: String,
    val size: Long,
    val mime: String,
    val width: Int,
    val height: Int,
    val durationMs: Long?,
    val thumbnail: Bytes,
)

/** The body column of a stored message: its [Kinds] value and what that kind carries. */
@Serializable
internal data class BodyRecord(
    val kind: String,
    val text: String? = null,
    val media: MediaRecord? = null,
    val event: EventRecord? = null,
)

/**
 * Uses the protocol's shared Json settings, so stored bodies follow the wire format.
 */
internal fun encode(body: BodyRecord): String = protocolJson.encodeToString(BodyRecord.serializer(), body)

/**
 * Throws when the text does not decode to a BodyRecord.
 */
internal fun decodeBody(json: String): BodyRecord = protocolJson.decodeFromString(BodyRecord.serializer(), json)
