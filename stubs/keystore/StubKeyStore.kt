// STAND-IN: Robolectric has no "AndroidKeyStore" provider. This plain in-memory provider of that
// name gives a KeyStore and an AES KeyGenerator (driven by KeyGenParameterSpec), enough for the
// app's AesGcmSecretCipher. Keys are ordinary AES keys held in memory. Test-only; never in the app.
package dev.syvanex.zvonilka.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@Suppress("DEPRECATION")
object StubKeyStore : Provider("AndroidKeyStore", 1.0, "in-memory stand-in for the Android key store") {
    private val stored = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(ServiceOf(this, "KeyStore", "AndroidKeyStore") { Store() })
        putService(ServiceOf(this, "KeyGenerator", "AES") { Generator() })
    }

    /** Registers the provider with an empty store, as on a fresh device; call before the app starts. */
    fun install() {
        stored.clear()
        if (Security.getProvider(name) !== this) {
            Security.removeProvider(name)
            Security.addProvider(this)
        }
    }

    private class ServiceOf(
        provider: Provider,
        type: String,
        algorithm: String,
        private val make: () -> Any,
    ) : Service(provider, type, algorithm, "stub", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        /**
         * Gives back the plain in-memory key, whose encoded bytes can be read, unlike keys in the
         * Android key store, which cannot be exported and give null from getEncoded.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            stored[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            // When the spec sets no size, this stub makes a 256-bit key, unlike the Android key
            // store, whose AES generator defaults to 128 bits; the purposes, block modes and
            // paddings in the spec are not enforced here.
            val size = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            stored[spec.keystoreAlias] = key
            return key
        }
    }
}
