/*
 * Abstracts getting, creating and deleting a secret key; get may yield null, while create always
 * returns a key or throws.
 */
package dev.syvanex.zvonilka.app.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

interface SecretKeySource {
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun get(): SecretKey?

    @Throws(
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    fun create(): SecretKey
    fun delete()
}
