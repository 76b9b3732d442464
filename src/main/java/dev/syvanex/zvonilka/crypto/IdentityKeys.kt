package dev.syvanex.zvonilka.crypto

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ключевая пара устройства.
 *
 * Два ключа на разных задачах, хотя оба 32-байтные:
 * - X25519 для согласования ключей шифрования,
 * - Ed25519 для подписи.
 */
class IdentityKeys private constructor(
    private val xPrivate: X25519PrivateKeyParameters,
    private val edPrivate: Ed25519PrivateKeyParameters,
) {
    /**
     * Public keys are computed once, when the object is constructed.
     */
    val `public`: PublicIdentity = PublicIdentity(
        xPrivate.generatePublicKey().encoded,
        edPrivate.generatePublicKey().encoded,
    )

    /** Сырой экспорт приватных ключей: версия, X25519 и Ed25519. */
    fun export(): ByteArray = byteArrayOf(VERSION) + xPrivate.encoded + edPrivate.encoded

    /** Сырой X25519-обмен с чужим ключом. */
    internal fun agree(peerX25519: ByteArray): ByteArray {
        val agreement = X25519Agreement().apply { init(xPrivate) }
        val shared = ByteArray(agreement.agreementSize)
        try {
            // An X25519 public key is read as 32 bytes starting at offset 0.
            agreement.calculateAgreement(X25519PublicKeyParameters(peerX25519, 0), shared, 0)
        } catch (e: IllegalStateException) {
            // Нулевой или иной вырожденный ключ даёт низкий порядок результата:
            // такого «соседа» не принимаем.
            throw CryptoException.BadFormat("ключ собеседника")
        }
        return shared
    }

    /** Ed25519-подпись сообщения. */
    internal fun sign(message: ByteArray): ByteArray =
        Ed25519Signer().apply {
            init(true, edPrivate)
            update(message, 0, message.size)
        }.generateSignature()

    companion object {
        // Both private keys are drawn from the shared Prim.random.
        fun generate(): IdentityKeys =
            IdentityKeys(
                X25519PrivateKeyParameters(Prim.random),
                Ed25519PrivateKeyParameters(Prim.random),
            )

        @Throws(CryptoException.BadFormat::class)
        fun import(bytes: ByteArray): IdentityKeys {
            // Версия, затем по 32 байта на каждый ключ.
            if (bytes.size != 65 || bytes[0] != VERSION) {
                throw CryptoException.BadFormat("ключи устройства")
            }
            // The layout is the version byte, then X25519 in bytes 1..32, then Ed25519 in bytes
            // 33..64, for 65 bytes in total. It must stay in the same order as export.
            return IdentityKeys(
                X25519PrivateKeyParameters(bytes, 1),
                Ed25519PrivateKeyParameters(bytes, 33),
            )
        }

        // This version belongs to the key export format and is independent of
        // BackupCipher.VERSION.
        private const val VERSION: Byte = 1
    }
}
