/*
 * Seals and opens secrets with AES-GCM, using a key from a key source. A missing key is created
 * only on encryption, and only when the caller allows it.
 */
package dev.syvanex.zvonilka.app.data

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM with a key from [keys]: the sealed form is the 12-byte IV followed by the ciphertext
 * and its 16-byte tag.
 */
class AesGcmSecretCipher(
    private val keys: SecretKeySource,
) : SecretCipher {
    override fun encrypt(
        plain: ByteArray,
        mayCreateKey: Boolean,
    ): ByteArray {
        // With no stored key, encryption either creates one or throws SecretKeyLostException, as
        // mayCreateKey chooses.
        val key = keys.get() ?: if (mayCreateKey) keys.create() else throw SecretKeyLostException("ключа нет")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Init without parameters lets the provider pick a fresh IV, which is read back here and
        // put in front of the output.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun decrypt(data: ByteArray): ByteArray {
        val key = keys.get() ?: throw SecretKeyLostException("ключа нет")
        // The minimum is 12 IV bytes plus the 16-byte tag, so 28 bytes; shorter input is rejected
        // before the cipher runs.
        if (data.size < IV_BYTES + TAG_BITS / 8) throw SecretUnreadableException("слишком короткие данные")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        // A wrong key or altered bytes fail the tag check and become SecretUnreadableException;
        // other cipher errors pass through.
        return try {
            cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
        } catch (e: AEADBadTagException) {
            throw SecretUnreadableException("тег не сходится", e)
        }
    }

    override fun forgetKey() = keys.delete()

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val ALIAS = "zvonilka.secrets"

        /** The cipher over the device key store's AES key. */
        fun keystore(): SecretCipher = AesGcmSecretCipher(KeystoreSecretKeySource(ALIAS))
    }
}
