/*
 * Keeps one AES key under an alias in the Android key store and can return, create or delete it.
 * Each call opens the store afresh.
 */
package dev.syvanex.zvonilka.app.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** An AES-256 key for GCM under [alias] in the Android key store. */
class KeystoreSecretKeySource(
    private val alias: String,
) : SecretKeySource {
    private fun store(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * Null when the alias has no entry.
     */
    override fun get(): SecretKey? = store().getKey(alias, null) as SecretKey?

    override fun create(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        // A 256-bit key limited to GCM without padding, for both encryption and decryption, to
        // match the AES/GCM/NoPadding cipher.
        generator.init(
            KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    override fun delete() = store().deleteEntry(alias)

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
    }
}
