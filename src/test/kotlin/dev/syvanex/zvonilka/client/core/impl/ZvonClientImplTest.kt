/*
 * Runs two ZvonClientImpl instances, alice and bob, against a StubServer over HTTP, each with its
 * own in-memory Room database, file directory and OkHttp client. setUp registers alice with the
 * server's admin invite. Alice then creates an invite whose last path segment registers bob, and
 * refreshes her directory. Tests act through the public client API and then poll each user's
 * RoomLocalStore with until, since delivery, receipts and retries happen in the background. Some
 * tests fetch the internal Core by reflection to seal envelopes and hand them to bob's receiver
 * directly, so the server never carries them.
 */
package dev.syvanex.zvonilka.client.core.impl

import androidx.room.Room
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.MediaKind
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.protocolJson
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two clients built as AppContainer builds them, talking through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ZvonClientImplTest {
    private val server = StubServer()
    /**
     * Each User adds its own cleanup here; tearDown closes them all before stopping the server.
     */
    private val open = mutableListOf<AutoCloseable>()

    /**
     * Inner so it can use server and open; constructing one also registers its cleanup, starts
     * collecting its events and puts its client in the foreground.
     */
    private inner class User(name: String) {
        val offline = AtomicInteger(0) // > 0: requests fail and are counted
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ZvonDatabase::class.java).build()
        val store = RoomLocalStore(db, AesGcmSecretCipher.keystore())
        // While offline is positive the interceptor increments it and throws IOException before
        // the request is sent, so starting from 1 the counter ends at one more than the number of
        // refused requests.
        private val http = OkHttpClient.Builder().addInterceptor { chain ->
            if (offline.get() > 0) { offline.incrementAndGet(); throw IOException("offline") }
            chain.proceed(chain.request())
        }.build()
        // A 50 ms base delay capped at 400 ms keeps the backoff test's retries inside its 1.5 s
        // window.
        val client = ZvonClientImpl(
            ClientConfig(server.baseUrl, 1), store,
            AndroidFileStore(File(RuntimeEnvironment.getApplication().filesDir, name)), OkHttpTransport(http),
            options = ImplOptions(retryBaseMs = 50, retryMaxMs = 400),
        )
        // Reads the private field named core by reflection; if ZvonClientImpl renames that field,
        // every User fails while being built.
        val core = ZvonClientImpl::class.java.getDeclaredField("core").apply { isAccessible = true }.get(client) as Core
        val events: MutableList<ClientEvent> = Collections.synchronizedList(mutableListOf())
        lateinit var me: Me

        init {
            open += AutoCloseable { client.close(); db.close() }
            // Events arrive on Dispatchers.Default while tests read them on another thread, hence
            // the synchronized list.
            CoroutineScope(Dispatchers.Default).launch { client.events.collect { events += it } }
            client.setForeground(true)
        }
    }

    private lateinit var alice: User
    private lateinit var bob: User

    @Before
    fun setUp() = runBlocking {
        StubKeyStore.install()
        server.start()
        alice = User("alice")
        bob = User("bob")
        // Order matters: bob's invite comes from alice's account, so alice must be registered
        // first.
        alice.me = alice.client.auth.register(server.adminInviteToken, "alice", "password1", "Алиса").ok()
        // createInvite returns a URL and the token is whatever follows its last '/', e.g. a URL
        // ending in /abc yields abc.
        val invite = alice.client.directory.createInvite().ok().url.substringAfterLast('/')
        bob.me = bob.client.auth.register(invite, "bob", "password1", "Боб").ok()
        // Refreshed only after bob has registered, so alice's directory can include him.
        alice.client.directory.refresh().ok()
    }

    @After
    fun tearDown() {
        open.forEach { it.close() }
        server.close()
    }

    /**
     * Unwraps an Ok value or fails the test, printing the Outcome; because of the elvis operator,
     * an Ok holding null also fails.
     */
    private fun <T> Outcome<T>.ok(): T = (this as? Outcome.Ok)?.value ?: error("failed: $this")

    private suspend fun until(what: String, check: suspend () -> Boolean) {
        // Polls every 50 ms for up to 15 s; withTimeoutOrNull yields null only on timeout, and
        // fail then names the condition that never held.
        withTimeoutOrNull(15_000) { while (!check()) delay(50) } ?: fail("timed out: $what")
    }

    @Test
    fun textWithReceiptsEditAndDeleteForAll() = runBlocking {
        val dm = alice.client.chats.openDm(bob.me.userId)
        val id = alice.client.chats.sendText(dm, "привет").ok()
        // The id returned by sendText is the key under which both stores hold the message, and the
        // sender's copy moves to DELIVERED once bob's client has it.
        until("delivered") { alice.store.message(id)?.status == "DELIVERED" }
        assertEquals("привет", bob.store.message(id)?.text)
        assertTrue(bob.events.any { it is ClientEvent.NewMessage && it.preview == "привет" && it.authorNickname == "Алиса" })
        // Edit and delete-for-all by someone other than the author are refused with Forbidden.
        assertEquals(Outcome.Err(ZvonError.Forbidden), bob.client.chats.edit(id, "чужое"))
        assertEquals(Outcome.Err(ZvonError.Forbidden), bob.client.chats.deleteForAll(id))

        // Bob addresses the DM by alice's user id; his read receipt moves alice's copy to READ and
        // clears his own unread count.
        bob.client.chats.markRead(ChatId.dm(alice.me.userId))
        until("read") { alice.store.message(id)?.status == "READ" }
        assertEquals(0, bob.store.chat(ChatId.dm(alice.me.userId).value)?.unreadCount)

        alice.client.chats.edit(id, "привет!").ok()
        until("edited") { bob.store.message(id)?.edited == true }
        assertEquals("привет!", bob.store.message(id)?.text)

        alice.client.chats.deleteForAll(id).ok()
        // After delete-for-all, bob's row stays in place with kind DELETED and its text cleared.
        until("deleted") { bob.store.message(id)?.kind == Kinds.DELETED }
        assertNull(bob.store.message(id)?.text)
    }

    @Test
    fun groupCreatedMemberAddedMessageCarriedLeft() = runBlocking {
        // The group starts with no invited members, so bob is added separately and the send waits
        // until bob's store lists him as a member.
        val gid = alice.client.groups.create("Дача", emptyList()).ok()
        alice.client.groups.addMembers(gid, listOf(bob.me.userId)).ok()
        until("bob sees the group") { bob.store.group(gid)?.isMember == true }

        val id = alice.client.chats.sendText(ChatId.group(gid), "всем привет").ok()
        until("carried") { bob.store.message(id) != null }
        assertEquals(ChatId.group(gid).value, bob.store.message(id)?.chatId)

        bob.client.groups.leave(gid).ok()
        // the member list changes before the system line is written
        until("alice sees the leave") { alice.store.lastMessage(ChatId.group(gid).value)?.kind == Kinds.SYSTEM }
        assertEquals(listOf(alice.me.userId), alice.store.group(gid)?.members?.map { it.userId })
        val line = alice.store.lastMessage(ChatId.group(gid).value)!!
        // The system line's body decodes to an EventRecord naming member_left and bob's nickname.
        assertEquals(EventRecord("member_left", "Боб"), decodeBody(line.body).event)
        // Once he has left, bob's send to the group returns an Err.
        assertTrue(bob.client.chats.sendText(ChatId.group(gid), "ещё").let { it is Outcome.Err })
    }

    @Test
    fun photoIsUploadedAndDownloadedByteForByte() = runBlocking {
        // A deterministic 300,000-byte pattern lets the download be compared byte for byte.
        val bytes = ByteArray(300_000) { (it * 7 + it / 1000).toByte() }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        val dm = alice.client.chats.openDm(bob.me.userId)
        val media = PreparedMedia(file, MediaKind.PHOTO, "image/jpeg", 40, 30, null, byteArrayOf(1, 2, 3), false)
        val id = alice.client.chats.sendMedia(dm, media).ok()
        until("arrives") { bob.store.message(id) != null }

        // localFile is read only after download has returned Ok.
        bob.client.media.download(id).ok()
        assertArrayEquals(bytes, bob.client.media.localFile(id)!!.readBytes())
    }

    @Test
    fun outboxKeepsOrderAndBacksOff() = runBlocking {
        val dm = alice.client.chats.openDm(bob.me.userId)
        // Going offline before the sends keeps all three in the outbox and makes every flush
        // attempt fail.
        alice.offline.set(1)
        val ids = listOf("раз", "два", "три").map { alice.client.chats.sendText(dm, it).ok() }
        delay(1_500)
        // The counter started at 1 and gained one per refused request, so a value of 6 means 5
        // tries.
        val tries = alice.offline.get() - 1
        // Backing off 50, 100, 200, 400… ms gives a handful of tries, not one every 50 ms.
        assertTrue("tries: $tries", tries in 2..20)
        assertEquals(3, alice.store.outbox().size)
        // Failed tries are also recorded as attempts on the outbox rows.
        assertTrue(alice.store.outbox().maxOf { it.attempts } > 0)
        assertNull(bob.store.message(ids[0]))

        alice.offline.set(0)
        // After going back online the client is told the network is available, and the wait below
        // covers all three deliveries.
        alice.client.setNetworkAvailable(true)
        until("all three arrive") { ids.all { bob.store.message(it) != null } }
        val sentAt = ids.map { bob.store.message(it)!!.serverTs!! }
        // Server timestamps already sorted in send order show that the outbox delivered the
        // messages in order.
        assertEquals(sentAt.sorted(), sentAt)
    }

    @Test
    fun loginErrorsMapFromServerCodes() = runBlocking {
        // A third client with no account, used only to try logins.
        val device = User("device")
        // Four wrong passwords map to InvalidCredentials and the fifth to LoginLocked.
        repeat(4) { assertEquals(Outcome.Err(ZvonError.InvalidCredentials), device.client.auth.login("alice", "wrongpass1")) }
        assertTrue((device.client.auth.login("alice", "wrongpass1") as Outcome.Err).error is ZvonError.LoginLocked)

        // Alice, registered with the admin invite, blocks bob; the wait for his session to be
        // Revoked comes before his login is tried.
        alice.client.admin.block(bob.me.userId).ok()
        until("bob's session revoked") { bob.client.session.value is SessionState.Revoked }
        assertEquals(Outcome.Err(ZvonError.AccountBlocked), device.client.auth.login("bob", "password1"))
    }

    @Test
    fun receiverDropsDuplicateAndUnknownDevice() = runBlocking {
        val to = ConversationRef.Dm(bob.me.userId)
        // recipients returns the device list a DM to bob is sealed for; it is asserted non-null.
        val recipients = alice.core.recipients(to, null)!!
        fun sealed(text: String) =
            alice.core.seal(Payload.Text(uuid7(alice.core.stamp()), to, text), Delivery.MESSAGE, recipients)

        val env = sealed("один раз")
        assertTrue(bob.core.receiver.handle(env))
        bob.client.chats.deleteForMe(listOf(env.envelopeId)).ok()
        // Handling the same envelope again after bob deleted it for himself still returns true but
        // stores nothing, so a redelivery does not bring the message back.
        assertTrue(bob.core.receiver.handle(env))
        assertNull(bob.store.message(env.envelopeId))

        val rogue = sealed("чужое устройство").copy(senderDeviceId = "rogue-device")
        // An envelope claiming a sender device id bob does not know is still accepted by handle,
        // yet no message is stored.
        assertTrue(bob.core.receiver.handle(rogue))
        assertNull(bob.store.message(rogue.envelopeId))
    }

    @Test
    fun pushWakeWithAnInlineEnvelopeDeliversTheMessage() = runBlocking {
        val to = ConversationRef.Dm(bob.me.userId)
        val env = alice.core.seal(Payload.Text(uuid7(alice.core.stamp()), to, "из пуша"), Delivery.MESSAGE, alice.core.recipients(to, null)!!)
        // the envelope never reaches the server: only the wake's inline copy can deliver it
        bob.client.push.onWake(protocolJson.encodeToString(Envelope.serializer(), env).encodeToByteArray())
        // The assertion runs right after onWake returns, without polling, so the inline envelope
        // must already be stored by then.
        assertEquals("из пуша", bob.store.message(env.envelopeId)?.text)
    }
}
