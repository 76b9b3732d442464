/*
 * Carries Bytes through kotlinx.serialization as a base64 string, written with toBase64 and read
 * back with fromBase64.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Сериализатор для Bytes в строку base64. */
object BytesSerializer : KSerializer<Bytes> {
    /**
     * The STRING primitive kind makes formats treat the value as a single string rather than a
     * structure.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("dev.syvanex.zvonilka.protocol.Bytes", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Bytes) {
        encoder.encodeString(value.toBase64())
    }

    override fun deserialize(decoder: Decoder): Bytes {
        val text = decoder.decodeString()
        return try {
            Bytes.fromBase64(text)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from fromBase64 is rethrown as a SerializationException
            // with it as the cause, so callers get the serialization error type.
            throw SerializationException("Ожидалась строка base64", e)
        }
    }
}
