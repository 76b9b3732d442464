/*
 * Tests the crypto layer: Sealer for messages sealed to listed recipient devices, StreamCipher for
 * chunked file encryption and BackupCipher for password-protected backups. Each test first
 * completes a round trip. It then changes one input (the recipient, a ciphertext byte, the
 * context, the length or the password) and expects a specific CryptoException. Identity key pairs
 * are generated fresh for every test instance.
 */
package dev.syvanex.zvonilka.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoTest {
    private val alice = IdentityKeys.generate()
    private val bob = IdentityKeys.generate()
    private val eve = IdentityKeys.generate()
    /**
     * The same context bytes must be passed to seal and to open; a different context is rejected.
     */
    private val context = "conv:1/msg:2".encodeToByteArray()

    @Test
    fun sealedMessageOpensOnlyForItsRecipientAndUntampered() {
        val text = "привет".encodeToByteArray()
        val sealed = Sealer.seal(text, alice, listOf(RecipientKey("bob-dev", bob.public)), context)
        // keyFor returns the wrapped content key for a device id given at sealing; only bob-dev
        // was listed.
        val wrapped = sealed.keyFor("bob-dev")!!
        assertArrayEquals(text, Sealer.open(sealed, wrapped, alice.public, bob, context))

        // Eve's keys cannot unwrap the key meant for bob, which is reported as NotForMe.
        assertThrows(CryptoException.NotForMe::class.java) { Sealer.open(sealed, wrapped, alice.public, eve, context) }
        // Changing the last ciphertext byte is reported as BadSignature, so the signature covers
        // the ciphertext.
        val flipped = sealed.ciphertext.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(CryptoException.BadSignature::class.java) {
            Sealer.open(SealedPayload(flipped, sealed.signature, sealed.keys), wrapped, alice.public, bob, context)
        }
        assertThrows(CryptoException.BadSignature::class.java) {
            // Changing the context from msg:2 to msg:3 also gives BadSignature, so the context is
            // bound into what is signed.
            Sealer.open(sealed, wrapped, alice.public, bob, "conv:1/msg:3".encodeToByteArray())
        }
    }

    @Test
    fun fileRoundTripsThroughStreamCipherAndAFlippedByteIsCaught() {
        val key = StreamCipher.newKey()
        val plain = Random(7).nextBytes(150_000) // spans three chunks
        val cipher = ByteArrayOutputStream().also { StreamCipher.encrypt(ByteArrayInputStream(plain), it, key) }.toByteArray()
        // cipherSize predicts the exact encrypted length from the plaintext length alone.
        assertEquals(StreamCipher.cipherSize(plain.size.toLong()), cipher.size.toLong())
        val out = ByteArrayOutputStream()
        StreamCipher.decrypt(ByteArrayInputStream(cipher), out, key)
        assertArrayEquals(plain, out.toByteArray())

        // cut after a whole chunk: the final chunk is missing
        assertThrows(CryptoException.Truncated::class.java) {
            // A stream ending on a chunk boundary without its final chunk is rejected as Truncated
            // rather than returned as a shorter plaintext.
            StreamCipher.decrypt(ByteArrayInputStream(cipher.copyOf(StreamCipher.cipherOffset(1).toInt())), ByteArrayOutputStream(), key)
        }
        // One flipped bit in the middle of the stream is reported as Tampered.
        cipher[70_000] = (cipher[70_000].toInt() xor 1).toByte()
        assertThrows(CryptoException.Tampered::class.java) {
            StreamCipher.decrypt(ByteArrayInputStream(cipher), ByteArrayOutputStream(), key)
        }
    }

    @Test
    fun backupOpensWithItsPasswordAndRefusesAnother() {
        val plain = "keys and messages".encodeToByteArray()
        val file = ByteArrayOutputStream().also {
            BackupCipher.encrypt(ByteArrayInputStream(plain), it, "correct horse", "u1", 1000L)
        }.toByteArray()
        val out = ByteArrayOutputStream()
        // decrypt returns the header written by encrypt, whose userId is "u1" again.
        val header = BackupCipher.decrypt(ByteArrayInputStream(file), out, "correct horse")
        assertArrayEquals(plain, out.toByteArray())
        assertEquals("u1", header.userId)
        // A wrong password is reported specifically as WrongPassword.
        assertThrows(CryptoException.WrongPassword::class.java) {
            BackupCipher.decrypt(ByteArrayInputStream(file), ByteArrayOutputStream(), "wrong horse")
        }
    }
}
