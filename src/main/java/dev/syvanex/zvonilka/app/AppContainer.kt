package dev.syvanex.zvonilka.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessaging
import dev.syvanex.zvonilka.app.data.AesGcmSecretCipher
import dev.syvanex.zvonilka.app.data.AndroidFileStore
import dev.syvanex.zvonilka.app.data.RoomLocalStore
import dev.syvanex.zvonilka.app.data.ZvonDatabase
import dev.syvanex.zvonilka.app.net.OkHttpTransport
import dev.syvanex.zvonilka.app.notify.MessageNotifier
import dev.syvanex.zvonilka.app.push.FallbackKeeper
import dev.syvanex.zvonilka.app.push.FallbackService
import dev.syvanex.zvonilka.app.push.FirebaseSetup
import dev.syvanex.zvonilka.app.push.PushChannel
import dev.syvanex.zvonilka.app.push.PushChannelPolicy
import dev.syvanex.zvonilka.app.push.PushInputs
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.feature.calls.CallController
import dev.syvanex.zvonilka.feature.calls.CallsDeps
import dev.syvanex.zvonilka.feature.calls.system.CallNotifications
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Composition root for the Android app: owns the stores and the [ZvonClientImpl], and wires the
 * process/network lifecycle and notifications into the client.
 */
public class AppContainer(
    private val app: Application,
    private val clock: Clock = Clock.SYSTEM,
) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the others launched in start().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The server: the [SERVER_PROPERTY] system property when the host sets it, else [DEFAULT_SERVER]. */
    public val config: ClientConfig = ClientConfig(System.getProperty(SERVER_PROPERTY) ?: DEFAULT_SERVER, BuildConfig.VERSION_CODE)
    public val files: AndroidFileStore = AndroidFileStore(File(app.filesDir, "zv"))
    /**
     * Secrets are encrypted with a Keystore-backed AES-GCM cipher. keystoreUnavailable and
     * secretsLost report when that persistence fails.
     */
    private val store = RoomLocalStore(ZvonDatabase.open(app), AesGcmSecretCipher.keystore())
    internal val client: ZvonClientImpl = ZvonClientImpl(config, store, files, OkHttpTransport(), clock)

    /** Signals that stored secrets were lost and had to be reset. */
    public val secretsLost: Flow<Boolean> = store.secretsLost

    public suspend fun clearSecretsLost(): Unit = store.clearSecretsLost()

    /** True while app secrets are NOT persisted (Keystore unavailable) — shown as a warning. */
    public val keystoreUnavailable: StateFlow<Boolean> = store.keystoreUnavailable

    /** Re-attempt Keystore persistence now; UI may call it. */
    public fun retryKeystoreNow(): Unit = store.retryKeystoreNow()
    public val calls: CallController = CallController(app, client.calls, client.directory)
    public val messages: MessageNotifier = MessageNotifier(app)
    private val foreground = MutableStateFlow(false)

    /** Best push transport for this device/server (starts as waiting for a token). */
    public val pushChannel: MutableStateFlow<PushChannel> = MutableStateFlow(PushChannel.WAITING_FOR_TOKEN)

    /** The chat currently on screen, so incoming messages there don't raise a notification. */
    public val visibleChat: MutableStateFlow<String?> = MutableStateFlow(null)

    /** Wires the calls/notifications-ui seams to the live controller, client and chat sender. */
    public val callsDeps: CallsDeps = CallsDeps(
        controller = calls,
        calls = client.calls,
        contacts = client.directory,
        replyWithMessage = { userId, text -> client.chats.sendText(ChatId.dm(userId), text) },
        openChat = { ctx: Context, userId: String, focusMessage: Boolean -> ctx.startActivity(MainActivity.openChatIntent(ctx, ChatId.dm(userId), focusMessage).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) },
    )

    /** Whether the keep-running fallback should be active: logged in and enabled by the user. */
    public fun fallbackWanted(): Boolean =
        client.session.value is SessionState.LoggedIn && client.push.fallbackEnabled.value

    public val fallback: FallbackKeeper = FallbackKeeper(
        start = { FallbackService.start(app) },
        stop = { FallbackService.stop(app) },
        running = { FallbackService.running },
    )

    public fun start() {
        // Notification channels are created before any event collection starts, so the first
        // notification has a channel to post to.
        messages.ensureChannel()
        FallbackService.ensureChannel(app)
        watchProcess()
        watchNetwork()
        scope.launch { client.events.collect(::onEvent) }
        // Keep the fallback keeper in sync with login state and the user's choice.
        scope.launch {
            // The fallback is wanted only while logged in and enabled. distinctUntilChanged means
            // fallback.set runs only when that combined value flips.
            combine(client.session, client.push.fallbackEnabled) { s, f ->
                s is SessionState.LoggedIn && f
            }.distinctUntilChanged().collect { fallback.set(it) }
        }
        scope.launch {
            // Push setup waits for the client to be ready, so session and push settings are read
            // only after awaitReady returns.
            client.awaitReady()
            // The channel is re-chosen on each transition into LoggedIn. distinctUntilChanged
            // keeps repeated LoggedIn emissions from restarting the choice.
            client.session.map { it is SessionState.LoggedIn }.distinctUntilChanged()
                .collect { loggedIn -> if (loggedIn) choosePushChannel() }
        }
    }

    private suspend fun onEvent(e: ClientEvent) {
        when (e) {
            is ClientEvent.NewMessage -> if (!foreground.value || visibleChat.value != e.chatId.value) {
                // Whether the message text is shown is read per event, so a change to the setting
                // applies to the next notification.
                messages.show(e, client.push.showMessageText.value)
            }
            is ClientEvent.MissedCall ->
                e.entry.peers.firstOrNull()?.let { caller ->
                    CallNotifications.missed(app, caller, e.entry.video, e.entry.startedAtMs)
                }
            else -> Unit
        }
    }

    /**
     * Pick the best available push transport: FCM when reachable, else the on-demand fallback
     * socket. The FCM token arrives asynchronously, so the choice is re-evaluated over a short
     * grace window rather than committed on the first (pre-token) read.
     */
    private suspend fun choosePushChannel() {
        val hasFcmSdk = FirebaseSetup.init(app)
        val hasGms = FirebaseSetup.playServicesInstalled(app)
        // Holds the FCM token. It stays null until the Firebase success listener fires, which may
        // happen after this loop has already started polling.
        val token = MutableStateFlow<String?>(null)
        if (hasFcmSdk && hasGms) {
            // The token request is wrapped in runCatching, so a Firebase failure leaves the token
            // null and the policy can still fall through to the fallback.
            runCatching {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { t -> token.value = t; scope.launch { client.push.setFcmToken(t) } }
            }
        }
        // Re-evaluate until the policy settles, so an async FCM token can win the grace window.
        val started = clock.nowMs()
        // Loops until the policy picks something other than WAITING_FOR_TOKEN. Each pass
        // recomputes the elapsed time, so once the grace window runs out the choice can settle
        // even if no token ever arrives.
        while (true) {
            val choice = PushChannelPolicy.choose(
                PushInputs(hasFcmSdk, hasGms, token.value != null, clock.nowMs() - started, client.push.fallbackEnabled.value),
            )
            // This is published on every pass, so observers briefly see WAITING_FOR_TOKEN before
            // the final choice.
            pushChannel.value = choice
            // No FCM path: enable the fallback socket as the transport.
            if (choice == PushChannel.FALLBACK && !client.push.fallbackEnabled.value) {
                client.push.setFallback(true)
            }
            if (choice != PushChannel.WAITING_FOR_TOKEN) break
            delay(TICK_MS)
        }
    }

    private fun watchProcess() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // The local flag is set before the client is told. onEvent reads this flag
                    // rather than asking the client.
                    foreground.value = true
                    client.setForeground(true)
                    // Coming to the foreground re-asserts the fallback, in case its service
                    // stopped while the app was in the background.
                    fallback.ensure()
                }
                override fun onStop(owner: LifecycleOwner) {
                    foreground.value = false
                    client.setForeground(false)
                }
            },
        )
    }

    private fun watchNetwork() {
        // Without a ConnectivityManager, network availability is never published.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        fun publish() {
            // Availability means only that a default network exists. Connectivity to the server is
            // not checked.
            client.setNetworkAvailable(cm.activeNetwork != null)
        }
        // The current state is published once up front, because the callback only reports later
        // changes.
        publish()
        // Registration failures are swallowed. The initial publish then stays the last known
        // state.
        runCatching {
            cm.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(n: Network) = publish()
                    override fun onLost(n: Network) = publish()
                },
            )
        }
    }

    public companion object {
        /** The system property through which a host points the app at another server. */
        public const val SERVER_PROPERTY: String = "zvonilka.server"
        public const val DEFAULT_SERVER: String = "https://chat-server.example"

        /**
         * Interval between re-evaluations of the push channel while waiting for an FCM token.
         */
        private const val TICK_MS = 5_000L
    }
}
