/*
 * Connects a call engine to Android system pieces: a telecom bridge, a foreground service,
 * notifications, a proximity lock and a network callback. The engine runs on the work scope. Three
 * collectors on the main scope react to it: one turns each pair of consecutive call states into
 * telecom and service calls, one combines state with audio routes to hold or release the proximity
 * lock, and one turns notices into notifications. Most public methods hand straight off to the
 * engine. The telecom answer and hangup callbacks loop back into accept and hangup.
 */
package dev.syvanex.zvonilka.feature.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import dev.syvanex.zvonilka.client.core.api.CallDirection
import dev.syvanex.zvonilka.client.core.api.CallPeer
import dev.syvanex.zvonilka.client.core.api.CallsApi
import dev.syvanex.zvonilka.client.core.api.DirectoryApi
import dev.syvanex.zvonilka.client.core.api.IncomingCall
import dev.syvanex.zvonilka.feature.calls.engine.ActiveCallState
import dev.syvanex.zvonilka.feature.calls.engine.CallEngine
import dev.syvanex.zvonilka.feature.calls.engine.CallNotice
import dev.syvanex.zvonilka.feature.calls.engine.CallPhase
import dev.syvanex.zvonilka.feature.calls.engine.EndReason
import dev.syvanex.zvonilka.feature.calls.system.AudioRoute
import dev.syvanex.zvonilka.feature.calls.system.AudioRoutes
import dev.syvanex.zvonilka.feature.calls.system.CallNotifications
import dev.syvanex.zvonilka.feature.calls.system.CallService
import dev.syvanex.zvonilka.feature.calls.system.ProximityLock
import dev.syvanex.zvonilka.feature.calls.system.TelecomBridge
import dev.syvanex.zvonilka.feature.calls.ui.CallActivity
import dev.syvanex.zvonilka.feature.calls.webrtc.WebRtcPeerFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Контроллер звонков.
 *
 * Два скоупа: работа движка — на [work], а Android-шные API, которым нужен главный
 * поток, — на [main].
 */
class CallController(context: Context, private val calls: CallsApi, private val contacts: DirectoryApi) {

    private val app = context.applicationContext

    /** Работа движка. */
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Всё, что трогает главный поток. */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val media = WebRtcPeerFactory(app)
    /**
     * The engine resolves the own user id lazily, from the first value of contacts.me, and
     * resolves peers through peerOf.
     */
    private val engine = CallEngine(calls, media, work, { contacts.me.first().userId }, ::peerOf)
    /**
     * Answer and hangup from the system call UI go through the same accept and hangup paths as the
     * app's own buttons.
     */
    private val telecom = TelecomBridge(app, main, onAnswer = { accept() }, onHangup = { hangup() })
    private val proximity = ProximityLock(app)

    /** Активный звонок: null — звонка нет. */
    val activeCall: StateFlow<ActiveCallState?> = engine.state

    /** Разовые сообщения: то, что нельзя восстановить по состоянию. */
    val notices: SharedFlow<CallNotice> = engine.notices

    /** То, куда уйдёт звук прямо сейчас. */
    val audioRoutes: StateFlow<AudioRoutes> = telecom.routes

    init {
        CallNotifications.ensureChannels(app)
        // Every invite from the calls API reaches the engine on the work scope, for as long as
        // that scope lives.
        work.launch { calls.incoming.collect { engine.onIncoming(it) } }
        main.launch {
            // Переходы берём явно: предыдущее состояние против нового.
            var prev: ActiveCallState? = null
            // prev is updated only after onTransition runs, so each call sees an old and new pair.
            // For example, null then Ringing gives (null, Ringing); Ringing then Connecting gives
            // (Ringing, Connecting).
            activeCall.collect { now ->
                onTransition(prev, now)
                prev = now
            }
        }
        // This runs again on every state or route change. For example, an audio call that is
        // Active on the earpiece acquires the lock; switching to the speaker releases it. The lock
        // is also released once the call is over or video is turned on.
        main.launch {
            // Близость — только для идущего звонка без видео, когда звук в динамике-наушнике.
            combine(activeCall, audioRoutes) { state, routes ->
                state != null && !state.isOver && state.phase != CallPhase.Ringing && !state.anyVideo && routes.onEarpiece
            }.collect { inProximity -> if (inProximity) proximity.acquire() else proximity.release() }
        }
        main.launch {
            // Only missed calls and ended calls whose reason is FAILED post a notification here;
            // every other notice is ignored.
            notices.collect { notice -> when (notice) {
                is CallNotice.Missed -> CallNotifications.missed(app, notice.peer, notice.video, notice.atMs)
                is CallNotice.Ended -> if (notice.reason == EndReason.FAILED) {
                    CallNotifications.postEndedError(app, notice.call)
                }
                else -> Unit
            } }
        }
        // Смена сети → [CallEngine.onNetworkChanged].
        watchNetwork()
    }

