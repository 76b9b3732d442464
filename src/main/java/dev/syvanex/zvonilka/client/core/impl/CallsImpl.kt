package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.CallDirection
import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.CallOutcome
import dev.syvanex.zvonilka.client.core.api.CallPeer
import dev.syvanex.zvonilka.client.core.api.CallRoom
import dev.syvanex.zvonilka.client.core.api.CallSignalEvent
import dev.syvanex.zvonilka.client.core.api.CallsApi
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.IceServer
import dev.syvanex.zvonilka.client.core.api.IncomingCall
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.StoredCall
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.CallInviteRequest
import dev.syvanex.zvonilka.protocol.CallRoomDto
import dev.syvanex.zvonilka.protocol.CallSignal
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.CreateCallRequest
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.TurnResponse
import dev.syvanex.zvonilka.protocol.protocolJson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** The call control plane and log, over the instance `/api/v1/calls` endpoints. */
internal class CallsImpl(internal val core: Core) : CallsApi {

    // Incoming calls; the replay buffer lets a late subscriber still see them.
    private val incomingFlow = MutableSharedFlow<IncomingCall>(replay = 16, extraBufferCapacity = 64)

    /**
     * Entries are created per call id and never removed, so each flow keeps up to 256 replayed
     * signals for the process lifetime.
     */
    private val signalFlows = ConcurrentHashMap<String, MutableSharedFlow<CallSignalEvent>>()

    // One signal flow per call id, created on first use.
    private fun flowFor(callId: String): MutableSharedFlow<CallSignalEvent> =
        signalFlows.getOrPut(callId) { MutableSharedFlow(replay = 256, extraBufferCapacity = 256) }

    /** Signals received for one call. */
    override fun signals(callId: String): Flow<CallSignalEvent> = flowFor(callId)

    /**
     * The last room state seen per call id; invite() reads it to build a busy callee's
     * participants and video flag.
     */
    private val rooms = ConcurrentHashMap<String, CallRoomDto>()

    // Joined calls, and ringing calls with the time their ring started.
    // Together they set the socket's call count.
    private val active: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Values are server timestamps of the ring start; the socket call count uses only the number
     * of entries.
     */
    private val ringing = ConcurrentHashMap<String, Long>()

    private fun updateSocket() {
        // The count is the number of joined and ringing calls; a call id in both sets, as when
        // another participant invites to a call already joined here, is counted once.
        core.socket.calls.value = (active + ringing.keys).size
    }

    private fun enter(callId: String) {
        active += callId
        ringing.remove(callId)
        updateSocket()
    }

    private fun exit(callId: String) {
        active -= callId
        ringing.remove(callId)
        updateSocket()
    }

    private fun ring(callId: String, serverTsMs: Long) {
        ringing[callId] = serverTsMs
        updateSocket()
        // Self-clean past the 45s invite TTL in case no hangup ever lands.
        val remainingMs = (Limits.CALL_RING_TIMEOUT_MS - (core.now() - serverTsMs))
            .coerceAtLeast(0L)
        // The timer is never cancelled; it ends only its own ring, so an earlier ring of the same
        // call id that expires leaves a later ring of that id alone.
        core.scope.launch {
            delay(remainingMs)
            if (ringing.remove(callId, serverTsMs)) updateSocket()
        }
    }

    /** Drops a ringing call and updates the socket's call count. */
    internal fun stopRinging(callId: String) {
        // The count is only pushed when an entry was actually removed, so repeated hangups or
        // timer firings leave it alone.
        if (ringing.remove(callId) != null) updateSocket()
    }

    /**
     * Invites already handled, keyed by call id and sender, for the process
     * lifetime, so a replayed invite does not ring again.
     */
    private val seenInvites: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private companion object {
        const val RING_RELEASE_DELAY_MS = 1000L
    }

    /**
     * A call already joined here is filtered out, so replayed invites for it do not surface again
     * once this device is in it.
     */
    override val incoming: Flow<IncomingCall> =
        incomingFlow.filter { it.callId !in active }

    // Send one invite to a peer inside a Dm envelope; `ring` picks the call
    // delivery lane over the message lane. `participants` is the full set
    // the peer should see.
    private suspend fun sendInvite(
        callId: String,
        toUserId: String,
        video: Boolean,
        participants: List<String>,
        ring: Boolean,
    ) {
        val payload = Payload.Call(
            messageId = uuid7(core.now()),
            conversation = ConversationRef.Dm(toUserId),
            callId = callId,
            signal = CallSignal.Invite(video = video, participants = participants),
        )
        core.sendNow(payload, if (ring) Delivery.CALL else Delivery.MESSAGE, listOf(toUserId))
    }

