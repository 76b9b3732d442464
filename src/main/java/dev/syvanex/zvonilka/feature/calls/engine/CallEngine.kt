/*
 * Runs at most one call on this device. startOutgoing and onIncoming claim the reserved slot,
 * build a Session and publish an ActiveCallState. The engine then subscribes to signals, opens one
 * PeerLink per other participant through PeerFactory, and on end records a log entry and emits
 * notices. Session and state are changed only inside closures posted to an unbounded channel,
 * which one coroutine runs in order. Timers, peer callbacks and signal handling come back in
 * through post, and each checks by identity that the Session it captured is still current, so
 * events from a finished call are dropped.
 */
package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.CallDirection
import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.CallOutcome
import dev.syvanex.zvonilka.client.core.api.CallPeer
import dev.syvanex.zvonilka.client.core.api.CallSignalEvent
import dev.syvanex.zvonilka.client.core.api.CallsApi
import dev.syvanex.zvonilka.client.core.api.IceServer
import dev.syvanex.zvonilka.client.core.api.IncomingCall
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.getValueOrNull
import dev.syvanex.zvonilka.protocol.CallSignal
import dev.syvanex.zvonilka.protocol.Limits
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Руководит жизненным циклом вызова: создание комнаты или присоединение к ней,
 * mesh из соединений, подписка на сигналинг, синхронизация состояния UI.
 *
 * Все решения принимаются в одном [inbox]-потоке под контролем фаз, поэтому
 * гонки сводятся к проверкам. На одном устройстве допустим один вызов — это
 * обеспечивает [reserved].
 */
