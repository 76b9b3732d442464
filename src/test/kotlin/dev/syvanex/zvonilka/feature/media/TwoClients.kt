package dev.syvanex.zvonilka.feature.media

import android.graphics.Bitmap
import androidx.paging.PagingSource
import androidx.room.Room
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.HttpRequest
import dev.syvanex.zvonilka.client.core.api.HttpStream
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.Transport
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import java.io.FilterInputStream
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Alice and Bob, registered on a [StubServer] with the real client, and their DM. */
internal class TwoClients(slowDownloads: Boolean = false) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val server = StubServer().start()
    private val bobStore = store()
    val alice = client(store(), "a", OkHttpTransport())
    val bob = client(bobStore, "b", OkHttpTransport().let { if (slowDownloads) Slow(it) else it })
    private val aliceId = runBlocking { alice.auth.register(server.adminInviteToken, "alice", "password1", "Алиса").ok().userId }
    private val bobId = runBlocking {
        val token = alice.directory.createInvite().ok().url.substringAfterLast('/')
        bob.auth.register(token, "bob", "password1", "Боб").ok().userId
    }
    val toBob: ChatId = runBlocking { alice.chats.openDm(bobId) }
    val fromAlice: ChatId = ChatId.dm(aliceId)

    init {
        listOf(alice, bob).forEach { it.setNetworkAvailable(true); it.setForeground(true) }
    }

    /** Bob's messages from Alice, oldest first, once [count] have arrived. */
    fun bobReceived(count: Int): List<StoredMessage> {
        val until = System.currentTimeMillis() + 60_000
        while (true) {
            val page = runBlocking {
                bobStore.messagesPagingSource(fromAlice.value).load(PagingSource.LoadParams.Refresh(null, 50, false))
            } as PagingSource.LoadResult.Page
            if (page.data.size >= count) return page.data.sortedBy { it.localTs }
            check(System.currentTimeMillis() < until) { "only ${page.data.size} of $count arrived" }
            Thread.sleep(100)
        }
    }

    fun jpeg(name: String, w: Int, h: Int): File = File(app.filesDir, name).apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    override fun close() {
        alice.close()
        bob.close()
        server.close()
    }

    private fun store(): RoomLocalStore {
        StubKeyStore.install()
        return RoomLocalStore(
            Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ZvonDatabase::class.java).build(),
            AesGcmSecretCipher.keystore(),
        )
    }

    private fun client(store: RoomLocalStore, dir: String, transport: Transport) = ZvonClientImpl(
        ClientConfig(server.baseUrl, 1), store, AndroidFileStore(File(app.filesDir, dir)), transport,
    ).also { runBlocking { it.awaitReady() } }

    private fun <T> Outcome<T>.ok(): T = (this as? Outcome.Ok ?: error("$this")).value

    /** Stream bodies read slowly, so a download can be caught halfway. */
    private class Slow(private val t: Transport) : Transport by t {
        override suspend fun openStream(request: HttpRequest): HttpStream = t.openStream(request).let { s ->
            HttpStream(s.status, s.headers, object : FilterInputStream(s.body) {
                override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, minOf(len, 16 * 1024)).also { Thread.sleep(40) }
            })
        }
    }
}