    // -- Control plane -----------------------------------------------------

    override suspend fun start(userIds: List<String>, video: Boolean): Outcome<CallRoom> {
        val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
        // The caller is dropped from the invitees, and duplicates are removed, so no one is
        // invited twice or rung by their own start.
        val invitees = userIds.distinct().filter { it != me.userId }
        val result = core.http.call(
            HttpMethod.POST, "/api/v1/calls",
            protocolJson.encodeToString(CreateCallRequest(video = video, inviteeUserIds = invitees)),
        ) {
            protocolJson.decodeFromString<CallRoomDto>(it.body.decodeToString())
        }
        // When the server reports a busy user, still send non-ringing
        // invites under a locally minted call id.
        if (result is Outcome.Err) {
            if (result.error == ZvonError.UserBusy) {
                // This id is unknown to the server, so the non-ringing invites refer to a call
                // nobody can join; the error is still returned to the caller.
                val localId = uuid7(core.now())
                invitees.forEach { sendInvite(localId, it, video, participants = listOf(me.userId) + invitees, ring = false) }
            }
            return result
        }
        // The Err branch has returned, so the cast cannot fail.
        val room = (result as Outcome.Ok).value
        rooms[room.callId] = room
        enter(room.callId)
        // Example: participants [a] and invited [b, c] give [a, b, c]; an id in both lists appears
        // once.
        val participants = (room.participantUserIds + room.invitedUserIds).distinct()
        // Only the invitees the server actually invited are rung.
        invitees.forEach {
            sendInvite(room.callId, it, video, participants, ring = it in room.invitedUserIds)
        }
        return Outcome.Ok(CallRoom(room.callId, participants, video))
    }

    override suspend fun invite(callId: String, userId: String): Outcome<CallRoom> {
        val result = core.http.call(
            HttpMethod.POST, ApiPaths.callInvite(callId),
            protocolJson.encodeToString(CallInviteRequest(userId)),
        ) { protocolJson.decodeFromString<CallRoomDto>(it.body.decodeToString()) }
        if (result is Outcome.Err) {
            // As in start(): a busy callee still gets a non-ringing invite,
            // with the participants this device already knew for the room.
            if (result.error == ZvonError.UserBusy) {
                val known = rooms[callId]
                // With no known room this is just [userId], and video falls back to false.
                val participants = (known?.participantUserIds ?: emptyList()) + userId
                sendInvite(callId, userId, known?.video ?: false, participants, ring = false)
            }
            return result
        }
        val room = (result as Outcome.Ok).value
        rooms[callId] = room
        val participants = (room.participantUserIds + room.invitedUserIds).distinct()
        sendInvite(callId, userId, room.video, participants, ring = true)
        return Outcome.Ok(CallRoom(callId, participants, room.video))
    }

    override suspend fun join(callId: String): Outcome<CallRoom> {
        val result = core.http.call(HttpMethod.POST, ApiPaths.callJoin(callId)) {
            protocolJson.decodeFromString<CallRoomDto>(it.body.decodeToString())
        }
        if (result is Outcome.Err) return result
        val room = (result as Outcome.Ok).value
        rooms[callId] = room
        enter(callId)
        return Outcome.Ok(CallRoom(callId, (room.participantUserIds + room.invitedUserIds).distinct(), room.video))
    }

    override suspend fun send(callId: String, toUserIds: List<String>, signal: CallSignal): Outcome<Unit> {
        // A local decline or hangup ends this device's ring at once, not after the delay used for
        // the same signals from a peer.
        if (signal == CallSignal.Decline || signal == CallSignal.Hangup) stopRinging(callId)
        // Best effort per peer; report the last hard failure.
        var result: Outcome<Unit> = Outcome.Ok(Unit)
        // One envelope per distinct peer, each with its own message id, so a failure for one peer
        // does not stop the rest.
        for (peer in toUserIds.distinct()) {
            val payload = Payload.Call(uuid7(core.now()), ConversationRef.Dm(peer), callId, signal)
            val sent = core.sendNow(payload, Delivery.SILENT, listOf(peer))
            if (sent is Outcome.Err) result = sent
        }
        return result
    }

    override suspend fun leave(callId: String) {
        // The local exit happens whatever the server returns, so a failed leave still frees this
        // device's call count.
        core.http.unit(HttpMethod.POST, ApiPaths.callLeave(callId))
        exit(callId)
    }

