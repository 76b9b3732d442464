/*
 * Contract for encrypting and decrypting secret bytes and discarding their key.
 */
package dev.syvanex.zvonilka.app.data

interface SecretCipher {
    fun encrypt(
        plain: ByteArray,
        mayCreateKey: Boolean,
    ): ByteArray

    fun decrypt(data: ByteArray): ByteArray

    fun forgetKey()
}
