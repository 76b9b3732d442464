/*
 * Holds the shared session, connection and event state for the client core, along with helpers
 * that turn chat ids into conversation refs and back. load restores the persisted session,
 * identity and flags, then starts the socket, outbox and uploads. signIn and afterLogin run after
 * a successful auth, while authLost and wipe tear the session down. The lateinit groups,
 * directory, chats, calls and media objects must be assigned before load, afterLogin or
 * afterConnect run. Outgoing payloads are stored as JSON job records, resolved to keyed
 * recipients, sealed into an envelope and sent over the socket or HTTP.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.ConnectionState
import dev.syvanex.zvonilka.client.core.api.FileStore
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.OutboxItem
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.StoredUser
import dev.syvanex.zvonilka.client.core.api.Transport
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.crypto.IdentityKeys
import dev.syvanex.zvonilka.crypto.PublicIdentity
import dev.syvanex.zvonilka.crypto.RecipientKey
import dev.syvanex.zvonilka.crypto.Sealer
import dev.syvanex.zvonilka.protocol.AuthResponse
import dev.syvanex.zvonilka.protocol.Bytes
import dev.syvanex.zvonilka.protocol.ClientFrame
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.DeviceKey
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.PublicKeysDto
import dev.syvanex.zvonilka.protocol.PublishKeysRequest
import dev.syvanex.zvonilka.protocol.RevokeReason
import dev.syvanex.zvonilka.protocol.SealContext
import dev.syvanex.zvonilka.protocol.protocolJson
import dev.syvanex.zvonilka.protocol.toBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * The avatar is not part of the session record, so it always starts null here.
 */
internal fun SessionRecord.toMe() = Me(
    userId = userId,
    login = login,
    nickname = nickname,
    avatarFile = null,
    isAdmin = isAdmin,
    deviceId = deviceId,
)

/** True when the user has a device id and both public keys. */
internal fun StoredUser.hasKeys(): Boolean =
    deviceId != null && x25519 != null && ed25519 != null

/** Group chat ids map to a group conversation, anything else to a DM with the peer. */
internal fun conversationOf(chatId: String): ConversationRef {
    val id = ChatId(chatId)
    id.groupId?.let { return ConversationRef.Group(it) }
    // A chat id that yields neither a group id nor a peer id still becomes a DM ref, with an empty
    // peer id.
    return ConversationRef.Dm(id.peerUserId ?: "")
}

/** Map an inbound conversation reference to the local chat id. A DM maps to the
 *  sender's chat only when it is addressed to us; network messages map to none. */
internal fun chatOf(conversation: ConversationRef, senderUserId: String, meId: String): String? =
    when (conversation) {
        is ConversationRef.Group -> ChatId.group(conversation.groupId).value
        is ConversationRef.Dm ->
            if (conversation.peerUserId == meId) ChatId.dm(senderUserId).value else null
        // A Network conversation has no local chat, so inbound network messages are not attached
        // to any chat.
        ConversationRef.Network -> null
    }

/** Dropped items are logged to stderr, never raised. */
internal fun logDrop(what: String, e: Throwable) {
    System.err.println("zvonilka-core: $what: $e")
}

/**
 * State and helpers shared by the split implementation objects.
 */