    /** Исходящий. `false` — звонок не начат. */
    fun startOutgoing(userId: String, video: Boolean): Boolean {
        val started = engine.startOutgoing(userId, video)
        // The call screen opens only when the engine actually started the call.
        if (started) CallActivity.open(app)
        return started
    }

    fun onIncoming(invite: IncomingCall) = engine.onIncoming(invite)

    fun accept() = engine.accept()
    fun decline() = engine.decline()
    fun hangup() = engine.hangup()
    fun setMic(on: Boolean) = engine.setMic(on)
    fun setCamera(on: Boolean) = engine.setCamera(on)
    fun flipCamera() = engine.flipCamera()

    fun addParticipant(userId: String): Boolean = engine.addParticipant(userId)

    fun selectAudioRoute(route: AudioRoute) = telecom.select(route)

    fun dismiss() = engine.dismiss()

    /** Коллектор на [activeCall]; на главном потоке. */
    private fun onTransition(prev: ActiveCallState?, now: ActiveCallState?) {
        val wasLive = prev != null && !prev.isOver
        if (now == null) {
            if (wasLive) { telecom.end(); CallService.stop(app) }
            return
        }
        // A call counts as begun on the first state that is not over and follows either null or an
        // over state. With no participants, the title and address are empty strings.
        if (!now.isOver && !wasLive) {
            // Начался.
            val participant = now.participants.firstOrNull()
            telecom.begin(
                title = participant?.peer?.nickname ?: "",
                address = participant?.userId ?: "",
                incoming = now.direction == CallDirection.INCOMING,
                isVideo = now.video,
            )
            CallService.start(app)
            // Звонит — открываем экран звонка.
            if (now.phase == CallPhase.Ringing) CallActivity.open(app)
        }
        // Ringing followed directly by Connecting is treated as the moment the user answered.
        if (prev?.phase == CallPhase.Ringing && now.phase == CallPhase.Connecting) telecom.answered(now.video)
        // Reconnecting to Active is skipped, so telecom.active fires only on the first move into
        // Active.
        if (now.phase == CallPhase.Active && prev?.phase != CallPhase.Active && prev?.phase != CallPhase.Reconnecting) {
            telecom.active() // после переподключения не повторяем
        }
        // Going from live to over ends telecom here. The null state that may follow has wasLive
        // false, so it does not end telecom a second time.
        if (now.isOver && wasLive) { telecom.end(); CallService.stop(app) }
    }

    /** Собеседник для движка: ник и аватар из контактов. */
    private suspend fun peerOf(userId: String): CallPeer {
        val contact = contacts.contact(userId).first()
        // An unknown contact gives the nickname "…" and a null avatar.
        return CallPeer(userId, contact?.nickname ?: "…", contact?.avatarFile)
    }

    /**
     * Смена сети во время звонка → [CallEngine.onNetworkChanged]. Без
     * ACCESS_NETWORK_STATE колбэка не будет: переподключение тогда только по ICE.
     */
    private fun watchNetwork() {
        // With no connectivity manager, network changes are never watched.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                private var last: Network? = null
                // Two callbacks for network A then B trigger one change. A then A again triggers
                // none.
                override fun onAvailable(network: Network) {
                    // Первый колбэк — про текущую сеть; реагируем только на смену.
                    if (last != null && last != network) engine.onNetworkChanged()
                    last = network
                }
            })
        } catch (e: SecurityException) {
            // The call still works without the permission; only the network-change trigger is
            // lost.
            Log.w("ZvCalls", "нет ACCESS_NETWORK_STATE — переподключение только по ICE", e)
        }
    }
}
