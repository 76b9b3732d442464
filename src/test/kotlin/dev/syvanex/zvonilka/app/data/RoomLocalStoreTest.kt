/*
 * Exercises RoomLocalStore over a real ZvonDatabase and the keystore-backed AesGcmSecretCipher
 * under Robolectric, building a fresh store before each test and closing the database after it.
 * The tests check three things. A key such as secret.session is held sealed at rest while plain is
 * held as its raw bytes. Deleting every keystore entry is reported through secretsLost and wipes
 * the sealed rows. Restoring a snapshot undoes every write made after it was taken.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.StoredChat
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomLocalStoreTest {
    private lateinit var db: ZvonDatabase
    private lateinit var store: RoomLocalStore

    @Before
    fun setUp() {
        // StubKeyStore.install() runs before anything touches the keystore;
        // lostKeyIsDetectedByTheCanary looks up "AndroidKeyStore" by name, which needs a
        // registered provider.
        StubKeyStore.install()
        db = ZvonDatabase.open(RuntimeEnvironment.getApplication())
        store = RoomLocalStore(db, AesGcmSecretCipher.keystore())
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun secretsAreSealedAtRestAndReadBack() = runBlocking {
        store.putValue("secret.session", "token-123")
        store.putValue("plain", "token-123")
        // rawValue returns the stored bytes without unsealing, so the plaintext must be absent for
        // the sealed key, while the plain key's bytes decode straight back to "token-123".
        assertFalse(store.rawValue("secret.session")!!.decodeToString().contains("token-123"))
        assertEquals("token-123", store.getValue("secret.session"))
        assertEquals("token-123", store.rawValue("plain")!!.decodeToString())
    }

    @Test
    fun lostKeyIsDetectedByTheCanary() = runBlocking {
        store.putValue("secret.session", "token-123")
        // While the key still exists, the flag reads false even after a secret has been written.
        assertFalse(store.secretsLost.first())
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deleting every alias makes the sealing key unreadable; afterwards getValue yields null
        // instead of throwing, secretsLost turns true, and both the sealed row and the CANARY row
        // are gone from raw storage.
        keys.aliases().toList().forEach(keys::deleteEntry)

        assertNull(store.getValue("secret.session"))
        assertTrue(store.secretsLost.first())
        assertNull(store.rawValue("secret.session"))
        assertNull(store.rawValue(RoomLocalStore.CANARY))
    }

    @Test
    fun restoreBringsBackTheSnapshot() = runBlocking {
        val chat = StoredChat("c1", 2, null, 100, "черновик")
        store.putValue("secret.session", "token-123")
        store.putValue("name", "old")
        store.upsertChat(chat)
        // snapshot writes into any OutputStream; the bytes are kept in memory and later fed back
        // through restore.
        val snapshot = ByteArrayOutputStream().also { store.snapshot(it) }.toByteArray()

        store.putValue("name", "new")
        store.putValue("extra", "x")
        store.upsertChat(chat.copy(unreadCount = 9, draft = null))
        // restore replaces the current state as a whole: "name" returns to "old", "extra", written
        // after the snapshot, disappears, the sealed secret still unseals, and the chat equals its
        // original again despite the later upsert with unreadCount 9 and no draft.
        store.restore(ByteArrayInputStream(snapshot))

        assertEquals("old", store.getValue("name"))
        assertNull(store.getValue("extra"))
        assertEquals("token-123", store.getValue("secret.session"))
        assertEquals(chat, store.chat("c1"))
    }
}
