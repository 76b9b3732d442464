/*
 * Builds a Core from the injected config, stores, transport and clock, wires one delegate per API
 * area into it, and exposes those delegates as the client facade. Core's session, connection and
 * events flows are republished as read-only views. Construction starts the outbox and the socket,
 * then launches a background job in the core scope that restores saved state, and awaitReady joins
 * that job. Owners feed app phase and network availability into Core, and close cancels the core
 * scope.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.AdminApi
import dev.syvanex.zvonilka.client.core.api.AppApi
import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.BackupApi
import dev.syvanex.zvonilka.client.core.api.CallsApi
import dev.syvanex.zvonilka.client.core.api.ChatsApi
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.ConnectionState
import dev.syvanex.zvonilka.client.core.api.DirectoryApi
import dev.syvanex.zvonilka.client.core.api.FileStore
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.PushApi
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.Transport
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import java.io.Closeable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Фасад [ZvonClient]: собирает [Core] и делегаты, запускает сокет и очередь исходящих и в фоне
 * загружает сохранённое состояние; дождаться загрузки можно через [awaitReady].
 */
internal class ZvonClientImpl(
    config: ClientConfig,
    store: LocalStore,
    files: FileStore,
    transport: Transport,
    clock: Clock = Clock.SYSTEM,
    options: ImplOptions = ImplOptions(),
) : ZvonClient, Closeable {

  /**
   * Core owns the scope, socket, outbox and shared flows that every delegate built below receives.
   */
  private val core = Core(config, store, files, transport, clock, options)
  override val session: StateFlow<SessionState> = core.session.asStateFlow()
  override val connection: StateFlow<ConnectionState> = core.connection.asStateFlow()
  override val events: Flow<ClientEvent> = core.events.asSharedFlow()

  override val auth: AuthApi
  override val directory: DirectoryApi
  override val chats: ChatsApi
  override val media: MediaApi
  override val groups: GroupsApi
  override val calls: CallsApi
  override val admin: AdminApi
  override val backup: BackupApi
  override val app: AppApi
  override val push: PushApi

  /**
   * Completes when the restore job launched in the core scope finishes or is cancelled by close.
   */
  private val ready: Job

  // Делегаты публикуются в [Core] до запуска сокета и очереди исходящих.
  init {
    // Directory, chats, media, groups and calls are assigned into Core before the outbox and
    // socket start; backup and push are only kept here and loaded in the ready job.
    val d = DirectoryImpl(core)
    core.directory = d
    val c = ChatsImpl(core)
    core.chats = c
    val m = MediaImpl(core)
    core.media = m
    val g = GroupsImpl(core)
    core.groups = g
    val k = CallsImpl(core)
    core.calls = k
    val b = BackupImpl(core)
    val p = PushImpl(core)
    auth = AuthImpl(core)
    directory = d
    chats = c
    media = m
    groups = g
    calls = k
    admin = AdminImpl(core)
    backup = b
    app = AppImpl(core)
    push = p

    core.outbox.start()
    core.socket.start()

    ready =
        core.scope.launch {
          core.load()
          b.load()
          p.load()
        }
  }

  /** Владелец сигнализирует фазу приложения (передний план или фон) сокету. */
  fun setForeground(visible: Boolean) {
    core.socket.foreground.value = visible
  }

  /** Передаёт в ядро доступность сети; при появлении сети подталкивает очередь исходящих. */
  fun setNetworkAvailable(available: Boolean) {
    core.setNetworkAvailable(available)
    // Only a report of available network kicks the outbox; losing the network just updates Core.
    if (available) {
      core.outbox.kick()
    }
  }

  /** Ждёт окончания загрузки сохранённого состояния ядра, бэкапа и пушей. */
  suspend fun awaitReady() {
    // join also returns normally if close cancelled the scope before loading ended.
    ready.join()
  }

  /**
   * Отменяет скоуп ядра и ждёт его завершения не дольше [CLOSE_TIMEOUT_MS].
   */
  override fun close() {
    // If the scope context has no Job, there is nothing to cancel or wait for.
    val job = core.scope.coroutineContext[Job] ?: return
    job.cancel()
    // Blocks the calling thread for at most 5000 ms; on timeout withTimeoutOrNull yields null and
    // close returns while the scope may still be finishing.
    runBlocking {
      withTimeoutOrNull(CLOSE_TIMEOUT_MS) {
        job.join()
      }
    }
  }

  companion object {
    const val CLOSE_TIMEOUT_MS = 5_000L
  }
}
