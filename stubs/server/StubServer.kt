// STAND-IN: a small in-memory replacement for the Zvonilka server, which is not in this repository
// and cannot be had. It implements only what client/core/impl calls (protocol/ApiPaths, the DTOs,
// ClientFrame/ServerFrame) and does the real work in memory. Test-only; never part of the app.
package dev.syvanex.zvonilka.stubs.server

import dev.syvanex.zvonilka.protocol.AccountStatus
import dev.syvanex.zvonilka.protocol.AckRequest
import dev.syvanex.zvonilka.protocol.AddMembersRequest
import dev.syvanex.zvonilka.protocol.AdminUserDto
import dev.syvanex.zvonilka.protocol.AdminUsersResponse
import dev.syvanex.zvonilka.protocol.ApiError
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.AuthResponse
import dev.syvanex.zvonilka.protocol.BlobDto
import dev.syvanex.zvonilka.protocol.CallInviteRequest
import dev.syvanex.zvonilka.protocol.CallRoomDto
import dev.syvanex.zvonilka.protocol.ChangePasswordRequest
import dev.syvanex.zvonilka.protocol.ClientFrame
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.CreateBlobRequest
import dev.syvanex.zvonilka.protocol.CreateCallRequest
import dev.syvanex.zvonilka.protocol.CreateGroupRequest
import dev.syvanex.zvonilka.protocol.CreateInviteResponse
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.DirectoryResponse
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.ErrorCode
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.GroupMemberDto
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.GroupsResponse
import dev.syvanex.zvonilka.protocol.IceServerDto
import dev.syvanex.zvonilka.protocol.InviteCheckResponse
import dev.syvanex.zvonilka.protocol.InviteDto
import dev.syvanex.zvonilka.protocol.InviteInvalidReason
import dev.syvanex.zvonilka.protocol.InvitesResponse
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.LoginRequest
import dev.syvanex.zvonilka.protocol.MeDto
import dev.syvanex.zvonilka.protocol.PendingResponse
import dev.syvanex.zvonilka.protocol.PublicKeysDto
import dev.syvanex.zvonilka.protocol.PublishKeysRequest
import dev.syvanex.zvonilka.protocol.PushSettingsRequest
import dev.syvanex.zvonilka.protocol.RegisterRequest
import dev.syvanex.zvonilka.protocol.ReleaseDto
import dev.syvanex.zvonilka.protocol.ResetCheckResponse
import dev.syvanex.zvonilka.protocol.ResetLinkResponse
import dev.syvanex.zvonilka.protocol.ResetPasswordRequest
import dev.syvanex.zvonilka.protocol.ResetPasswordResponse
import dev.syvanex.zvonilka.protocol.RevokeReason
import dev.syvanex.zvonilka.protocol.SendEnvelopeResponse
import dev.syvanex.zvonilka.protocol.ServerFrame
import dev.syvanex.zvonilka.protocol.SetAdminRequest
import dev.syvanex.zvonilka.protocol.SetRoleRequest
import dev.syvanex.zvonilka.protocol.TurnResponse
import dev.syvanex.zvonilka.protocol.UpdateNicknameRequest
import dev.syvanex.zvonilka.protocol.UserDto
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.Violation
import dev.syvanex.zvonilka.protocol.protocolJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The release `/app/latest` offers and `/download/zvonilka.apk` serves. */
class StubRelease(val versionCode: Int, val versionName: String, val apk: ByteArray, val notes: String = "")

/**
 * The server stand-in: REST under `/api/v1` and the socket `/api/v1/ws`, all state in memory.
 * [start] binds 127.0.0.1 on [port] (0: a free one) and makes one admin invite ([adminInviteToken]).
 */
