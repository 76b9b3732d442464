/*
 * Holds a device's public key pair, 32 bytes of X25519 for key agreement and 32 bytes of Ed25519
 * for signatures. The constructor checks both sizes, and fromBytes and toBytes convert to and from
 * the combined 64-byte form with X25519 first. The stored arrays are copied in and out, so callers
 * never share them.
 */
package dev.syvanex.zvonilka.crypto

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Публичный ключ устройства: 32 байта X25519 + 32 байта Ed25519. */
class PublicIdentity(x25519: ByteArray, ed25519: ByteArray) {

    /**
     * Copying here and in the getters keeps a caller's later writes to its own arrays from
     * changing a key that already passed the size check.
     */
    private val x = x25519.copyOf()
    private val ed = ed25519.copyOf()

    init {
        if (x.size != KEY_SIZE || ed.size != KEY_SIZE) {
            throw CryptoException.BadFormat("публичный ключ")
        }
    }

    val x25519: ByteArray get() = x.copyOf()
    val ed25519: ByteArray get() = ed.copyOf()

    /** 64 сырых байта: X25519, затем Ed25519. */
    fun toBytes(): ByteArray = x + ed

    /** Проверка Ed25519-подписи. RuntimeException (в т.ч. битый ключ) — отказ. */
    internal fun verify(message: ByteArray, signature: ByteArray): Boolean = try {
        val v = Ed25519Signer()
        // The Ed25519 half is parsed again on each call, and a malformed point can throw here; the
        // catch turns that into false.
        v.init(false, Ed25519PublicKeyParameters(ed, 0))
        v.update(message, 0, message.size)
        v.verifySignature(signature)
    } catch (_: RuntimeException) {
        false
    }

    override fun equals(other: Any?) = other is PublicIdentity &&
        x.contentEquals(other.x) && ed.contentEquals(other.ed)

    /**
     * Compares contents like equals, so two instances built from the same bytes hash alike.
     */
    override fun hashCode() = 31 * x.contentHashCode() + ed.contentHashCode()

    override fun toString() =
        "PublicIdentity(${x.take(4).joinToString("") { "%02x".format(it) }}…)"

    companion object {
        const val KEY_SIZE = 32

        fun fromBytes(bytes: ByteArray): PublicIdentity {
            // The input must be exactly 64 bytes: bytes 0–31 become X25519 and bytes 32–63 become
            // Ed25519.
            if (bytes.size != KEY_SIZE * 2) throw CryptoException.BadFormat("публичный ключ")
            return PublicIdentity(bytes.copyOfRange(0, KEY_SIZE), bytes.copyOfRange(KEY_SIZE, KEY_SIZE * 2))
        }
    }
}
