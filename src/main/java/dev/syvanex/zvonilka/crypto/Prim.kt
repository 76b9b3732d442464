/*
 * Wraps BouncyCastle hashing, HKDF and ChaCha20-Poly1305 behind short calls, with one shared
 * SecureRandom. open mirrors seal and needs the same key, 12-byte nonce and AAD. It returns null
 * on any mismatch instead of throwing. Both take a length, so only a prefix of the array is
 * processed.
 */
package dev.syvanex.zvonilka.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Примитивы, поверх которых собрана схема: SHA-256, HKDF и ChaCha20-Poly1305.
 *
 * Только BouncyCastle.
 */
object Prim {
    /**
     * The tag is 16 bytes, so sealed output is the plaintext length plus 16; AEADParameters takes
     * it in bits (128).
     */
    const val TAG = 16
    val EMPTY = ByteArray(0)
    val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Parts are hashed as one joined stream with no length separators, so sha256(a, b) equals
     * sha256(a + b).
     */
    fun sha256(vararg parts: ByteArray): ByteArray {
        val sha = SHA256Digest()
        for (part in parts) sha.update(part, 0, part.size)
        return ByteArray(32).also { sha.doFinal(it, 0) }
    }

    fun hkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray, length: Int = 32): ByteArray =
        HKDFBytesGenerator(SHA256Digest()).run {
            init(HKDFParameters(ikm, salt, info))
            ByteArray(length).also { generateBytes(it, 0, it.size) }
        }

    /** Шифрует [plain], тег кладётся в конец результата, 12-байтный [nonce] обязателен. */
    fun seal(
        key: ByteArray,
        nonce: ByteArray,
        plain: ByteArray,
        aad: ByteArray = EMPTY,
        length: Int = plain.size,
    ): ByteArray {
        // Шифруем только байты [0, length) массива, без копии.
        val cipher = ChaCha20Poly1305()
        cipher.init(true, AEADParameters(KeyParameter(key), TAG * 8, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(length))
        var n = cipher.processBytes(plain, 0, length, out, 0)
        n += cipher.doFinal(out, n)
        return if (n == out.size) out else out.copyOf(n)
    }

    /** `null`, если ключ, nonce, AAD или сами данные не сошлись. */
    fun open(
        key: ByteArray,
        nonce: ByteArray,
        sealed: ByteArray,
        aad: ByteArray = EMPTY,
        length: Int = sealed.size,
    ): ByteArray? {
        // A length shorter than the tag cannot be a valid ciphertext, so it fails at once.
        if (length < TAG) return null
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(key), TAG * 8, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(length))
        // A tag failure is raised from doFinal and becomes null, so callers check the result
        // instead of catching.
        return try {
            var n = cipher.processBytes(sealed, 0, length, out, 0)
            n += cipher.doFinal(out, n)
            if (n == out.size) out else out.copyOf(n)
        } catch (e: InvalidCipherTextException) {
            null
        }
    }

    /** Big-endian запись 32-битного числа. */
    fun u32(v: Int): ByteArray =
        byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /**
     * Only a length mismatch returns early; otherwise every byte is ORed into diff, so run time
     * does not depend on where the arrays differ.
     */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
