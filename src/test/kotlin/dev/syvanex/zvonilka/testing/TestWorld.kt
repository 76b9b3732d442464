package dev.syvanex.zvonilka.testing

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.stubs.keystore.StubKeyStore
import dev.syvanex.zvonilka.stubs.server.StubRelease
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Clients built as AppContainer builds them (Room store, key-store cipher, file store, OkHttp),
 * each with its own database and folder, against an in-process [StubServer]. Use under Robolectric.
 */
internal class TestWorld(release: StubRelease? = null, ringTimeoutMs: Long = 3_000) : Closeable {
    val server: StubServer = StubServer(release = release, ringTimeoutMs = ringTimeoutMs).start()
    private val context: Context by lazy { ApplicationProvider.getApplicationContext() }
    private val clients = mutableListOf<ZvonClientImpl>()
    private var adminClient: ZvonClientImpl? = null

    init {
        StubKeyStore.install()
    }

    /** A new device in the foreground (as the app's process lifecycle sets it): a client with an empty store. */
    fun device(name: String): ZvonClientImpl {
        val db = Room.databaseBuilder(context, ZvonDatabase::class.java, "$name.db").build()
        val store = RoomLocalStore(db, AesGcmSecretCipher.keystore())
        val files = AndroidFileStore(File(context.filesDir, "zv-$name"))
        return ZvonClientImpl(ClientConfig(server.baseUrl, 1), store, files, OkHttpTransport())
            .also { clients += it; it.setForeground(true); runBlocking { it.awaitReady() } }
    }

    /** The first user, who registered with the server's admin invite. */
    val admin: ZvonClientImpl get() = adminClient ?: user("admin")

    /** A fresh invite token from the admin. */
    fun invite(): String = runBlocking {
        (admin.directory.createInvite() as Outcome.Ok).value.url.substringAfterLast('/')
    }

    /** A registered, logged-in user on a new device; the first one registers with the admin invite. */
    fun user(login: String, nickname: String = login.replaceFirstChar { it.uppercase() }): ZvonClientImpl = runBlocking {
        val token = if (adminClient == null) server.adminInviteToken else invite()
        val client = device(login)
        val registered = client.auth.register(token, login, PASSWORD, nickname)
        check(registered is Outcome.Ok) { "register $login: $registered" }
        withTimeout(10_000) { client.session.first { it is SessionState.LoggedIn } }
        if (adminClient == null) adminClient = client
        client
    }

    override fun close() {
        clients.forEach { runCatching { it.close() } }
        server.close()
    }

    companion object {
        const val PASSWORD = "password123"
    }
}
