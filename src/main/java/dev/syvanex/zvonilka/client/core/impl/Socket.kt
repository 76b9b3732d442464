package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ConnectionState
import dev.syvanex.zvonilka.client.core.api.WebSocketConnection
import dev.syvanex.zvonilka.protocol.ClientFrame
import dev.syvanex.zvonilka.protocol.protocolJson
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

/**
 * The gateway socket.
 *
 * Keeps the connection open while it is wanted (see [wantedNow]) and hands inbound frames to the receiver.
 */
internal class Socket(private val core: Core) {

    // The live connection while open; cleared on close.
    @Volatile
    private var current: WebSocketConnection? = null

    val foreground = MutableStateFlow(false)
    /**
     * Counts active calls; any value above zero keeps the socket wanted.
     */
    val calls = MutableStateFlow(0)
    val fallback = MutableStateFlow(false)

    /** Bumped on every auth-state change so the wanted state is evaluated again. */
    private val auth = MutableStateFlow(0L)

    /**
     * True only between a successful dial and the start of close.
     */
    val isOpen get() = current != null

    fun wantedNow(): Boolean =
        core.record != null && !core.needsRestore.value && (foreground.value || calls.value > 0 || fallback.value)

    /** Re-evaluate the wanted state after a credential change (sign-in or refresh). */
    fun authChanged() {
        // A new counter value always differs from the old one, so the combine emits even when the
        // other inputs are unchanged.
        auth.update { it + 1 }
    }

    /**
     * Launch the session observer: run the socket loop whenever the wanted state turns on, and cancel it
     * when the wanted state turns off.
     */
    fun start() {
        core.scope.launch {
            // Any input change re-evaluates wantedNow; distinctUntilChanged keeps repeats from
            // restarting, and collectLatest cancels the running loop when the value flips to
            // false.
            combine(foreground, calls, fallback, auth, core.needsRestore) { _, _, _, _, _ -> wantedNow() }
                .distinctUntilChanged()
                .collectLatest { wanted ->
                    if (wanted) loop()
                }
        }
    }

    /**
     * Dial → pump inbound frames → sleep → retry, for as long as there is a session. Backoff and attempt count
     * persist across reconnects and reset on a frame.
     *
     * Held only while [wantedNow]; cancelled when the wanted state turns off.
     */
    private suspend fun loop() {
        // Starts at zero for each run of the loop, since collectLatest launches a fresh loop
        // whenever the wanted state turns on.
        var attempt = 0
        while (true) {
            // Only the session token is needed here.
            val token = core.record?.token ?: return
            var connection: WebSocketConnection? = null
            try {
                // Only an ONLINE state turns into CONNECTING; a reconnect from OFFLINE keeps OFFLINE meanwhile.
                if (core.connection.value == ConnectionState.Online) {
                    core.connection.value = ConnectionState.Connecting
                }
                // The bearer travels as a header.
                val opened =
                    core.transport.connectWebSocket(
                        url = core.wsUrl(),
                        headers = mapOf("authorization" to "Bearer $token")
                    )
                connection = opened
                current = opened
                // The collect returns when the server ends the stream, which falls through to the
                // retry path like a failure does.
                opened.incoming.collect { frame ->
                    attempt = 0
                    core.receiver.onFrame(frame)
                }
            } catch (cause: CancellationException) {
                // Rethrow when this coroutine itself is cancelled; otherwise retry like any other failure.
                coroutineContext.ensureActive()
            } catch (cause: Exception) {
                // Drop a dead or unusable connection and fall through to the
                // retry handling below.
            } finally {
                // Remove first so no outbound coroutine still sees the socket while close suspends.
                current = null
                // Close runs under NonCancellable so a cancelled loop still releases the socket; a
                // close failure is swallowed so the retry logic below always runs.
                connection?.let { c ->
                    withContext(NonCancellable) { runCatching { c.close() } }
                }
            }
            // Retry only while there is still a session.
            if (core.record == null) return
            // Show OFFLINE while retrying.
            core.markOffline()
            // The attempt count grows by one per failed dial, so each retry waits socketRetry(0),
            // then socketRetry(1), and so on until a frame arrives.
            delay(core.options.socketRetry(attempt++))
        }
    }

    /**
     * Send a client frame when a socket is open. Returns the connection's send result, or `false` when
     * no socket is open.
     */
    suspend fun send(frame: ClientFrame): Boolean {
        // Reads the volatile field once so a concurrent close cannot null it between the check and
        // the send.
        val socket = current ?: return false
        return socket.send(protocolJson.encodeToString(ClientFrame.serializer(), frame))
    }
}
