package dev.syvanex.zvonilka.protocol

import java.util.Base64
import kotlinx.serialization.Serializable

/** Immutable bytes; base64 text on the wire. */
@Serializable(with = BytesSerializer::class)
class Bytes(private val data: ByteArray) {
    val size: Int get() = data.size

    fun toByteArray(): ByteArray = data.copyOf()

    fun toBase64(): String = Base64.getEncoder().encodeToString(data)

    override fun equals(other: Any?): Boolean = other is Bytes && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = "Bytes(${data.size})"

    companion object {
        fun fromBase64(text: String): Bytes = Bytes(Base64.getDecoder().decode(text))
    }
}

fun ByteArray.toBytes(): Bytes = Bytes(copyOf())
