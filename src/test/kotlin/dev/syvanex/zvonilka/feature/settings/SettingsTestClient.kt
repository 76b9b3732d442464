package dev.syvanex.zvonilka.feature.settings

import androidx.room.Room
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

internal const val TEST_PASSWORD = "password-123"

/** A client built as AppContainer builds it (in-memory Room), registered on [server] with [invite]. */
internal fun registeredClient(server: StubServer, login: String, invite: String = server.adminInviteToken): ZvonClientImpl {
    val app = RuntimeEnvironment.getApplication()
    val db = Room.inMemoryDatabaseBuilder(app, ZvonDatabase::class.java).build()
    val client = ZvonClientImpl(
        ClientConfig(server.baseUrl, 1),
        RoomLocalStore(db, AesGcmSecretCipher.keystore()),
        AndroidFileStore(File(app.filesDir, "zv-$login")),
        OkHttpTransport(),
    )
    runBlocking {
        client.awaitReady()
        check(client.auth.register(invite, login, TEST_PASSWORD, "Ник $login") is Outcome.Ok)
    }
    return client
}