class StubServer(
    private val port: Int = 0,
    private val release: StubRelease? = null,
    private val ringTimeoutMs: Long = Limits.CALL_RING_TIMEOUT_MS,
    private val iceServers: List<IceServerDto> = emptyList(),
    private val clock: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    private val server = MockWebServer()
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server-timers").apply { isDaemon = true } }
    private val lock = Any()
    private val random = SecureRandom()
    private val releasedAtMs = clock()

    lateinit var baseUrl: String
        private set
    lateinit var adminInviteToken: String
        private set
    val adminInviteUrl: String get() = baseUrl + ApiPaths.invitePage(adminInviteToken)

    private class User(
        val userId: String, val login: String, var nickname: String, var isAdmin: Boolean,
        var salt: ByteArray, var passwordHash: String, val invitedBy: String?, val createdAtMs: Long,
    ) {
        var status = AccountStatus.ACTIVE
        var deviceId: String? = null
        var keys: PublicKeysDto? = null
        var failures = 0
        var lockedUntilMs = 0L
        var fcmToken: String? = null
        var fallback = false
    }

    private class Session(val token: String, val userId: String, val deviceId: String)
    private class Invite(val id: String, val token: String, val createdBy: String?, val createdAtMs: Long, val expiresAtMs: Long, val makesAdmin: Boolean) {
        var used = false
        var revoked = false
    }
    private class ResetLink(val token: String, val userId: String, val expiresAtMs: Long) { var used = false }
    private class Group(val id: String, val createdBy: String, val createdAtMs: Long) { val members = LinkedHashMap<String, GroupMemberDto>() }
    private class Blob(val id: String, val owner: String, val size: Long, val recipients: Set<String>, val permanent: Boolean) {
        val chunks = arrayOfNulls<ByteArray>(((size + Limits.BLOB_CHUNK_SIZE - 1) / Limits.BLOB_CHUNK_SIZE).toInt())
        val downloadedBy = HashSet<String>()
        val chunksDone get() = chunks.indexOfFirst { it == null }.let { if (it < 0) chunks.size else it }
        val complete get() = chunksDone == chunks.size
    }
    private class Room(val id: String, val createdBy: String, val video: Boolean) {
        val participants = LinkedHashSet<String>()
        val invited = LinkedHashSet<String>()
        var endedAtMs: Long? = null
    }
    private class Conn(val session: Session, val ws: WebSocket)
    private class Fail(val status: Int, val error: ApiError) : Exception(error.message)

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val revoked = HashMap<String, RevokeReason>()
    private val invites = LinkedHashMap<String, Invite>()
    private val resets = HashMap<String, ResetLink>()
    private val groups = LinkedHashMap<String, Group>()
    private val blobs = HashMap<String, Blob>()
    private val rooms = HashMap<String, Room>()
    private val conns = ArrayList<Conn>()
    /** deviceId → its unacked envelopes, oldest first. */
    private val pending = HashMap<String, LinkedHashMap<String, Envelope>>()
    /** envelopeId → the answer already given, so a resend is accepted once. */
    private val accepted = HashMap<String, SendEnvelopeResponse>()
    /** userId → ids of its envelopes that could not be kept, told on its next socket. */
    private val expiredFor = HashMap<String, MutableList<String>>()
    private var directoryVersion = 1

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer queues every request for takeRequest(); drop them so chunks don't pile up.
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return try {
                    synchronized(lock) { handle(request) }
                } catch (f: Fail) {
                    json(f.status, ApiError.serializer(), f.error)
                } catch (e: SerializationException) {
                    json(400, ApiError.serializer(), ApiError(ErrorCode.VALIDATION, e.message ?: "Некорректный запрос"))
                } catch (e: IllegalArgumentException) {
                    json(400, ApiError.serializer(), ApiError(ErrorCode.VALIDATION, e.message ?: "Некорректный запрос"))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        adminInviteToken = synchronized(lock) { newInvite(null, makesAdmin = true).token }
        return this
    }

    override fun close() {
        timers.shutdownNow()
        synchronized(lock) { conns.toList().forEach { it.ws.close(1001, null) } }
        server.shutdown()
    }

    // -- plumbing -------------------------------------------------------------

    private fun id() = UUID.randomUUID().toString()
    private fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun hash(salt: ByteArray, password: String): String =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.encodeToByteArray()) }.joinToString("") { "%02x".format(it) }

    private fun statusOf(code: ErrorCode) = when (code) {
        ErrorCode.UNAUTHORIZED, ErrorCode.SESSION_REVOKED -> 401
        ErrorCode.FORBIDDEN, ErrorCode.NOT_A_MEMBER -> 403
        ErrorCode.NOT_FOUND -> 404
        ErrorCode.LOGIN_TAKEN, ErrorCode.NICKNAME_TAKEN, ErrorCode.LAST_ADMIN, ErrorCode.CALL_FULL,
        ErrorCode.USER_BUSY, ErrorCode.CONFLICT -> 409
        ErrorCode.TOO_LARGE -> 413
        ErrorCode.LOGIN_LOCKED, ErrorCode.RATE_LIMITED -> 429
        ErrorCode.INTERNAL -> 500
        else -> 400
    }

    private fun fail(code: ErrorCode, message: String, field: FormField? = null, retryAtMs: Long? = null,
                     inviteReason: InviteInvalidReason? = null, revokeReason: RevokeReason? = null): Nothing =
        throw Fail(statusOf(code), ApiError(code, message, field, retryAtMs, inviteReason, revokeReason))

    private fun validate(v: Violation?) { if (v != null) fail(ErrorCode.VALIDATION, v.message, v.field) }

    private fun <T> json(status: Int, serializer: KSerializer<T>, value: T): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(protocolJson.encodeToString(serializer, value))

    private fun <T> ok(serializer: KSerializer<T>, value: T) = json(200, serializer, value)
    private fun noContent() = MockResponse().setResponseCode(204)
    private fun <T> RecordedRequest.read(serializer: KSerializer<T>): T = protocolJson.decodeFromString(serializer, body.readUtf8())

    private fun auth(r: RecordedRequest): Session {
        val t = r.getHeader("authorization")?.removePrefix("Bearer ")?.trim()
            ?: fail(ErrorCode.UNAUTHORIZED, "Нет сессии")
        revoked[t]?.let { fail(ErrorCode.SESSION_REVOKED, "Сессия отозвана", revokeReason = it) }
        return sessions[t] ?: fail(ErrorCode.UNAUTHORIZED, "Нет сессии")
    }

    private fun adminUser(s: Session): User = users.getValue(s.userId).also { if (!it.isAdmin) fail(ErrorCode.FORBIDDEN, "Только для администратора") }
    private fun user(id: String) = users[id]?.takeIf { it.status != AccountStatus.DELETED } ?: fail(ErrorCode.NOT_FOUND, "Нет такого пользователя")

    private fun send(userIds: Collection<String>, frame: ServerFrame) {
        val text = protocolJson.encodeToString(ServerFrame.serializer(), frame)
        conns.filter { it.session.userId in userIds }.forEach { it.ws.send(text) }
    }

    private fun directoryChanged() {
        directoryVersion++
        val text = protocolJson.encodeToString(ServerFrame.serializer(), ServerFrame.DirectoryChanged(etag()))
        conns.forEach { it.ws.send(text) }
    }

    private fun etag() = "\"d$directoryVersion\""

    /** Ends every session of [userId]; the socket hears why before it closes, REST gets a 401 with [reason]. */
    private fun revoke(userId: String, reason: RevokeReason?) {
        sessions.values.filter { it.userId == userId }.forEach { s ->
            sessions.remove(s.token)
            if (reason != null) revoked[s.token] = reason
            conns.filter { it.session === s }.forEach { c ->
                if (reason != null) c.ws.send(protocolJson.encodeToString(ServerFrame.serializer(), ServerFrame.SessionRevoked(reason)))
                c.ws.close(1000, null)
                conns.remove(c)
            }
        }
    }

    private fun newSession(u: User): Session {
        val s = Session(token(), u.userId, id())
        sessions[s.token] = s
        return s
    }

    private fun me(u: User, s: Session) = MeDto(u.userId, u.login, u.nickname, u.isAdmin, s.deviceId)

    // -- routing --------------------------------------------------------------

    private fun handle(r: RecordedRequest): MockResponse {
        val path = (r.path ?: "/").substringBefore('?')
        val query = (r.path ?: "").substringAfter('?', "")
        val m = r.method ?: "GET"
        if (m == "GET" && path == ApiPaths.APK_DOWNLOAD) {
            return release?.let { MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it.apk)) }
                ?: MockResponse().setResponseCode(404)
        }
        if (!path.startsWith(ApiPaths.PREFIX + "/")) fail(ErrorCode.NOT_FOUND, "Нет такого адреса")
        val s = path.removePrefix(ApiPaths.PREFIX + "/").split('/')
        fun on(method: String, pattern: String): Boolean {
            val p = pattern.split('/')
            return method == m && p.size == s.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        }
        return when {
            on("GET", "ws") -> socket(auth(r))
            on("GET", "invites/*") -> checkInvite(s[1])
            on("POST", "auth/register") -> register(r.read(RegisterRequest.serializer()))
            on("POST", "auth/login") -> login(r.read(LoginRequest.serializer()))
            on("GET", "resets/*") -> resets[s[1]]?.takeIf { valid(it) }
                .let { ok(ResetCheckResponse.serializer(), ResetCheckResponse(it != null, it?.let { l -> users[l.userId]?.login })) }
            on("POST", "auth/reset") -> resetPassword(r.read(ResetPasswordRequest.serializer()))
            on("GET", "app/latest") -> release?.let {
                ok(ReleaseDto.serializer(), ReleaseDto(it.versionCode, it.versionName, it.apk.size.toLong(),
                    MessageDigest.getInstance("SHA-256").digest(it.apk).joinToString("") { b -> "%02x".format(b) },
                    it.notes, ApiPaths.APK_DOWNLOAD, releasedAtMs))
            } ?: noContent()
            else -> authed(auth(r), r, m, s, ::on, query)
        }
    }

    private fun authed(me: Session, r: RecordedRequest, m: String, s: List<String>, on: (String, String) -> Boolean, query: String): MockResponse {
        val u = users.getValue(me.userId)
        return when {
            on("POST", "auth/logout") -> { revoke(me.userId, null); noContent() }
            on("POST", "auth/password") -> {
                val req = r.read(ChangePasswordRequest.serializer())
                if (hash(u.salt, req.oldPassword) != u.passwordHash) fail(ErrorCode.BAD_CREDENTIALS, "Неверный пароль", FormField.PASSWORD)
                validate(Validator.password(req.newPassword, FormField.NEW_PASSWORD))
                setPassword(u, req.newPassword)
                noContent()
            }
            on("PUT", "me/keys") -> {
                u.keys = r.read(PublishKeysRequest.serializer()).keys
                u.deviceId = me.deviceId
                directoryChanged()
                noContent()
            }
            on("PUT", "me/nickname") -> {
                val nick = Validator.normalizeName(r.read(UpdateNicknameRequest.serializer()).nickname)
                validate(Validator.nickname(nick))
                if (nicknameTaken(nick, u.userId)) fail(ErrorCode.NICKNAME_TAKEN, "Ник занят", FormField.NICKNAME)
                u.nickname = nick
                directoryChanged()
                noContent()
            }
            on("PUT", "me/push") -> {
                val req = r.read(PushSettingsRequest.serializer())
                u.fcmToken = req.fcmToken
                u.fallback = req.fallback
                noContent()
            }
            on("GET", "users") ->
                if (r.getHeader("if-none-match") == etag()) MockResponse().setResponseCode(304).setHeader("ETag", etag())
                else ok(DirectoryResponse.serializer(), DirectoryResponse(etag(), users.values.map {
                    UserDto(it.userId, it.nickname, it.isAdmin, it.status, it.deviceId.takeIf { _ -> it.keys != null }, it.keys)
                })).setHeader("ETag", etag())
            on("POST", "invites") -> newInvite(u.userId, makesAdmin = false).let {
                ok(CreateInviteResponse.serializer(), CreateInviteResponse(it.id, it.token, baseUrl + ApiPaths.invitePage(it.token), it.expiresAtMs))
            }
            on("POST", "messages") -> postEnvelope(me, r.read(Envelope.serializer()))
            on("GET", "messages/pending") -> {
                expireOld()
                val limit = Regex("(?:^|&)limit=(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 100
                val all = pending[me.deviceId]?.values?.toList().orEmpty()
                ok(PendingResponse.serializer(), PendingResponse(all.take(limit), all.size > limit))
            }
            on("POST", "messages/ack") -> { ack(me, r.read(AckRequest.serializer()).envelopeIds); noContent() }
            s[0] == "groups" -> groups(me, r, on, s)
            s[0] == "calls" || s[0] == "turn" -> calls(me, r, on, s)
            s[0] == "blobs" -> blobs(me, r, on, s)
            s[0] == "admin" -> admin(adminUser(me), r, on, s)
            else -> fail(ErrorCode.NOT_FOUND, "Нет такого адреса")
        }
    }

    // -- accounts -------------------------------------------------------------

    private fun newInvite(createdBy: String?, makesAdmin: Boolean): Invite {
        val now = clock()
        return Invite(id(), token(), createdBy, now, now + Limits.INVITE_TTL_MS, makesAdmin).also { invites[it.token] = it }
    }

    private fun inviteProblem(i: Invite?): InviteInvalidReason? = when {
        i == null -> InviteInvalidReason.NOT_FOUND
        i.revoked -> InviteInvalidReason.REVOKED
        i.used -> InviteInvalidReason.USED
        i.expiresAtMs <= clock() -> InviteInvalidReason.EXPIRED
        else -> null
    }

    private fun checkInvite(token: String): MockResponse {
        val i = invites[token]
        val problem = inviteProblem(i)
        return ok(InviteCheckResponse.serializer(),
            if (problem != null) InviteCheckResponse(false, reason = problem)
            else InviteCheckResponse(true, i!!.createdBy?.let { users[it]?.nickname }, i.expiresAtMs))
    }

    private fun nicknameTaken(nick: String, except: String?) =
        users.values.any { it.userId != except && it.status != AccountStatus.DELETED && it.nickname.equals(nick, ignoreCase = true) }

    private fun setPassword(u: User, password: String) {
        u.salt = ByteArray(16).also(random::nextBytes)
        u.passwordHash = hash(u.salt, password)
    }

    private fun register(req: RegisterRequest): MockResponse {
        val login = Validator.normalizeLogin(req.login)
        val nick = Validator.normalizeName(req.nickname)
        validate(Validator.login(login) ?: Validator.password(req.password) ?: Validator.nickname(nick))
        val invite = invites[req.inviteToken.trim()]
        inviteProblem(invite)?.let { fail(ErrorCode.INVITE_INVALID, "Приглашение недействительно", FormField.INVITE, inviteReason = it) }
        if (users.values.any { it.login == login }) fail(ErrorCode.LOGIN_TAKEN, "Логин занят", FormField.LOGIN)
        if (nicknameTaken(nick, null)) fail(ErrorCode.NICKNAME_TAKEN, "Ник занят", FormField.NICKNAME)
        invite!!.used = true
        val salt = ByteArray(16).also(random::nextBytes)
        val u = User(id(), login, nick, invite.makesAdmin, salt, hash(salt, req.password), invite.createdBy, clock())
        users[u.userId] = u
        val session = newSession(u)
        u.deviceId = session.deviceId
        u.keys = req.keys
        directoryChanged()
        return ok(AuthResponse.serializer(), AuthResponse(session.token, me(u, session)))
    }

    private fun login(req: LoginRequest): MockResponse {
        val u = users.values.firstOrNull { it.login == Validator.normalizeLogin(req.login) }
            ?: fail(ErrorCode.BAD_CREDENTIALS, "Неверный логин или пароль")
        val now = clock()
        if (u.lockedUntilMs > now) fail(ErrorCode.LOGIN_LOCKED, "Слишком много попыток", retryAtMs = u.lockedUntilMs)
        if (hash(u.salt, req.password) != u.passwordHash) {
            if (++u.failures >= Limits.LOGIN_MAX_FAILURES) {
                u.failures = 0
                u.lockedUntilMs = now + Limits.LOGIN_LOCK_MS
                fail(ErrorCode.LOGIN_LOCKED, "Слишком много попыток", retryAtMs = u.lockedUntilMs)
            }
            fail(ErrorCode.BAD_CREDENTIALS, "Неверный логин или пароль")
        }
        u.failures = 0
        if (u.status != AccountStatus.ACTIVE) fail(ErrorCode.FORBIDDEN, "Учётная запись заблокирована")
        // One device per account: the new session replaces the old one, whose queue can no longer be read.
        revoke(u.userId, RevokeReason.REPLACED)
        u.deviceId?.let { dropDevice(it) }
        val previous = u.keys
        val session = newSession(u)
        u.deviceId = session.deviceId
        u.keys = null
        directoryChanged()
        return ok(AuthResponse.serializer(), AuthResponse(session.token, me(u, session), previous))
    }

    private fun valid(l: ResetLink) = !l.used && l.expiresAtMs > clock() && users[l.userId]?.status != AccountStatus.DELETED

    private fun resetPassword(req: ResetPasswordRequest): MockResponse {
        val link = resets[req.token]?.takeIf { valid(it) } ?: fail(ErrorCode.LINK_INVALID, "Ссылка недействительна")
        validate(Validator.password(req.newPassword, FormField.NEW_PASSWORD))
        val u = users.getValue(link.userId)
        link.used = true
        setPassword(u, req.newPassword)
        u.failures = 0
        u.lockedUntilMs = 0
        revoke(u.userId, RevokeReason.PASSWORD_RESET)
        return ok(ResetPasswordResponse.serializer(), ResetPasswordResponse(u.login))
    }

    // -- messages -------------------------------------------------------------

    private fun postEnvelope(me: Session, env: Envelope): MockResponse {
        accepted[env.envelopeId]?.let { return ok(SendEnvelopeResponse.serializer(), it) }
        if (env.senderUserId != me.userId || env.senderDeviceId != me.deviceId) fail(ErrorCode.FORBIDDEN, "Отправитель не совпадает с сессией")
        val conv = env.conversation
        if (conv is ConversationRef.Group && groups[conv.groupId]?.members?.containsKey(me.userId) != true) {
            fail(ErrorCode.NOT_A_MEMBER, "Вы не участник группы")
        }
        expireOld()
        val stamped = env.copy(serverTs = clock())
        route(me, stamped, store = env.delivery != Delivery.EPHEMERAL)
        return SendEnvelopeResponse(env.envelopeId, stamped.serverTs!!).also { accepted[env.envelopeId] = it }
            .let { ok(SendEnvelopeResponse.serializer(), it) }
    }

    /** One copy per device in `keys`, live to its open sockets; kept until acked unless ephemeral. */
    private fun route(from: Session, env: Envelope, store: Boolean) {
        val text = protocolJson.encodeToString(ServerFrame.serializer(), ServerFrame.Deliver(env))
        val lost = ArrayList<String>()
        for (k in env.keys.map { it.deviceId }.distinct()) {
            val owner = users.values.firstOrNull { it.deviceId == k && it.status == AccountStatus.ACTIVE }
            if (owner == null) { if (store) lost.add(k); continue }
            if (store) pending.getOrPut(k) { LinkedHashMap() }[env.envelopeId] = env
            conns.filter { it.session.deviceId == k }.forEach { it.ws.send(text) }
        }
        if (lost.isNotEmpty()) expired(from.userId, listOf(env.envelopeId))
    }

    private fun ack(me: Session, ids: List<String>) { pending[me.deviceId]?.let { p -> ids.forEach { p.remove(it) } } }

    private fun expired(senderUserId: String, ids: List<String>) {
        if (conns.any { it.session.userId == senderUserId }) send(listOf(senderUserId), ServerFrame.Expired(ids))
        else expiredFor.getOrPut(senderUserId) { ArrayList() }.addAll(ids)
    }

    /** Drops a device's queue (its account moved to a new device); the senders hear which envelopes were lost. */
    private fun dropDevice(deviceId: String) {
        pending.remove(deviceId)?.values?.groupBy { it.senderUserId }?.forEach { (sender, list) -> expired(sender, list.map { it.envelopeId }) }
    }

    private fun expireOld() {
        val before = clock() - Limits.ENVELOPE_TTL_MS
        val gone = pending.values.flatMap { p -> p.values.filter { (it.serverTs ?: 0) < before }.onEach { p.remove(it.envelopeId) } }
        gone.groupBy { it.senderUserId }.forEach { (sender, list) -> expired(sender, list.map { it.envelopeId }.distinct()) }
    }

    // -- socket ---------------------------------------------------------------

    private fun socket(session: Session): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        private var conn: Conn? = null

        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(lock) {
            if (sessions[session.token] !== session) {
                revoked[session.token]?.let { webSocket.send(protocolJson.encodeToString(ServerFrame.serializer(), ServerFrame.SessionRevoked(it))) }
                webSocket.close(1000, null)
                return
            }
            conn = Conn(session, webSocket).also { conns.add(it) }
            webSocket.send(protocolJson.encodeToString(ServerFrame.serializer(),
                ServerFrame.Hello(clock(), pending[session.deviceId]?.size ?: 0)))
            expiredFor.remove(session.userId)?.let { send(listOf(session.userId), ServerFrame.Expired(it)) }
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            if (conn == null || sessions[session.token] !== session) return
            val frame = runCatching { protocolJson.decodeFromString(ClientFrame.serializer(), text) }.getOrNull() ?: return
            when (frame) {
                is ClientFrame.Ack -> ack(session, frame.envelopeIds)
                ClientFrame.Ping -> { webSocket.send(protocolJson.encodeToString(ServerFrame.serializer(), ServerFrame.Pong)); Unit }
                is ClientFrame.Send -> {
                    val env = frame.envelope
                    if (env.senderUserId == session.userId && env.senderDeviceId == session.deviceId) {
                        val stamped = env.copy(serverTs = clock())
                        route(session, stamped, store = false)
                        webSocket.send(protocolJson.encodeToString(ServerFrame.serializer(), ServerFrame.Sent(env.envelopeId, stamped.serverTs!!)))
                    } else {
                        webSocket.send(protocolJson.encodeToString(ServerFrame.serializer(),
                            ServerFrame.Error(ApiError(ErrorCode.FORBIDDEN, "Отправитель не совпадает с сессией"), env.envelopeId)))
                    }
                    Unit
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() { synchronized(lock) { conn?.let { conns.remove(it) } } }
    })

    // -- groups ---------------------------------------------------------------

    private fun dto(g: Group) = GroupDto(g.id, g.createdBy, g.createdAtMs, g.members.values.toList())

    private fun groups(me: Session, r: RecordedRequest, on: (String, String) -> Boolean, s: List<String>): MockResponse {
        if (on("GET", "groups")) return ok(GroupsResponse.serializer(), GroupsResponse(groups.values.filter { me.userId in it.members }.map(::dto)))
        if (on("POST", "groups")) {
            val now = clock()
            val g = Group(id(), me.userId, now)
            g.members[me.userId] = GroupMemberDto(me.userId, GroupRole.ADMIN, now)
            r.read(CreateGroupRequest.serializer()).memberUserIds.distinct().filter { it != me.userId }.forEach {
                user(it)
                g.members[it] = GroupMemberDto(it, GroupRole.MEMBER, now)
            }
            groups[g.id] = g
            send(g.members.keys - me.userId, ServerFrame.GroupChanged(dto(g))) // the creator has the answer
            return ok(GroupDto.serializer(), dto(g))
        }
        val g = groups[s.getOrNull(1)] ?: fail(ErrorCode.NOT_FOUND, "Нет такой группы")
        val mine = g.members[me.userId] ?: fail(ErrorCode.NOT_A_MEMBER, "Вы не участник группы")
        val admins = g.members.values.filter { it.role == GroupRole.ADMIN }
        fun requireAdmin() { if (mine.role != GroupRole.ADMIN) fail(ErrorCode.FORBIDDEN, "Только для администратора группы") }
        fun changed(): MockResponse { send(g.members.keys, ServerFrame.GroupChanged(dto(g))); return ok(GroupDto.serializer(), dto(g)) }
        return when {
            on("GET", "groups/*") -> ok(GroupDto.serializer(), dto(g))
            on("POST", "groups/*/members") -> {
                requireAdmin()
                val now = clock()
                r.read(AddMembersRequest.serializer()).userIds.distinct().filter { it !in g.members }.forEach {
                    user(it)
                    g.members[it] = GroupMemberDto(it, GroupRole.MEMBER, now)
                }
                changed()
            }
            on("DELETE", "groups/*/members/*") -> {
                requireAdmin()
                val gone = g.members[s[3]] ?: fail(ErrorCode.NOT_A_MEMBER, "Не участник группы")
                if (gone.role == GroupRole.ADMIN && admins.size == 1) fail(ErrorCode.LAST_ADMIN, "Последний администратор")
                g.members.remove(gone.userId)
                send(listOf(gone.userId), ServerFrame.GroupRemoved(g.id))
                changed()
            }
            on("PUT", "groups/*/members/*/role") -> {
                requireAdmin()
                val m = g.members[s[3]] ?: fail(ErrorCode.NOT_A_MEMBER, "Не участник группы")
                val role = r.read(SetRoleRequest.serializer()).role
                if (m.role == GroupRole.ADMIN && role != GroupRole.ADMIN && admins.size == 1) fail(ErrorCode.LAST_ADMIN, "Последний администратор")
                g.members[m.userId] = m.copy(role = role)
                changed()
            }
            on("POST", "groups/*/leave") -> {
                if (mine.role == GroupRole.ADMIN && admins.size == 1 && g.members.size > 1) fail(ErrorCode.LAST_ADMIN, "Сначала назначьте администратора")
                g.members.remove(me.userId)
                if (g.members.isEmpty()) groups.remove(g.id) else send(g.members.keys, ServerFrame.GroupChanged(dto(g)))
                send(listOf(me.userId), ServerFrame.GroupRemoved(g.id))
                noContent()
            }
            else -> fail(ErrorCode.NOT_FOUND, "Нет такого адреса")
        }
    }

    // -- calls ----------------------------------------------------------------

    private fun dto(room: Room) = CallRoomDto(room.id, room.createdBy, room.video, room.participants.toList(), room.invited.toList(), room.endedAtMs)

    private fun busy(userId: String, except: Room? = null) =
        rooms.values.any { it !== except && it.endedAtMs == null && (userId in it.participants || userId in it.invited) }

    private fun ring(room: Room, userId: String) {
        room.invited.add(userId)
        timers.schedule(Runnable {
            synchronized(lock) {
                if (room.endedAtMs == null && room.invited.remove(userId)) { endIfDone(room); notify(room, userId) }
            }
        }, ringTimeoutMs, TimeUnit.MILLISECONDS)
    }

    private fun endIfDone(room: Room) {
        if (room.participants.isEmpty() || (room.participants.size == 1 && room.invited.isEmpty())) room.endedAtMs = clock()
    }

    private fun notify(room: Room, vararg also: String) = send(room.participants + room.invited + also, ServerFrame.CallRoomChanged(dto(room)))

    private fun calls(me: Session, r: RecordedRequest, on: (String, String) -> Boolean, s: List<String>): MockResponse {
        if (on("GET", "turn")) return ok(TurnResponse.serializer(), TurnResponse(iceServers, Limits.TURN_CREDENTIAL_TTL_S))
        if (on("POST", "calls")) {
            val req = r.read(CreateCallRequest.serializer())
            val invitees = req.inviteeUserIds.distinct().filter { it != me.userId }
            if (1 + invitees.size > Limits.CALL_MAX_PARTICIPANTS) fail(ErrorCode.CALL_FULL, "Звонок заполнен")
            val free = invitees.filter { !busy(it) && users[it]?.status == AccountStatus.ACTIVE }
            if (invitees.isNotEmpty() && invitees.all { busy(it) }) fail(ErrorCode.USER_BUSY, "Абонент занят")
            val room = Room(id(), me.userId, req.video)
            room.participants.add(me.userId)
            free.forEach { ring(room, it) }
            rooms[room.id] = room
            notify(room)
            return ok(CallRoomDto.serializer(), dto(room))
        }
        val room = rooms[s.getOrNull(1)]?.takeIf { it.endedAtMs == null } ?: fail(ErrorCode.NOT_FOUND, "Звонок завершён")
        return when {
            on("POST", "calls/*/invite") -> {
                val who = r.read(CallInviteRequest.serializer()).userId
                if (me.userId !in room.participants) fail(ErrorCode.FORBIDDEN, "Вы не в звонке")
                if (who !in room.participants && who !in room.invited) {
                    user(who)
                    if (room.participants.size + room.invited.size >= Limits.CALL_MAX_PARTICIPANTS) fail(ErrorCode.CALL_FULL, "Звонок заполнен")
                    if (busy(who, room)) fail(ErrorCode.USER_BUSY, "Абонент занят")
                    ring(room, who)
                    notify(room)
                }
                ok(CallRoomDto.serializer(), dto(room))
            }
            on("POST", "calls/*/join") -> {
                if (me.userId !in room.participants) {
                    if (me.userId !in room.invited) fail(ErrorCode.FORBIDDEN, "Вас не приглашали")
                    if (room.participants.size >= Limits.CALL_MAX_PARTICIPANTS) fail(ErrorCode.CALL_FULL, "Звонок заполнен")
                    room.invited.remove(me.userId)
                    room.participants.add(me.userId)
                    notify(room)
                }
                ok(CallRoomDto.serializer(), dto(room))
            }
            on("POST", "calls/*/leave") -> {
                if (room.participants.remove(me.userId) or room.invited.remove(me.userId)) {
                    endIfDone(room)
                    notify(room, me.userId)
                }
                noContent()
            }
            else -> fail(ErrorCode.NOT_FOUND, "Нет такого адреса")
        }
    }

    // -- blobs ----------------------------------------------------------------

    private fun blobs(me: Session, r: RecordedRequest, on: (String, String) -> Boolean, s: List<String>): MockResponse {
        if (on("POST", "blobs")) {
            val req = r.read(CreateBlobRequest.serializer())
            val max = if (req.permanent) 1_048_576L else Limits.MEDIA_ORIGINAL_MAX_BYTES + (Limits.MEDIA_ORIGINAL_MAX_BYTES / 65_536 + 1) * 16
            if (req.size > max) fail(ErrorCode.TOO_LARGE, "Файл больше $max байт")
            if (req.size < 0) fail(ErrorCode.VALIDATION, "Отрицательный размер")
            val b = Blob(id(), me.userId, req.size, req.recipientUserIds.toSet(), req.permanent)
            blobs[b.id] = b
            return ok(BlobDto.serializer(), BlobDto(b.id, b.complete, 0))
        }
        val b = blobs[s.getOrNull(1)] ?: fail(ErrorCode.NOT_FOUND, "Нет такого файла")
        val owner = b.owner == me.userId
        return when {
            on("PUT", "blobs/*/chunks/*") -> {
                if (!owner) fail(ErrorCode.FORBIDDEN, "Чужой файл")
                val i = s[3].toIntOrNull()?.takeIf { it in b.chunks.indices } ?: fail(ErrorCode.VALIDATION, "Нет такого куска")
                val expected = minOf(Limits.BLOB_CHUNK_SIZE.toLong(), b.size - i.toLong() * Limits.BLOB_CHUNK_SIZE)
                if (r.bodySize != expected) fail(ErrorCode.VALIDATION, "Кусок $i должен быть $expected байт")
                b.chunks[i] = r.body.readByteArray()
                noContent()
            }
            on("GET", "blobs/*/status") -> {
                if (!owner) fail(ErrorCode.FORBIDDEN, "Чужой файл")
                ok(BlobDto.serializer(), BlobDto(b.id, b.complete, b.chunksDone))
            }
            on("GET", "blobs/*") -> {
                if (!owner && !b.permanent && me.userId !in b.recipients) fail(ErrorCode.FORBIDDEN, "Нет доступа")
                if (!b.complete) fail(ErrorCode.CONFLICT, "Файл ещё загружается")
                val from = Regex("^bytes=(\\d+)-$").find(r.getHeader("range")?.trim().orEmpty())?.groupValues?.get(1)?.toLongOrNull()
                if (from != null && from >= b.size) {
                    return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${b.size}")
                }
                val start = from ?: 0L
                val body = Buffer()
                var pos = 0L
                for (c in b.chunks) {
                    val end = pos + c!!.size
                    if (end > start) body.write(c, (maxOf(start, pos) - pos).toInt(), (end - maxOf(start, pos)).toInt())
                    pos = end
                }
                val resp = MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(body)
                if (from == null) resp else resp.setResponseCode(206).setHeader("Content-Range", "bytes $start-${b.size - 1}/${b.size}")
            }
            on("POST", "blobs/*/downloaded") -> {
                if (me.userId in b.recipients) b.downloadedBy.add(me.userId)
                if (!b.permanent && b.recipients.isNotEmpty() && b.downloadedBy.containsAll(b.recipients)) blobs.remove(b.id)
                noContent()
            }
            on("DELETE", "blobs/*") -> {
                if (!owner) fail(ErrorCode.FORBIDDEN, "Чужой файл")
                blobs.remove(b.id)
                noContent()
            }
            else -> fail(ErrorCode.NOT_FOUND, "Нет такого адреса")
        }
    }

    // -- admin ----------------------------------------------------------------

    private fun admin(me: User, r: RecordedRequest, on: (String, String) -> Boolean, s: List<String>): MockResponse = when {
        on("GET", "admin/users") -> ok(AdminUsersResponse.serializer(), AdminUsersResponse(users.values.map {
            AdminUserDto(it.userId, it.login, it.nickname, it.isAdmin, it.status, it.invitedBy?.let { i -> users[i]?.nickname }, it.createdAtMs)
        }))
        on("GET", "admin/invites") -> ok(InvitesResponse.serializer(), InvitesResponse(invites.values.filter { inviteProblem(it) == null }.map {
            InviteDto(it.id, it.createdBy.orEmpty(), it.createdBy?.let { c -> users[c]?.nickname }.orEmpty(), it.createdAtMs, it.expiresAtMs, it.makesAdmin)
        }))
        on("DELETE", "admin/invites/*") -> {
            (invites.values.firstOrNull { it.id == s[2] } ?: fail(ErrorCode.NOT_FOUND, "Нет такого приглашения")).revoked = true
            noContent()
        }
        else -> {
            val u = user(s.getOrElse(2) { "" })
            when {
                on("POST", "admin/users/*/reset") -> {
                    val link = ResetLink(token(), u.userId, clock() + Limits.RESET_TTL_MS).also { resets[it.token] = it }
                    ok(ResetLinkResponse.serializer(), ResetLinkResponse(baseUrl + ApiPaths.resetPage(link.token), link.expiresAtMs))
                }
                on("POST", "admin/users/*/block") -> {
                    u.status = AccountStatus.BLOCKED
                    revoke(u.userId, RevokeReason.BLOCKED)
                    directoryChanged()
                    noContent()
                }
                on("POST", "admin/users/*/unblock") -> { u.status = AccountStatus.ACTIVE; directoryChanged(); noContent() }
                on("DELETE", "admin/users/*") -> {
                    u.status = AccountStatus.DELETED
                    revoke(u.userId, RevokeReason.DELETED)
                    directoryChanged()
                    noContent()
                }
                on("PUT", "admin/users/*/admin") -> {
                    val makeAdmin = r.read(SetAdminRequest.serializer()).isAdmin
                    if (u.isAdmin && !makeAdmin && users.values.count { it.isAdmin && it.status == AccountStatus.ACTIVE } <= 1) {
                        fail(ErrorCode.LAST_ADMIN, "Последний администратор")
                    }
                    u.isAdmin = makeAdmin
                    directoryChanged()
                    noContent()
                }
                else -> fail(ErrorCode.NOT_FOUND, "Нет такого адреса")
            }
        }
    }

    companion object {
        /**
         * Runs the stand-in by itself: `[port] [apk versionCode versionName]`. Prints the base URL and
         * the admin invite link, then serves until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val release = if (args.size >= 4) StubRelease(args[2].toInt(), args[3], File(args[1]).readBytes()) else null
            val server = StubServer(port = args.getOrNull(0)?.toInt() ?: 0, release = release).start()
            println("Stand-in server: ${server.baseUrl}")
            println("Admin invite: ${server.adminInviteUrl}")
            Thread.currentThread().join()
        }
    }
}