    override suspend fun iceServers(): Outcome<List<IceServer>> =
        core.http.call(HttpMethod.GET, "/api/v1/turn") {
            protocolJson.decodeFromString<TurnResponse>(it.body.decodeToString()).let { r ->
                r.iceServers.map { s -> IceServer(s.urls, s.username, s.credential) }
            }
        }

    // -- Call log ----------------------------------------------------------

    override val log: Flow<List<CallLogEntry>> =
        core.store.observeCallLog().map { rows -> rows.map { entry(it) } }

    internal suspend fun entry(c: StoredCall) = CallLogEntry(
        id = c.id,
        callId = c.callId,
        peers = c.peerUserIds.map { peer(it) },
        direction = if (c.outgoing) CallDirection.OUTGOING else CallDirection.INCOMING,
        video = c.video,
        outcome = runCatching { CallOutcome.valueOf(c.outcome) }.getOrDefault(CallOutcome.FAILED),
        startedAtMs = c.startedAtMs,
        durationSec = c.durationSec,
    )

    private suspend fun peer(userId: String) = CallPeer(
        userId = userId,
        nickname = core.directory.nickname(userId),
        avatarFile = core.directory.avatarOf(userId),
    )

    override suspend fun record(entry: CallLogEntry) {
        core.store.upsertCall(
            StoredCall(
                id = entry.id,
                callId = entry.callId,
                peerUserIds = entry.peers.map { it.userId },
                outgoing = entry.direction == CallDirection.OUTGOING,
                video = entry.video,
                outcome = entry.outcome.name,
                startedAtMs = entry.startedAtMs,
                durationSec = entry.durationSec,
            ),
        )
    }

    // -- Inbound routing (called from Receiver) ----------------------------

    suspend fun onCall(envelope: Envelope, p: Payload.Call) {
        val fromUserId = envelope.senderUserId
        when (val signal = p.signal) {
            is CallSignal.Invite -> {
                // A repeated invite from the same sender for the same call
                // is not a new event.
                if (!seenInvites.add("${p.callId}/$fromUserId")) return
                // Without a server timestamp the invite counts as sent now, so it always falls
                // inside the ring window.
                val ts = envelope.serverTs ?: core.now()
                // Ringing needs both the call delivery lane and an age of at most 45s; an invite
                // sent on the message lane, as for a busy user, is only logged as missed.
                val valid = envelope.delivery == Delivery.CALL &&
                    (core.now() - ts) <= Limits.CALL_RING_TIMEOUT_MS
                if (valid) {
                    // Still within the ring window: ring and surface the call.
                    ring(p.callId, ts)
                    // The ring starts before the offer is emitted, so a collector reacting to it
                    // already sees the call counted.
                    val offer = IncomingCall(p.callId, peer(fromUserId), signal.video, signal.participants, ts)
                    incomingFlow.emit(offer)
                    core.emit(ClientEvent.IncomingCallEvent(offer))
                } else {
                    // An expired or non-ringing invite is logged as a
                    // missed call.
                    val missed = CallLogEntry(
                        id = uuid7(core.now()),
                        callId = p.callId,
                        peers = listOf(peer(fromUserId)),
                        direction = CallDirection.INCOMING,
                        video = signal.video,
                        outcome = CallOutcome.MISSED,
                        startedAtMs = ts,
                        durationSec = 0,
                    )
                    // The stored entry gets a fresh id, so every expired invite for a new call id
                    // or sender adds its own log row.
                    record(missed)
                    core.emit(ClientEvent.MissedCall(missed))
                }
            }
            else -> {
                // Every other signal goes to the collectors of this call id.
                flowFor(p.callId).emit(CallSignalEvent(p.callId, fromUserId, signal))
                // Stop ringing shortly after a hangup or decline.
                if (signal == CallSignal.Hangup || signal == CallSignal.Decline) {
                    core.scope.launch {
                        delay(RING_RELEASE_DELAY_MS)
                        stopRinging(p.callId)
                    }
                }
            }
        }
    }

    fun onRoom(room: CallRoomDto) {
        rooms[room.callId] = room
        // Leave the call locally once it ended or this user is no longer
        // one of its participants.
        val mine = core.record?.userId ?: return
        // Only a call this device has joined is left; a room update for a ringing call leaves the
        // ring to its timer or a hangup.
        if (room.callId in active && (room.endedAtMs != null || mine !in room.participantUserIds)) {
            exit(room.callId)
        }
    }
}
