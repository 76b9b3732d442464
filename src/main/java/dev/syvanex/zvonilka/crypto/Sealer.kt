/*
 * Encrypts the payload once under a random message key, then wraps that key for each recipient.
 * Each wrap key comes from HKDF over the X25519 shared secret, the message salt and both public
 * keys. open checks the sender's signature first, then unwraps its own key and decrypts the body.
 */
package dev.syvanex.zvonilka.crypto

/**
 * Запечатывание и вскрытие сообщений.
 *
 * Формат ciphertext: [version(1)][salt(16)][nonce(12)][AEAD(payload)].
 * Оборачивание ключей — AEAD с нулевым nonce: ключ обёртки выводится
 * заново со случайным salt каждого сообщения. [context] входит в AD тела
 * и в подписанные байты.
 */
object Sealer {

    private const val VERSION: Byte = 0x01
    private const val SALT = 16
    private const val NONCE = 12
    /**
     * 29 bytes in all: 1 version byte, 16 salt bytes and a 12-byte nonce.
     */
    private const val HEADER = 1 + SALT + NONCE

    private val ZERO_NONCE = ByteArray(NONCE)
    private val PAYLOAD_INFO = "zv-payload-v1".encodeToByteArray()
    private val WRAP_INFO = "zv-wrap-v1".encodeToByteArray()
    private val SIG_INFO = "zv-sig-v1".encodeToByteArray()

    fun seal(
        payload: ByteArray,
        sender: IdentityKeys,
        recipients: List<RecipientKey>,
        context: ByteArray,
    ): SealedPayload {
        val messageKey = Prim.randomBytes(32)
        val salt = Prim.randomBytes(SALT)
        val nonce = Prim.randomBytes(NONCE)

        val ciphertext = byteArrayOf(VERSION) + salt + nonce +
            Prim.seal(messageKey, nonce, payload, PAYLOAD_INFO + context)
        // This one hash is both the AD of every wrapped key and the signed digest, so each wrap is
        // tied to this exact ciphertext.
        val digest = Prim.sha256(ciphertext)

        val keys = recipients.map { recipient ->
            val wrapKey = wrapKey(sender.agree(recipient.identity.x25519), salt, sender.public, recipient.identity)
            WrappedKey(recipient.deviceId, Prim.seal(wrapKey, ZERO_NONCE, messageKey, digest))
        }
        return SealedPayload(ciphertext, sender.sign(signedBytes(context, digest)), keys)
    }

    /**
     * Проверяет подпись, вскрывает свою обёртку и тело.
     */
    fun open(
        sealed: SealedPayload,
        wrapped: ByteArray,
        sender: PublicIdentity,
        me: IdentityKeys,
        context: ByteArray,
    ): ByteArray {
        val c = sealed.ciphertext
        // заголовок плюс 16 байт тега
        if (c.size < HEADER + Prim.TAG || c[0] != VERSION) {
            throw CryptoException.BadFormat("шифртекст сообщения")
        }
        val digest = Prim.sha256(c)
        // A failed signature stops open before any key agreement or decryption.
        if (!(sender.verify(signedBytes(context, digest), sealed.signature))) {
            throw CryptoException.BadSignature()
        }

        val salt = c.copyOfRange(1, 1 + SALT)
        val nonce = c.copyOfRange(1 + SALT, HEADER)
        val wrapKey = wrapKey(me.agree(sender.x25519), salt, sender, me.public)
        // A wrap made for another device, or an altered one, fails here as NotForMe.
        val messageKey = Prim.open(wrapKey, ZERO_NONCE, wrapped, digest)
            ?: throw CryptoException.NotForMe()

        return Prim.open(messageKey, nonce, c.copyOfRange(HEADER, c.size), PAYLOAD_INFO + context)
            ?: throw CryptoException.Tampered("сообщение")
    }

    private fun wrapKey(shared: ByteArray, salt: ByteArray, sender: PublicIdentity, recipient: PublicIdentity): ByteArray =
        Prim.hkdf(shared, salt, WRAP_INFO + sender.toBytes() + recipient.toBytes())

    /**
     * The context length prefix keeps bytes from moving between context and digest while still
     * giving the same signed input.
     */
    private fun signedBytes(context: ByteArray, digest: ByteArray): ByteArray =
        SIG_INFO + Prim.u32(context.size) + context + digest
}