internal class Core(
    val config: ClientConfig,
    val store: LocalStore,
    val files: FileStore,
    val transport: Transport,
    val clock: Clock,
    val options: ImplOptions,
) {
    /**
     * Because of the SupervisorJob, one failing child coroutine does not cancel its siblings or
     * the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val session = MutableStateFlow<SessionState>(SessionState.LoggedOut)
    val connection = MutableStateFlow<ConnectionState>(ConnectionState.Connecting)
    /**
     * There is no replay, so events emitted while nobody collects are lost. The 1024-slot buffer
     * lets emit use tryEmit without suspending.
     */
    val events = MutableSharedFlow<ClientEvent>(replay = 0, extraBufferCapacity = 1024)

    /** The user must restore the keys from a backup; persisted under "account.needsRestore". */
    val needsRestore = MutableStateFlow(false)

    val base: String = config.baseUrl.trimEnd('/')

    // --- mutable session state (populated during load() and on auth) ---
    @Volatile var record: SessionRecord? = null
    @Volatile var identity: IdentityKeys? = null
    /**
     * Start of the current offline stretch. It is set by the first markOffline call and cleared by
     * markOnline.
     */
    @Volatile private var offlineSince: Long? = null
    @Volatile var networkAvailable: Boolean = true

    /** The device's network state, as [markOffline] reads it. */
    @JvmName("networkAvailableChanged")
    fun setNetworkAvailable(available: Boolean) {
        networkAvailable = available
    }

    lateinit var groups: GroupsImpl
    lateinit var directory: DirectoryImpl
    lateinit var chats: ChatsImpl
    lateinit var calls: CallsImpl
    lateinit var media: MediaImpl

    /**
     * The token is read from record on every request, so a sign-in or authLost takes effect
     * without rebuilding Http. Auth failures are routed to authLost.
     */
    val http = Http(base, transport, { record?.token }, { reason -> authLost(reason) })
    val socket: Socket = Socket(this)
    val receiver: Receiver = Receiver(this)
    val outbox = Outbox(this)

    fun now(): Long = clock.nowMs()

    /** Monotonic millisecond stamp so generated ids sort in creation order even within one ms. */
    private var lastStamp = 0L

    /** Next per-instance stamp for id generation. */
    @Synchronized fun stamp(): Long {
        // Never returns the same or a smaller value twice. With lastStamp 1000 and a clock reading
        // 1000, or an earlier time after a clock step back, it returns 1001.
        val n = maxOf(now(), lastStamp + 1)
        lastStamp = n
        return n
    }
    fun emit(event: ClientEvent) {
        // The result of tryEmit is ignored, so an event is dropped silently if the buffer is full.
        events.tryEmit(event)
    }
    fun wsUrl(): String = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") +
        "/api/v1/ws"

    fun markOnline() {
        offlineSince = null
        connection.value = ConnectionState.Online
    }
    fun markOffline() {
        // Only the first call of an offline stretch records the time. Later calls measure from
        // that same moment.
        val since = offlineSince ?: now().also { offlineSince = it }
        connection.value = when {
            !networkAvailable -> ConnectionState.Offline
            // When the device reports no network, the state stays Offline however long it lasts.
            // Otherwise, once UNREACHABLE_AFTER_MS has passed since offlineSince, it becomes
            // Unreachable carrying that start time.
            now() - since >= Limits.UNREACHABLE_AFTER_MS -> ConnectionState.Unreachable(since)
            else -> ConnectionState.Offline
        }
    }
    fun markReachable() {
        // Switches to Online only when the state is not already Online and socket.wantedNow()
        // returns false.
        if (connection.value != ConnectionState.Online && !socket.wantedNow()) markOnline()
    }

    // --- persistence helpers ---
    suspend fun load() {
        record = store.getValue(StoreKeys.SESSION)?.let {
            // A stored session that fails to decode leaves record null, which the rest of load
            // treats as logged out.
            runCatching { protocolJson.decodeFromString(SessionRecord.serializer(), it) }.getOrNull()
        }
        identity = loadIdentity()
        // Both flags are stored as "1" when set. setNeedsRestore(false) removes the key, so
        // anything else reads as false.
        needsRestore.value = store.getValue(StoreKeys.NEEDS_RESTORE) == "1"
        socket.fallback.value = store.getValue(StoreKeys.FALLBACK) == "1"
        // The session state is published before the socket learns of the auth change. Uploads
        // resume only when a session was restored.
        record?.let { session.value = SessionState.LoggedIn(it.toMe()) }
        socket.authChanged()
        outbox.kick()
        if (record != null) media.resumeUploads()
    }

    suspend fun loadIdentity(): IdentityKeys? =
        store.getValue(StoreKeys.IDENTITY)?.let {
            // A missing or undecodable identity yields null rather than an exception.
            runCatching { IdentityKeys.import(Bytes.fromBase64(it).toByteArray()) }.getOrNull()
        }

    suspend fun setIdentity(keys: IdentityKeys) {
        // The keys are persisted before the in-memory field is updated, so a failing store write
        // leaves identity unchanged.
        store.putValue(StoreKeys.IDENTITY, keys.export().toBytes().toBase64())
        identity = keys
    }

    suspend fun setNeedsRestore(value: Boolean) {
        store.putValue(StoreKeys.NEEDS_RESTORE, if (value) "1" else null)
        needsRestore.value = value
    }

    // --- login / session ---
    suspend fun signIn(auth: AuthResponse) {
        // wipe local data if this sign-in is for a different account than the stored one
        val previous = store.getValue(StoreKeys.ACCOUNT)
        // Signing in as a different account clears the store, the files and the in-memory
        // identity. The later loadIdentity then reads from the wiped store.
        if (previous != null && previous != auth.me.userId) {
            store.wipe()
            files.wipe()
            identity = null
        }
        val rec = SessionRecord(
            token = auth.sessionToken,
            userId = auth.me.userId,
            login = auth.me.login,
            nickname = auth.me.nickname,
            isAdmin = auth.me.isAdmin,
            deviceId = auth.me.deviceId,
        )
        store.putValue(StoreKeys.ACCOUNT, rec.userId)
        store.putValue(StoreKeys.SESSION, protocolJson.encodeToString(SessionRecord.serializer(), rec))
        record = rec
        // For the same account, an identity already in memory is kept and not reloaded.
        if (identity == null) identity = loadIdentity()
        session.value = SessionState.LoggedIn(rec.toMe())
    }

    suspend fun updateMe(rec: SessionRecord) {
        store.putValue(StoreKeys.SESSION, protocolJson.encodeToString(SessionRecord.serializer(), rec))
        record = rec
        session.value = SessionState.LoggedIn(rec.toMe())
    }

    suspend fun publishKeys(keys: IdentityKeys): Outcome<Unit> =
        http.unit(
            HttpMethod.PUT,
            "/api/v1/me/keys",
            protocolJson.encodeToString(
                PublishKeysRequest.serializer(),
                PublishKeysRequest(PublicKeysDto(keys.public.x25519.toBytes(), keys.public.ed25519.toBytes())),
            ),
        )

    suspend fun afterLogin() {
        // The stored ETAG value is cleared before the directory and groups are refreshed for the
        // new login.
        store.putValue(StoreKeys.ETAG, null)
        directory.refresh()
        groups.refresh()
        socket.authChanged()
        outbox.kick()
    }

    suspend fun afterConnect() {
        directory.refresh()
        groups.refresh()
        receiver.syncPending()
        outbox.kick()
        media.resumeUploads()
    }

    /** Drops the session the server no longer accepts; a non-null reason marks it as revoked. */
    suspend fun authLost(reason: RevokeReason?) {
        // Returns early when already logged out, so repeated auth failures emit at most one
        // SessionRevoked event. Unlike wipe, it keeps the identity and local data.
        if (record == null) return
        record = null
        store.putValue(StoreKeys.SESSION, null)
        session.value = if (reason != null) SessionState.Revoked(reason) else SessionState.LoggedOut
        if (reason != null) emit(ClientEvent.SessionRevoked(reason))
        socket.authChanged()
    }

    suspend fun wipe() {
        // Unlike authLost, this drops the identity and all stored data and files, and it emits no
        // event.
        record = null
        identity = null
        store.wipe()
        files.wipe()
        needsRestore.value = false
        session.value = SessionState.LoggedOut
        socket.authChanged()
    }

    // --- outbox ---
    suspend fun enqueue(job: JobRecord, chatId: String?, messageId: String?) {
        // One stamp serves as the id seed, the creation time and the first attempt time, so the
        // new item is due at once and its id sorts after earlier items.
        val t = stamp()
        store.enqueueOutbox(
            OutboxItem(
                id = uuid7(t),
                messageId = messageId,
                chatId = chatId,
                job = protocolJson.encodeToString(JobRecord.serializer(), job),
                attempts = 0,
                createdAtMs = t,
                nextAttemptAtMs = t,
            ),
        )
        outbox.kick()
    }

    suspend fun enqueuePayload(payload: Payload, delivery: Delivery, chatId: String?, to: List<String>? = null) {
        enqueue(
            JobRecord(kind = "payload", payload = protocolJson.encodeToString(Payload.serializer(), payload), delivery = delivery, to = to),
            chatId,
            null,
        )
    }

    // --- crypto ---
    /**
     * Resolve the active recipients, refreshing the directory once when fewer of them have keys than
     * there are intended user ids. Returns null when not logged in or when no DM recipient has keys;
     * otherwise only keyed recipients are sealed to.
     */
    suspend fun recipients(conversation: ConversationRef, to: List<String>?): List<StoredUser>? {
        val me = record ?: return null

        // intended user ids, without duplicates and without ourselves
        suspend fun ids(): List<String> =
            (to ?: when (conversation) {
                is ConversationRef.Dm -> listOf(conversation.peerUserId)
                is ConversationRef.Group -> store.group(conversation.groupId)?.members?.map { it.userId } ?: emptyList()
                // A Network send without an explicit list targets every user currently in the
                // store.
                ConversationRef.Network -> store.observeUsers().first().map { it.userId }
            }).distinct().filter { it != me.userId }

        suspend fun resolve(): List<StoredUser> =
            ids().mapNotNull { store.user(it) }.filter { it.status == "ACTIVE" }

        var rs = resolve()
        val network = conversation == ConversationRef.Network && to == null
        // ids() is evaluated again here, so group membership is re-read. For a group of three
        // others with two keyed, the directory is refreshed once and the two keyed users are
        // sealed to. A Network broadcast without a list never triggers a refresh.
        if (!network && rs.count { it.hasKeys() } < ids().size) {
            directory.refresh()
            rs = resolve()
        }
        // Null is returned only when a DM peer was resolved but has no keys. A peer that is
        // unknown or inactive yields an empty list instead.
        if (conversation is ConversationRef.Dm && rs.isNotEmpty() && rs.none { it.hasKeys() }) return null
        return rs.filter { it.hasKeys() }
    }

    @Throws(RetryLater::class)
    fun seal(payload: Payload, delivery: Delivery, recipients: List<StoredUser>): Envelope {
        val me = record ?: throw RetryLater()
        val keys = identity ?: throw RetryLater()
        // Recipients lacking a device id or either key, or whose keys fail to build into a
        // RecipientKey, are skipped silently.
        val targets = recipients.mapNotNull { u ->
            val d = u.deviceId
            val x = u.x25519
            val e = u.ed25519
            if (d == null || x == null || e == null) null
            else runCatching { RecipientKey(d, PublicIdentity(x, e)) }.getOrNull()
        }
        val payloadBytes = protocolJson.encodeToString(Payload.serializer(), payload).encodeToByteArray()
        // The seal context is built from the message id and conversation, which also appear in the
        // envelope.
        val sealed = Sealer.seal(payloadBytes, keys, targets, SealContext.of(payload.messageId, payload.conversation))
        return Envelope(
            envelopeId = payload.messageId,
            conversation = payload.conversation,
            senderUserId = me.userId,
            senderDeviceId = me.deviceId,
            payload = sealed.ciphertext.toBytes(),
            keys = sealed.keys.map { DeviceKey(it.deviceId, it.wrapped.toBytes()) },
            signature = sealed.signature.toBytes(),
            delivery = delivery,
        )
    }

    /** Send one payload now: ephemeral over the socket, everything else over HTTP. */
    suspend fun sendNow(payload: Payload, delivery: Delivery, to: List<String>?): Outcome<Unit> {
        if (record == null) return Outcome.Err(ZvonError.NotLoggedIn)
        // A null recipient list, meaning not logged in or a keyless DM peer, is reported as
        // NotFound.
        val rs = recipients(payload.conversation, to) ?: return Outcome.Err(ZvonError.NotFound)
        val envelope = try {
            seal(payload, delivery, rs)
        } catch (later: RetryLater) {
            // A missing record or identity during sealing is reported as NotLoggedIn.
            return Outcome.Err(ZvonError.NotLoggedIn)
        }
        if (delivery == Delivery.EPHEMERAL)
            // Ephemeral payloads are sent once over the socket and never queued. A false result
            // from socket.send becomes a Network error.
            return if (socket.send(ClientFrame.Send(envelope))) Outcome.Ok(Unit) else Outcome.Err(ZvonError.Network)
        return http.unit(HttpMethod.POST, "/api/v1/messages", protocolJson.encodeToString(Envelope.serializer(), envelope))
    }
}