class CallEngine(
    private val calls: CallsApi,
    private val peers: PeerFactory,
    private val scope: CoroutineScope,
    private val myUserId: suspend () -> String,
    private val resolvePeer: suspend (String) -> CallPeer,
    private val nowMs: () -> Long = { platformNowMs() },
) {

    // Null while idle. After the first publish, writes for a call go through update(), which
    // ignores writes from a Session that is no longer current.
    private val _state = MutableStateFlow<ActiveCallState?>(null)

    /** Текущий вызов либо null. Последнее состояние ведётся до [dismiss]. */
    val state: StateFlow<ActiveCallState?> = _state

    // Notices are sent with tryEmit. With no collector a notice is dropped, and once 8 are
    // buffered for a slow collector any further one is lost instead of suspending the inbox.
    private val _notices = MutableSharedFlow<CallNotice>(extraBufferCapacity = 8)

    /** Короткие события — происходят один раз и не относятся к [state]. */
    val notices: SharedFlow<CallNotice> = _notices

    // The call the inbox is working on. end sets it back to null, and every timer and callback
    // compares its captured Session with this field by identity.
    private var session: Session? = null

    // Входящие вызовы могут приходить в любое время; все мутации состояния выполняются здесь.
    private val inbox = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    // Занят ли слот вызова: ставится до создания сессии, снимается в end().
    private val reserved = AtomicBoolean(false)

    // Пользователи, приглашение которых ещё в обработке.
    private val adding = LinkedHashSet<String>()

    // The loop lasts as long as scope and runs one action at a time. A suspending action, such as
    // a server call, holds back every later action until it returns.
    init {
        scope.launch {
            for (action in inbox) action()
        }
    }

    internal fun post(action: suspend () -> Unit) {
        // trySend on an unlimited channel does not suspend, so post can be called from any thread,
        // including PeerListener callbacks.
        inbox.trySend(action)
    }

    /** Начинает вызов ровно с одним участником. Возвращает false, если слот вызова уже занят. */
    fun startOutgoing(userId: String, video: Boolean): Boolean {
        // The slot is claimed on the caller's thread before posting, so a second startOutgoing or
        // onIncoming arriving in between sees it as taken.
        if (!reserved.compareAndSet(false, true)) return false
        post {
            if (session != null) return@post
            val current = Session(
                direction = CallDirection.OUTGOING,
                video = video,
                callId = null,
                caller = null,
            ).also { session = it }
            // me is lateinit and must be set before signals are handled, since onSignal and accept
            // compare ids against it.
            current.me = myUserId()
            val callee = resolvePeer(userId)
            current.everyone[userId] = callee

            // The state is published before the server call, so the UI shows Calling while start()
            // is pending. The callee is INVITED and there is no callId yet.
            _state.value = ActiveCallState(
                callId = null,
                direction = CallDirection.OUTGOING,
                video = video,
                phase = CallPhase.Calling,
                participants = listOf(CallParticipant(callee, ParticipantStatus.INVITED)),
                mic = true,
                camera = video,
                startedAtMs = nowMs(),
                connectedAtMs = null,
            )
            peers.setMicEnabled(true)
            peers.setCameraEnabled(video)

            // The server call runs inside the inbox, so other posted actions wait until it
            // returns.
            when (val started = calls.start(listOf(userId), video)) {
                is Outcome.Err -> {
                    // Занятость — отдельная причина для журнала, а не обобщённый FAILED.
                    val busy = started.error == ZvonError.UserBusy
                    // With no callId, end sends no Hangup (send returns on a null id) and writes
                    // the log entry under a local id.
                    current.end(if (busy) EndReason.BUSY else EndReason.FAILED)
                }
                is Outcome.Ok -> {
                    val id = started.value.callId
                    current.callId = id
                    update(current) { it.copy(callId = id) }
                    // listen needs the callId and does nothing without it, so the subscription can
                    // only start here.
                    listen(current)
                    // The ring timer is started only once the call has an id, after start()
                    // succeeds.
                    // Still calling at the deadline is no answer; answered but never connected is a lost connection.
                    current.ringTimer = timer(RING_TIMEOUT_MS) {
                        // Phase still Calling means no Offer came back. Any other phase means an
                        // Offer arrived but no peer reached CONNECTED, since that would have
                        // cancelled this timer.
                        it.end(if (_state.value?.phase == CallPhase.Calling) EndReason.NO_ANSWER else EndReason.CONNECTION_LOST)
                    }.invoke(current)
                }
            }
        }
        // Returns true as soon as the slot is held. A failure is reported later through state and
        // notices.
        return true
    }

    fun onIncoming(call: IncomingCall) {
        post {
            val active = session
            // A repeated notification for the call already in progress is ignored.
            if (active != null && active.callId == call.callId) return@post

            // When a session exists, the slot is left untouched. Otherwise the compare-and-set
            // both checks the slot and claims it.
            if (active != null || !reserved.compareAndSet(false, true)) {
                // Уже идёт другой вызов — отвечаем «занят» и записываем пропущенный.
                calls.send(call.callId, listOf(call.from.userId), CallSignal.Busy)
                // The rejected call is logged as MISSED with zero duration, using the incoming
                // callId as the log id.
                calls.record(
                    CallLogEntry(
                        id = call.callId,
                        callId = call.callId,
                        peers = listOf(call.from),
                        direction = CallDirection.INCOMING,
                        video = call.video,
                        outcome = CallOutcome.MISSED,
                        startedAtMs = call.receivedAtMs,
                        durationSec = 0,
                    ),
                )
                _notices.tryEmit(CallNotice.Missed(call.from, call.video, call.receivedAtMs))
                return@post
            }

            val current = Session(
                direction = CallDirection.INCOMING,
                video = call.video,
                callId = call.callId,
                caller = call.from.userId,
            ).also { session = it }
            current.me = myUserId()
            // Уведомление о пропущенном отсчитывается от момента получения вызова.
            current.invitedAtMs = call.receivedAtMs
            // The caller comes from the incoming data without a lookup. Other listed ids, except
            // self and ones already known, are resolved one by one inside the inbox.
            current.everyone[call.from.userId] = call.from
            call.participants.forEach { id ->
                if (id != current.me && id !in current.everyone) {
                    current.everyone[id] = resolvePeer(id)
                }
            }

            // Everyone, the caller included, starts as CONNECTING. The camera stays off until
            // accept turns it on for a video call.
            _state.value = ActiveCallState(
                callId = call.callId,
                direction = CallDirection.INCOMING,
                video = call.video,
                phase = CallPhase.Ringing,
                participants = current.everyone.values.map {
                    CallParticipant(it, ParticipantStatus.CONNECTING)
                },
                mic = true,
                camera = false,
                startedAtMs = nowMs(),
                connectedAtMs = null,
            )
            listen(current)
            // Honest ringing: the caller sees that the callee's phone actually rang.
            current.send(listOf(call.from.userId), CallSignal.Ringing)
            // Delivery delay is subtracted from the ring window W. If the call was received 10 000
            // ms ago, the timer fires after W − 10 000 ms. A stale call gets 0 and ends as MISSED
            // almost at once, and a receivedAtMs in the future is capped at W.
            val remaining = (RING_TIMEOUT_MS - (nowMs() - call.receivedAtMs)).coerceIn(0, RING_TIMEOUT_MS)
            current.ringTimer = timer(remaining) { it.end(EndReason.MISSED) }.invoke(current)
        }
    }

    // --- Действия пользователя ---

    fun accept() {
        post {
            val current = session ?: return@post
            // Only a ringing call can be accepted, so a second tap after the phase has moved on
            // does nothing.
            if (_state.value?.phase != CallPhase.Ringing) return@post

            // Cancelled first so the ring timer cannot end the call as MISSED while join is
            // pending.
            current.ringTimer?.cancel()
            update(current) { it.copy(phase = CallPhase.Connecting, camera = current.video) }
            peers.setMicEnabled(true)
            peers.setCameraEnabled(current.video)

            // checkNotNull holds because incoming sessions are built with a callId. A failed join
            // ends the call as FAILED, which sends Hangup to everyone listed.
            val joined = calls.join(checkNotNull(current.callId)).getValueOrNull()
            if (joined == null) {
                current.end(EndReason.FAILED)
                return@post
            }
            // Предлагаем соединение каждому участнику комнаты, кроме себя.
            (joined.participants + current.everyone.keys)
                .distinct()
                .filter { it != current.me }
                .forEach { peerId ->
                    ensureParticipant(current, peerId, ParticipantStatus.CONNECTING)
                    // The server list and the locally known ids are merged, so a peer missing from
                    // either list still gets an offer. distinct prevents a double offer to the
                    // same peer.
                    offerTo(current, peerId)
                }
            // The ringTimer slot is reused as a connect deadline. The first CONNECTED peer cancels
            // it in onPeerState.
            current.ringTimer = timer(RING_TIMEOUT_MS) {
                // Иначе UI застрянет в Connecting навсегда.
                if (_state.value?.phase == CallPhase.Connecting) {
                    it.end(EndReason.FAILED)
                }
            }.invoke(current)
        }
    }

    fun decline() = post {
        val current = session ?: return@post
        // end sends Decline here because the direction of a ringing session is INCOMING.
        if (_state.value?.phase == CallPhase.Ringing) current.end(EndReason.DECLINED)
    }

    fun hangup() = post {
        val current = session ?: return@post
        // While ringing, hangup counts as a decline. An outgoing call hung up before connecting is
        // HANGUP, which end logs as NO_ANSWER through its else branch.
        val reason = if (_state.value?.phase == CallPhase.Ringing) EndReason.DECLINED else EndReason.HANGUP
        current.end(reason)
    }

    fun setMic(on: Boolean) = post {
        val current = session ?: return@post
        peers.setMicEnabled(on)
        update(current) { it.copy(mic = on) }
        // mediaState reads the state after the update above, so the signal carries the new value.
        current.send(others(), mediaState())
    }

    fun setCamera(on: Boolean) = post {
        val current = session ?: return@post
        peers.setCameraEnabled(on)
        update(current) { it.copy(camera = on) }
        current.send(others(), mediaState())
    }

    fun flipCamera() = post {
        session?.let { peers.switchCamera() }
    }

    /**
     * Проверка синхронная, приглашение — асинхронное. Слот резервируется сразу, чтобы
     * быстрые повторные нажатия не превысили потолок комнаты и не отправили два Invite
     * одному пользователю.
     */
    fun addParticipant(userId: String): Boolean {
        // Runs on the caller's thread against the last published state, before the inbox sees the
        // request.
        val current = _state.value ?: return false
        if (!current.canAddParticipant) return false
        if (current.participants.any { it.userId == userId }) return false
        // The result has three values. null means an invite is already pending and the request is
        // silently refused. false means the room is full and AddFailed is emitted. true means this
        // call holds the slot.
        val slotTaken = synchronized(adding) {
            if (userId in adding) {
                return@synchronized null  // приглашение уже в обработке
            }
            val pendingUsers = current.participants.map { it.userId } + adding
            // Participants never include self, so +1 counts self. For example, with a ceiling of
            // 4, two participants and one pending invite make 3 ids, 3 + 1 >= 4, and the add is
            // refused.
            if (pendingUsers.toSet().size + 1 >= MAX_ROOM_MEMBERS) return@synchronized false  // лимит
            adding += userId
            true
        }
        if (slotTaken == null) return false
        if (!slotTaken) {
            _notices.tryEmit(CallNotice.AddFailed(userId, busy = false))
            return false
        }
        // The checks repeat inside the inbox because the state may have changed between the tap
        // and this action.
        post {
            try {
                val current = session ?: return@post
                val state = _state.value ?: return@post
                if (state.participants.any { it.userId == userId }) return@post
                if (!state.canAddParticipant) {
                    _notices.tryEmit(CallNotice.AddFailed(userId, busy = false))
                    return@post
                }
                // The user is listed as INVITED before the server call, so the UI shows them while
                // the invite is pending. On error the entry is removed again.
                ensureParticipant(current, userId, ParticipantStatus.INVITED)
                when (val invited = calls.invite(checkNotNull(current.callId), userId)) {
                    is Outcome.Ok -> {
                        // The invite timer removes the user as NO_ANSWER. An Offer from them
                        // cancels it, and a Busy, Decline or Hangup from them cancels it through
                        // participantGone.
                        current.inviteTimers[userId] =
                            timer(RING_TIMEOUT_MS) { it.participantGone(userId, EndReason.NO_ANSWER) }.invoke(current)
                    }
                    is Outcome.Err -> {
                        // Приглашение не прошло — убираем участника из списка.
                        update(current) { s ->
                            s.copy(participants = s.participants.filterNot { it.userId == userId })
                        }
                        _notices.tryEmit(CallNotice.AddFailed(userId, busy = invited.error == ZvonError.UserBusy))
                    }
                }
            } finally {
                // Runs on every exit, including the early returns, so the same user can be tried
                // again later.
                synchronized(adding) { adding -= userId }
            }
        }
        return true
    }

    /** Сеть изменилась: перезапуск ICE на каждом соединении. */
    fun onNetworkChanged() {
        post {
            val current = session ?: return@post
            // ICE restart is attempted only after the call has connected at least once.
            if (_state.value?.connectedAtMs == null) return@post
            // A copy of the keys is iterated because offerTo can write to links.
            current.links.keys.toList().forEach { peerId -> offerTo(current, peerId, iceRestart = true) }
        }
    }

    /** Итоговый экран закрыт — движок возвращается в простой. */
    fun dismiss() = post {
        // isOver must be true, so dismiss during a live call leaves the state in place.
        if (_state.value?.isOver == true) _state.value = null
    }

    private fun listen(current: Session) {
        val id = current.callId ?: return
        current.signalJob = scope.launch {
            // Collection runs in its own coroutine outside the inbox. The Job is cancelled in end.
            calls.signals(id).collect(SignalEventCollector(this@CallEngine, current))
        }
    }

    internal suspend fun Session.onSignal(event: CallSignalEvent) {
        // Drops signals for a session that has already ended or been replaced.
        if (session !== this) return
        val from = event.fromUserId
        if (from == me) return  // собственные сигналы игнорируем

        when (val signal = event.signal) {
            is CallSignal.Offer -> {
                ensureParticipant(this, from, ParticipantStatus.CONNECTING)
                // Приглашённый ответил — его таймер приглашения больше не нужен.
                inviteTimers.remove(from)?.cancel()
                val sdp = signal.sdp
                // An existing link is reused, so a renegotiation or ICE-restart offer lands on the
                // same connection.
                val link = links[from] ?: createLink(this, from)
                link.setRemote(sdp, isOffer = true)
                // Buffered candidates are applied only after the remote description is set, which
                // is why flushIce follows setRemote.
                flushIce(this, from)
                val answer = link.createAnswer()
                send(listOf(from), CallSignal.Answer(answer))
                send(listOf(from), mediaState())
                // For an outgoing call, the first Offer from the callee is what moves Calling to
                // Connecting.
                if (_state.value?.phase == CallPhase.Calling) {
                    // Собеседник ответил — переходим к соединению.
                    update(this) { it.copy(phase = CallPhase.Connecting) }
                }
            }
            is CallSignal.Answer -> {
                // An Answer from a peer with no link is ignored, and flushIce then returns at
                // once.
                links[from]?.setRemote(signal.sdp, isOffer = false)
                flushIce(this, from)
            }
            is CallSignal.Ice -> {
                val link = links[from]
                if (link == null) {
                    // ICE может прийти раньше, чем создано соединение; откладываем его.
                    pendingIce.getOrPut(from) { mutableListOf() }.add(signal)
                } else {
                    link.addRemoteIce(signal.candidate, signal.mid, signal.index)
                }
            }
            is CallSignal.MediaState -> updateParticipant(this, from) {
                it.copy(mic = signal.mic, camera = signal.camera)
            }
            is CallSignal.Invite -> Unit
            CallSignal.Ringing -> updateParticipant(this, from) {
                // Only an INVITED entry moves to RINGING. A peer that is further along keeps its
                // status.
                if (it.status == ParticipantStatus.INVITED) it.copy(status = ParticipantStatus.RINGING) else it
            }
            CallSignal.Busy -> {
                // Если это был наш Invite — сообщаем, что приглашённый занят.
                if (inviteTimers.containsKey(from)) _notices.tryEmit(CallNotice.AddFailed(from, busy = true))
                participantGone(from, EndReason.BUSY)
            }
            CallSignal.Decline -> participantGone(from, EndReason.DECLINED)
            CallSignal.Hangup -> {
                participantGone(from, EndReason.REMOTE_HANGUP)
            }
        }
    }

    private suspend fun Session.participantGone(userId: String, reason: EndReason) {
        // Everything held for this peer is torn down first. The code below then decides whether
        // the whole call ends.
        links.remove(userId)?.close()
        reconnectTimers.remove(userId)?.cancel()
        inviteTimers.remove(userId)?.cancel()
        qualities.remove(userId)
        // Фаза читается до удаления участника.
        val wasRinging = _state.value?.phase == CallPhase.Ringing
        update(this) { it.copy(participants = it.participants.filterNot { p -> p.userId == userId }) }
        val remaining = _state.value?.participants.orEmpty()
        // Пока звонит: ушёл вызывающий или никого не осталось — вызов пропущен.
        if (wasRinging && (userId == caller || remaining.isEmpty())) {
            return end(EndReason.MISSED)
        }
        if (remaining.isEmpty()) {
            // Никого не осталось: если соединение было, вызов завершён удалённо.
            val cause = when {
                reason == EndReason.CONNECTION_LOST -> reason
                _state.value?.connectedAtMs != null -> EndReason.REMOTE_HANGUP
                else -> reason
            }
            return end(cause)
        }
        // Someone is still in the call, so only the phase is recomputed.
        refreshPhase(this)
    }

    // --- Mesh ---

    private suspend fun iceServers(current: Session): List<IceServer> {
        // Fetched once per Session and cached. An error becomes an empty list, and that empty list
        // is cached too.
        current.iceServers?.let { return it }
        val fetched = calls.iceServers().getValueOrNull().orEmpty()
        current.iceServers = fetched
        return fetched
    }

    private suspend fun createLink(current: Session, userId: String): PeerLink {
        // Peer callbacks can arrive on another thread, so both are posted into the inbox and
        // checked against the captured session.
        val link = peers.create(
            userId = userId,
            iceServers = iceServers(current),
            listener = object : PeerListener {
                override fun onLocalIce(candidate: String, mid: String, index: Int) =
                    post { if (session === current) current.send(listOf(userId), CallSignal.Ice(candidate, mid, index)) }

                override fun onState(state: PeerState) =
                    post { if (session === current) onPeerState(current, userId, state) }
            },
        )
        current.links[userId] = link
        return link
    }

    private suspend fun offerTo(current: Session, userId: String, iceRestart: Boolean = false) {
        val link = current.links[userId] ?: createLink(current, userId)
        val offer = link.createOffer(iceRestart)
        current.send(listOf(userId), CallSignal.Offer(offer))
        // При перезапуске ICE медиасостояние не менялось — повторно не шлём.
        if (!iceRestart) current.send(listOf(userId), mediaState())
    }

    // Applies candidates that arrived before this link existed, in arrival order, then drops the
    // buffer.
    private fun flushIce(current: Session, userId: String) {
        val link = current.links[userId] ?: return
        current.pendingIce.remove(userId)?.forEach { ice ->
            link.addRemoteIce(ice.candidate, ice.mid, ice.index)
        }
    }

    private suspend fun onPeerState(current: Session, userId: String, state: PeerState) {
        when (state) {
            PeerState.CONNECTED -> {
                current.reconnectTimers.remove(userId)?.cancel()
                updateParticipant(current, userId) { it.copy(status = ParticipantStatus.CONNECTED) }
                // connectedAtMs is set only on the first CONNECTED across all peers, so it marks
                // when the call as a whole connected.
                if (_state.value?.connectedAtMs == null) {
                    // Первое соединение: вызов состоялся. Таймер ожидания отменяется,
                    // момент соединения попадает в журнал.
                    current.ringTimer?.cancel()
                    update(current) { it.copy(connectedAtMs = nowMs()) }
                    // Качество связи замеряется с первого соединения и до конца вызова.
                    current.statsJob = scope.launch {
                        // The loop never stops by itself, and end cancels statsJob. Each sample is
                        // posted so it reads links inside the inbox.
                        while (true) { delay(STATS_INTERVAL_MS); post { sampleQuality(current) } }
                    }
                }
                update(current) { it.copy(phase = CallPhase.Active) }
            }
            PeerState.DISCONNECTED, PeerState.FAILED -> {
                // Only a peer that was CONNECTED or already RECONNECTING moves to RECONNECTING. A
                // failure during the initial setup is left to the ring or connect timer.
                val participant = _state.value?.participants?.firstOrNull { it.userId == userId } ?: return
                if (participant.status != ParticipantStatus.CONNECTED &&
                    participant.status != ParticipantStatus.RECONNECTING
                ) return
                updateParticipant(current, userId) { it.copy(status = ParticipantStatus.RECONNECTING) }
                refreshPhase(current)
                // ICE перезапускает сторона с меньшим user id.
                if (current.me < userId) offerTo(current, userId, iceRestart = true)
                // A repeated DISCONNECTED does not restart the deadline. Only CONNECTED cancels
                // it.
                if (userId !in current.reconnectTimers) {
                    current.reconnectTimers[userId] =
                        timer(RECONNECT_TIMEOUT_MS) { it.participantGone(userId, EndReason.CONNECTION_LOST) }
                            .invoke(current)
                }
            }
            PeerState.CONNECTING, PeerState.CLOSED -> Unit
        }
    }

    private suspend fun sampleQuality(current: Session) {
        if (session !== current) return
        val participants = _state.value?.participants.orEmpty()
        val connected = participants.filter { it.status == ParticipantStatus.CONNECTED }
        // Peers with no link or with null stats are skipped. worst() of an empty list is UNKNOWN.
        val qualities = connected.mapNotNull { current.links[it.userId]?.stats()?.let(LinkQualityRule::of) }
        update(current) { it.copy(quality = LinkQualityRule.worst(qualities)) }
    }

    // --- Конец ---

    private suspend fun Session.end(reason: EndReason) {
        // A second end for the same session returns here, because session is cleared below.
        if (session !== this) return
        val finished = _state.value ?: return

        // Our own hangup, timeouts and failures send Hangup to every listed participant. DECLINED
        // sends Decline only for an incoming call. BUSY, MISSED and REMOTE_HANGUP send nothing.
        when (reason) {
            EndReason.HANGUP, EndReason.NO_ANSWER, EndReason.CONNECTION_LOST, EndReason.FAILED ->
                send(finished.participants.map { it.userId }, CallSignal.Hangup)
            EndReason.DECLINED -> if (finished.direction == CallDirection.INCOMING) {
                send(finished.participants.map { it.userId }, CallSignal.Decline)
            }
            else -> Unit
        }

        // Cleared so that timers, callbacks and signals arriving later fail the identity check.
        // Releasing the slot lets a new call be reserved.
        session = null
        reserved.set(false)
        ringTimer?.cancel()
        statsJob?.cancel()
        signalJob?.cancel()
        reconnectTimers.values.forEach { it.cancel() }
        inviteTimers.values.forEach { it.cancel() }
        links.values.forEach { it.close() }
        links.clear()
        peers.release()
        callId?.let { calls.leave(it) }

        val connected = finished.connectedAtMs
        // A call that ever connected is ANSWERED whatever the reason. Otherwise the reason maps
        // directly, and HANGUP, REMOTE_HANGUP, NO_ANSWER and CONNECTION_LOST all fall through to
        // NO_ANSWER.
        val outcome = when {
            connected != null -> CallOutcome.ANSWERED
            reason == EndReason.BUSY -> CallOutcome.BUSY
            reason == EndReason.DECLINED -> CallOutcome.DECLINED
            reason == EndReason.MISSED -> CallOutcome.MISSED
            reason == EndReason.FAILED -> CallOutcome.FAILED
            else -> CallOutcome.NO_ANSWER
        }
        // Example: an outgoing call whose start failed has no callId, so startedAtMs 1000 gives
        // the id "local-1000".
        val logId = callId ?: "local-${finished.startedAtMs}"
        // Duration is counted in whole seconds from the first connection and truncated, so 61 999
        // ms gives 61. peers lists everyone seen in the session, not only those still present.
        calls.record(
            CallLogEntry(
                id = logId,
                callId = logId,
                peers = everyone.values.toList(),
                direction = finished.direction,
                video = finished.video,
                outcome = outcome,
                startedAtMs = finished.startedAtMs,
                durationSec = connected?.let { (nowMs() - it) / 1_000 } ?: 0,
            ),
        )

        // Written directly because update() would now refuse, since session is already null.
        _state.value = finished.copy(
            phase = CallPhase.Ended(reason),
            mic = finished.mic,
            camera = false,
        )
        _notices.tryEmit(CallNotice.Ended(reason, _state.value ?: finished))

        // Входящий вызов, оставшийся без ответа, — уведомление о пропущенном.
        if (finished.direction == CallDirection.INCOMING && reason == EndReason.MISSED) {
            // Uses invitedAtMs, set in onIncoming from receivedAtMs. Only incoming sessions reach
            // this branch.
            caller?.let { id ->
                everyone[id]?.let { peer ->
                    _notices.tryEmit(
                        CallNotice.Missed(
                            peer = peer,
                            video = finished.video,
                            atMs = invitedAtMs,
                        ),
                    )
                }
            }
        }
    }

    // Через ms выполняет action в inbox, если сессия всё ещё та же.
    private fun timer(ms: Long, action: suspend (Session) -> Unit): (Session) -> Job = { current ->
        scope.launch {
            delay(ms)
            // The delay runs outside the inbox. Only the action is posted, and it is skipped if
            // the session has ended or been replaced.
            post { if (session === current) action(current) }
        }
    }

    private suspend fun Session.send(to: List<String>, signal: CallSignal) {
        // Nothing is sent before the call has an id, and an empty recipient list makes no server
        // call.
        val id = callId ?: return
        if (to.isNotEmpty()) calls.send(id, to, signal)
    }

    private fun others() = _state.value?.participants?.map { it.userId }.orEmpty()

    /** Фаза активного вызова следует из статусов участников. */
    private fun refreshPhase(current: Session) {
        // Only Active and Reconnecting are recomputed, so Calling, Ringing, Connecting and Ended
        // are never overwritten here. Example: one CONNECTED peer and one RECONNECTING peer keep
        // the phase Active.
        update(current) { st ->
            if (st.phase !is CallPhase.Active && st.phase != CallPhase.Reconnecting) return@update st
            when {
                st.participants.any { it.status == ParticipantStatus.CONNECTED } ->
                    st.copy(phase = CallPhase.Active)
                st.participants.any { it.status == ParticipantStatus.RECONNECTING } ->
                    st.copy(phase = CallPhase.Reconnecting)
                else -> st
            }
        }
    }

    private fun mediaState() = _state.value.let {
        // Falls back to mic on and camera off when no state exists.
        CallSignal.MediaState(mic = it?.mic ?: true, camera = it?.camera ?: false)
    }

    private suspend fun ensureParticipant(current: Session, userId: String, status: ParticipantStatus) {
        if (_state.value?.participants?.any { it.userId == userId } == true) return
        // getOrPut means each user is resolved at most once per session.
        val peer = current.everyone.getOrPut(userId) { resolvePeer(userId) }
        update(current) { it.copy(participants = it.participants + CallParticipant(peer, status)) }
    }

    private fun updateParticipant(current: Session, userId: String, change: (CallParticipant) -> CallParticipant) {
        update(current) { state ->
            state.copy(participants = state.participants.map { if (it.userId == userId) change(it) else it })
        }
    }

    private fun update(current: Session, change: (ActiveCallState) -> ActiveCallState) {
        // The single gate for state writes. Writes from a stale session are ignored, and a null
        // state stays null.
        if (session !== current) return
        _state.value = _state.value?.let(change)
    }

    // Per-call mutable data, used from inbox actions. A new instance is created for each call, and
    // end releases what it holds.
    internal class Session(
        val direction: CallDirection,
        val video: Boolean,
        var callId: String?,
        val caller: String?,
    ) {
        lateinit var me: String
        /**
         * Null until the first fetch in this session.
         */
        var iceServers: List<IceServer>? = null
        var invitedAtMs: Long = 0
        var ringTimer: Job? = null
        var signalJob: Job? = null
        var statsJob: Job? = null
        /**
         * Keyed by remote user id.
         */
        val links = LinkedHashMap<String, PeerLink>()
        /**
         * Holds candidates that arrived before a link existed for that sender, keyed by user id.
         */
        val pendingIce = mutableMapOf<String, MutableList<CallSignal.Ice>>()
        /**
         * Every peer seen in this call. Entries are kept after a peer leaves and are used for the
         * log entry.
         */
        val everyone = LinkedHashMap<String, CallPeer>()
        val reconnectTimers = mutableMapOf<String, Job>()
        val inviteTimers = mutableMapOf<String, Job>()
        val qualities = mutableMapOf<String, LinkQuality>()
    }

    companion object {
        /** Длительность ринга до авто-обрыва. */
        private const val RING_TIMEOUT_MS = Limits.CALL_RING_TIMEOUT_MS
        /** Потолок участников комнаты, включая себя. */
        private const val MAX_ROOM_MEMBERS = Limits.CALL_MAX_PARTICIPANTS
        private const val RECONNECT_TIMEOUT_MS = Limits.CALL_RECONNECT_TIMEOUT_MS
        private const val STATS_INTERVAL_MS = LinkQualityRule.INTERVAL_MS
    }
}
