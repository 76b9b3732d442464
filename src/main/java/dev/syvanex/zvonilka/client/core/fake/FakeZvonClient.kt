/*
 * Implements the whole client interface in memory. One immutable world snapshot, held in a
 * MutableStateFlow, is the single source for contacts, chats, groups, transfers, call log and
 * admin data; every facade reads it through mapped, distinct flows and writes it with update and
 * copied values. Session, connection, push and update flags live in their own state flows, while
 * events, incoming calls and call signals go out through buffered shared flows with no replay.
 * Server-like calls pass through guarded or open, which first consume a one-shot failure queued by
 * failNext; guarded also requires a logged-in session. Scenario methods such as
 * simulateIncomingMessage feed the same flows, so tests can drive the UI as a server would, with
 * time read from the injected clock.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.AdminApi
import dev.syvanex.zvonilka.client.core.api.AppApi
import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.Author
import dev.syvanex.zvonilka.client.core.api.BackupApi
import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.CallOutcome
import dev.syvanex.zvonilka.client.core.api.CallPeer
import dev.syvanex.zvonilka.client.core.api.CallRoom
import dev.syvanex.zvonilka.client.core.api.CallSignalEvent
import dev.syvanex.zvonilka.client.core.api.CallsApi
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.ChatsApi
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.ConnectionState
import dev.syvanex.zvonilka.client.core.api.DirectoryApi
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.IceServer
import dev.syvanex.zvonilka.client.core.api.IncomingCall
import dev.syvanex.zvonilka.client.core.api.InviteCheck
import dev.syvanex.zvonilka.client.core.api.InviteLink
import dev.syvanex.zvonilka.client.core.api.Links
import dev.syvanex.zvonilka.client.core.api.LoginResult
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.PushApi
import dev.syvanex.zvonilka.client.core.api.Release
import dev.syvanex.zvonilka.client.core.api.ReplyPreview
import dev.syvanex.zvonilka.client.core.api.ResetLink
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.crypto.IdentityKeys
import dev.syvanex.zvonilka.crypto.SafetyNumber
import dev.syvanex.zvonilka.protocol.AccountStatus
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.CallSignal
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.InviteInvalidReason
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.Validator

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Полноценный [ZvonClient] в памяти — всё приложение на фейке без сервера.
 *
 * Время — [Clock]: в тестах фейк детерминирован без настоящих задержек.
 * Доменные события идут через [MutableSharedFlow], сценарные входы
 * (симулированный входящий звонок/сигнал) — через те же потоки.
 */
class FakeZvonClient(
    scenario: FakeScenario = FakeScenario.DEMO,
    private val clock: Clock = Clock.SYSTEM,
    config: ClientConfig = ClientConfig(),
) : ZvonClient {

    /**
     * Builds the invite and reset URLs returned by createInvite and by the admin resetLink.
     */
    private val links = Links(config)

    // ----- состояние -----

    /** Всё состояние фейка. */
    internal val world = MutableStateFlow(FakeData.world(scenario, clock.nowMs()))

    /**
     * Starts logged in only when the scenario world already has a current user; otherwise it
     * starts logged out. Login, register, logout, nickname and avatar changes and the admin
     * setAdmin all rewrite it after changing world.me.
     */
    private val sessionState = MutableStateFlow<SessionState>(
        world.value.me?.let { SessionState.LoggedIn(it) } ?: SessionState.LoggedOut,
    )
    /**
     * Starts online. outgoingStatus reads it, so tests switch it through setConnection to make new
     * outgoing messages pending instead of sent.
     */
    private val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Online)

    /**
     * There is no replay, so an event emitted with no collector is dropped. Once 64 undelivered
     * events fill the buffer for a slow collector, tryEmit returns false and the event is lost
     * instead of blocking the caller.
     */
    private val eventFlow = MutableSharedFlow<ClientEvent>(
        extraBufferCapacity = 64,
    )

    // ----- звонки (фейк-режим) -----

    private val incomingCalls = MutableSharedFlow<IncomingCall>(
        extraBufferCapacity = 16,
    )

    /**
     * Carries simulated signals for all calls, and signals(callId) filters them per call. A signal
     * emitted before anyone collects is not kept.
     */
    private val callSignals = MutableSharedFlow<CallSignalEvent>(
        extraBufferCapacity = 64,
    )

    // ----- флаги -----

    /** Требуется восстановление из резервной копии. */
    internal val restoreNeeded = MutableStateFlow(false)

    /** Время последней копии; в демо — три дня назад. */
    internal val lastBackup = MutableStateFlow<Long?>(
        if (scenario == FakeScenario.DEMO) clock.nowMs() - 3 * DAY else null,
    )

    /** Доступное обновление; в демо — есть. */
    private val update = MutableStateFlow(
        if (scenario == FakeScenario.DEMO) {
            // Trailing slashes are trimmed from the base URL, so joining it with the download path
            // gives a single slash between them.
            FakeData.release.copy(downloadUrl = "${config.baseUrl.trimEnd('/')}${ApiPaths.APK_DOWNLOAD}")
        } else {
            null
        },
    )

    /** Запасной канал push; по умолчанию выключен. */
    private val fallback = MutableStateFlow(false)

    /**
     * Backs the push facade's show-message-text setting and starts enabled.
     */
    private val showText = MutableStateFlow(true)

    // ----- перехваты для тестов -----

    /** Следующее обращение к серверу завершится этой ошибкой (и сбросится). */
    @Volatile private var pendingFailure: ZvonError? = null

    // ----- служебное состояние фейковых звонков и ключей -----

    private val rooms = ConcurrentHashMap<String, CallRoom>()
    /**
     * Holds keys per user id, created lazily by identity, so safety numbers and key codes stay the
     * same for the life of this instance.
     */
    private val identities = ConcurrentHashMap<String, IdentityKeys>()
    /**
     * A plain list, guarded by synchronizing on itself in send and in sentSignals; every access
     * must hold that lock.
     */
    private val signalsSent = mutableListOf<SentSignal>()

    // ----- фасады -----

    private val authApi = object : AuthApi {
        // The same flag that login sets, startFresh clears and setNeedsRestore drives.
        override val needsRestore = restoreNeeded.asStateFlow()

        // Runs without a session, since invites are checked before registration. An accepted token
        // reports the default fake user's nickname as the inviter and an expiry of now plus the
        // invite lifetime.
        override suspend fun checkInvite(token: String) = open {
            when (token) {
                FakeData.BAD_INVITE -> Outcome.Err(ZvonError.InviteInvalid(InviteInvalidReason.EXPIRED))
                FakeData.USED_INVITE -> Outcome.Err(ZvonError.InviteInvalid(InviteInvalidReason.USED))
                else -> Outcome.Ok(InviteCheck(inviterNickname = FakeData.me.nickname, expiresAtMs = now() + Limits.INVITE_TTL_MS))
            }
        }

        override suspend fun register(
            inviteToken: String,
            login: String,
            password: String,
            nickname: String,
        ) = open {
            // The chained elvis keeps only the first violation, checking login, then password,
            // then nickname.
            val violation = Validator.login(login) ?: Validator.password(password) ?: Validator.nickname(nickname)
            val localViolation = violation?.toError()
            // The order of the branches decides which error wins: a bad invite beats invalid
            // fields, and invalid fields beat a taken login or nickname. The taken checks compare
            // normalized values, and the nickname check ignores case.
            when {
                inviteToken == FakeData.BAD_INVITE ->
                    Outcome.Err(ZvonError.InviteInvalid(InviteInvalidReason.EXPIRED))
                localViolation != null -> Outcome.Err(localViolation)
                Validator.normalizeLogin(login) == FakeData.TAKEN_LOGIN ->
                    Outcome.Err(ZvonError.LoginTaken)
                Validator.normalizeName(nickname).equals(FakeData.TAKEN_NICKNAME, ignoreCase = true) ->
                    Outcome.Err(ZvonError.NicknameTaken)
                else -> {
                    val me = Me(
                        userId = newId(),
                        login = Validator.normalizeLogin(login),
                        nickname = Validator.normalizeName(nickname),
                        avatarFile = null,
                        isAdmin = false,
                        deviceId = newId(),
                    )
                    // Registration replaces the whole world with the empty scenario, holding just
                    // the new user and no admin list, so data from any earlier session is gone.
                    world.value = FakeData.world(FakeScenario.EMPTY, now()).copy(me = me, adminUsers = emptyList())
                    sessionState.value = SessionState.LoggedIn(me)
                    Outcome.Ok(me)
                }
            }
        }

        override suspend fun login(login: String, password: String) = open {
            // Checked in this order: a locked login wins even with a wrong password, and a wrong
            // or too-short password is reported before a blocked account. A blocked login
            // therefore shows AccountBlocked only with an acceptable password. Login names are
            // compared case-insensitively.
            when {
                login.equals(FakeData.LOCKED_LOGIN, true) ->
                    Outcome.Err(ZvonError.LoginLocked(now() + Limits.LOGIN_LOCK_MS))
                password == FakeData.BAD_PASSWORD || password.length < Limits.PASSWORD_MIN ->
                    Outcome.Err(ZvonError.InvalidCredentials)
                login.equals(FakeData.BLOCKED_LOGIN, true) ->
                    Outcome.Err(ZvonError.AccountBlocked)
                else -> {
                    // Any accepted login loads the full demo world. The user comes from that
                    // world, not from the login that was typed.
                    world.value = FakeData.world(FakeScenario.DEMO, now())
                    val me = me()
                    // Only the special restore login asks for a restore; every other login clears
                    // any flag left over from before.
                    val restore = login.equals(FakeData.RESTORE_LOGIN, true)
                    restoreNeeded.value = restore
                    sessionState.value = SessionState.LoggedIn(me)
                    Outcome.Ok(LoginResult(me, needsRestore = restore))
                }
            }
        }

        // Needs a session, so it returns NotLoggedIn after logout.
        override suspend fun startFresh() = guarded {
            restoreNeeded.value = false
            Outcome.Ok(Unit)
        }

        override suspend fun checkResetLink(token: String) = open {
            if (token == FakeData.BAD_RESET) Outcome.Err(ZvonError.LinkInvalid)
            else Outcome.Ok("lena")
        }

        override suspend fun resetPassword(token: String, newPassword: String) = open {
            // Validation runs before the when, but a bad token is still reported before a weak
            // password.
            val localViolation = validatePassword(newPassword, FormField.NEW_PASSWORD)
            when {
                token == FakeData.BAD_RESET -> Outcome.Err(ZvonError.LinkInvalid)
                localViolation != null -> Outcome.Err(localViolation)
                else -> Outcome.Ok("lena")
            }
        }

        override suspend fun changePassword(oldPassword: String, newPassword: String) = guarded {
            val localViolation = validatePassword(newPassword, FormField.NEW_PASSWORD)
            when {
                // Only the special bad password is rejected as wrong; any other old password is
                // accepted.
                oldPassword == FakeData.BAD_PASSWORD -> Outcome.Err(ZvonError.InvalidCredentials)
                localViolation != null -> Outcome.Err(localViolation)
                else -> Outcome.Ok(Unit)
            }
        }

        // Not wrapped in guarded or open, so it never consumes a failure queued by failNext and
        // always succeeds. It resets the world to the logged-out scenario and clears the restore
        // flag before publishing LoggedOut.
        override suspend fun logout() {
            world.value = FakeData.world(FakeScenario.LOGGED_OUT, now())
            restoreNeeded.value = false
            sessionState.value = SessionState.LoggedOut
        }
    }

    private val directoryApi = object : DirectoryApi {
        // filterNotNull holds back emissions while nobody is logged in instead of sending null.
        // distinctUntilChanged skips world changes that leave the user unchanged.
        override val me = world.map { it.me }.filterNotNull().distinctUntilChanged()
        override val contacts = world.map { it.contacts }.distinctUntilChanged()

        // Emits null while no contact has this id, including after a block removes the contact.
        override fun contact(userId: String) =
            world.map { world -> world.contacts.firstOrNull { it.userId == userId } }.distinctUntilChanged()

        override suspend fun refresh() = guarded { Outcome.Ok(Unit) }

        override suspend fun updateNickname(nickname: String) = guarded {
            val local = validateNickname(nickname)
            // The taken check trims the input the same way the saved nickname is trimmed and
            // ignores case. It looks at contacts only.
            val taken = world.value.contacts.any { it.nickname.equals(nickname.trim(), ignoreCase = true) }
            when {
                local != null -> Outcome.Err(local)
                taken -> Outcome.Err(ZvonError.NicknameTaken)
                else -> {
                    // The session is republished with the new user, so observers of session see
                    // the change as well as observers of me.
                    val updated = me().copy(nickname = nickname.trim())
                    world.update { it.copy(me = updated) }
                    sessionState.value = SessionState.LoggedIn(updated)
                    Outcome.Ok(Unit)
                }
            }
        }

        // Passing null clears the avatar.
        override suspend fun updateAvatar(jpeg: File?) = guarded {
            val updated = me().copy(avatarFile = jpeg)
            world.update { it.copy(me = updated) }
            sessionState.value = SessionState.LoggedIn(updated)
            Outcome.Ok(Unit)
        }

        override suspend fun safetyNumber(userId: String) = guarded {
            // Deleted contacts count as missing, so asking for their safety number gives NotFound.
            if (world.value.contacts.none { it.userId == userId && !it.isDeleted }) {
                Outcome.Err(ZvonError.NotFound)
            } else {
                // номер по публичным ключам обеих сторон
                Outcome.Ok(SafetyNumber.of(identity(me().userId).public, identity(userId).public))
            }
        }

        override suspend fun myKeyCode() = guarded {
            Outcome.Ok(SafetyNumber.fingerprint(identity(me().userId).public))
        }

        override suspend fun createInvite() = guarded {
            // The token is a fresh random UUID with its dashes removed.
            Outcome.Ok(InviteLink(links.inviteUrl(newId().replace("-", "")), expiresAtMs = now() + Limits.INVITE_TTL_MS))
        }
    }

    /**
     * Receives this instance so that it shares the world and the helper methods below.
     */
    private val chatsApi = FakeChatsApi(this)

    private val mediaApi = object : MediaApi {
        // A message with no recorded transfer reads as Unavailable.
        override fun transfer(messageId: String) =
            world.map { it.transfers[messageId] ?: MediaTransferState.Unavailable }.distinctUntilChanged()

        override suspend fun download(messageId: String) = guarded {
            val body = findMessage(messageId)?.body as? MessageBody.Media
            // Requires a media body. A message with no recorded transfer passes this check; only
            // an explicit Unavailable state blocks it. The download completes at once with the
            // demo file, with no progress states in between.
            if (body != null && world.value.transfers[messageId] != MediaTransferState.Unavailable) {
                setTransfer(messageId, MediaTransferState.Ready(FakeData.demoFile))
                Outcome.Ok(Unit)
            } else {
                Outcome.Err(ZvonError.NotFound)
            }
        }

        override suspend fun cancel(messageId: String) {
            // Not guarded, so it works without a session and never consumes a queued failure. A
            // cancelled download keeps its total size in NotDownloaded; states other than
            // downloading and uploading are left as they are.
            when (val state = world.value.transfers[messageId]) {
                is MediaTransferState.Downloading ->
                    setTransfer(messageId, MediaTransferState.NotDownloaded(state.totalBytes))
                is MediaTransferState.Uploading -> {
                    // Cancelling an upload fails both the transfer and the message itself, so the
                    // message shows as failed.
                    setTransfer(messageId, MediaTransferState.Failed(ZvonError.Network))
                    updateMessage(messageId) { it.copy(status = MessageStatus.FAILED) }
                }
                else -> Unit
            }
        }

        // Returns a file only for a Ready transfer; any other state, or no entry, gives null.
        override suspend fun localFile(messageId: String): File? =
            (world.value.transfers[messageId] as? MediaTransferState.Ready)?.file
    }

    private val groupsApi = object : GroupsApi {
        override suspend fun create(name: String, memberUserIds: List<String>, avatarJpeg: File?) = guarded {
            // Only non-deleted contacts can be added. A single unknown or deleted id fails the
            // whole call with NotFound before anything changes.
            val known = world.value.contacts.filter { !it.isDeleted }.map { it.userId }.toSet()
            val invalid = validateGroupName(name)
            when {
                invalid != null -> Outcome.Err(invalid)
                memberUserIds.any { it !in known } -> Outcome.Err(ZvonError.NotFound)
                else -> {
                    val groupId = "g-" + newId()
                    val me = me()
                    // The creator comes first and is the only admin; duplicate ids in the request
                    // are dropped.
                    val members = listOf(GroupMember(me.userId, me.nickname, me.avatarFile, GroupRole.ADMIN, true)) +
                        memberUserIds.distinct().map { GroupMember(it, nick(it), null, GroupRole.MEMBER, false) }
                    val info = GroupInfo(
                        groupId,
                        Validator.normalizeName(name),
                        avatarJpeg,
                        members,
                        GroupRole.ADMIN,
                        true,
                        now(),
                    )
                    // The group chat starts with one system message recording who created it and
                    // under which normalized name.
                    val first = systemMessage(info.chatId, SystemEvent.GroupCreated(me.nickname, info.name))
                    val summary = ChatSummary(info.chatId, info.name, avatarJpeg, null, 0, null, emptyList(), now())
                    // The chat and the group are added in one update, so observers never see one
                    // without the other.
                    world.update {
                        it.copy(
                            chats = it.chats + FakeChat(summary, emptyList()).withMessages(listOf(first)),
                            groups = it.groups + (groupId to info),
                        )
                    }
                    Outcome.Ok(groupId)
                }
            }
        }

        // Emits null for an unknown group.
        override fun info(groupId: String) =
            world.map { it.groups[groupId] }.distinctUntilChanged()

        // The adminOfGroup wrapper rejects unknown groups, non-members and non-admins before this
        // block runs.
        override suspend fun rename(groupId: String, name: String) = adminOfGroup(groupId) { group ->
            val invalid = validateGroupName(name)
            if (invalid != null) {
                Outcome.Err(invalid)
            } else {
                // The normalized name is both stored and shown in the system message, so the two
                // always match.
                val clean = Validator.normalizeName(name)
                updateGroup(groupId) { it.copy(name = clean) }
                addMessage(group.chatId, systemMessage(group.chatId, SystemEvent.GroupRenamed(me().nickname, clean)))
                Outcome.Ok(Unit)
            }
        }

        override suspend fun setAvatar(groupId: String, jpeg: File?) = adminOfGroup(groupId) { group ->
            updateGroup(groupId) { it.copy(avatarFile = jpeg) }
            // Every avatar change posts a system message, including clearing the avatar.
            addMessage(group.chatId, systemMessage(group.chatId, SystemEvent.GroupPhotoChanged(me().nickname)))
            Outcome.Ok(Unit)
        }

        override suspend fun addMembers(groupId: String, userIds: List<String>) = adminOfGroup(groupId) { group ->
            val fresh = userIds.distinct().filter { id -> group.members.none { it.userId == id } }
            // fresh is computed from the group as read before this update. The ids are not checked
            // against contacts, so an unknown id joins with the deleted-account nickname that nick
            // returns.
            updateGroup(groupId) { g ->
                g.copy(members = g.members + fresh.map { GroupMember(it, nick(it), null, GroupRole.MEMBER, false) })
            }
            // Adding only existing members changes nothing and posts no message, but still returns
            // Ok.
            if (fresh.isNotEmpty()) {
                addMessage(
                    group.chatId,
                    systemMessage(group.chatId, SystemEvent.MembersAdded(me().nickname, fresh.map { nick(it) })),
                )
            }
            Outcome.Ok(Unit)
        }

        override suspend fun removeMember(groupId: String, userId: String) = adminOfGroup(groupId) { group ->
            if (group.members.none { it.userId == userId }) {
                Outcome.Err(ZvonError.NotFound)
            } else {
                updateGroup(groupId) { g -> g.copy(members = g.members.filter { it.userId != userId }) }
                // nick resolves through contacts, not through the group's member list, so a
                // removed member who is not a contact shows the deleted-account nickname.
                addMessage(
                    group.chatId,
                    systemMessage(group.chatId, SystemEvent.MemberRemoved(me().nickname, nick(userId))),
                )
                Outcome.Ok(Unit)
            }
        }

        override suspend fun setAdmin(groupId: String, userId: String, admin: Boolean) = adminOfGroup(groupId) { group ->
            val target = group.members.firstOrNull { it.userId == userId }
            // Counts the admins in the snapshot taken before the change.
            val admins = group.members.count { it.role == GroupRole.ADMIN }
            when {
                target == null -> Outcome.Err(ZvonError.NotFound)
                // Refuses only to demote the sole admin. With two admins, either one can be
                // demoted, leaving one; granting admin to someone who already has it simply
                // succeeds again.
                !admin && target.role == GroupRole.ADMIN && admins <= 1 -> Outcome.Err(ZvonError.LastAdmin)
                else -> {
                    val role = if (admin) GroupRole.ADMIN else GroupRole.MEMBER
                    // When the target is the current user, myRole changes too, so the group's view
                    // of the current user's own rights follows.
                    updateGroup(groupId) { g ->
                        g.copy(
                            members = g.members.map { if (it.userId == userId) it.copy(role = role) else it },
                            myRole = if (target.isMe) role else g.myRole,
                        )
                    }
                    // Only granting posts a system message; a demotion is silent.
                    if (admin) {
                        addMessage(group.chatId, systemMessage(group.chatId, SystemEvent.AdminGranted(target.nickname)))
                    }
                    Outcome.Ok(Unit)
                }
            }
        }

        // Uses guarded rather than adminOfGroup, because any member may leave.
        override suspend fun leave(groupId: String) = guarded {
            val group = world.value.groups[groupId]
            when {
                group == null -> Outcome.Err(ZvonError.NotFound)
                !group.isMember -> Outcome.Err(ZvonError.NotAMember)
                else -> {
                    // Example: members me (admin), A and B become A (admin) and B, while if
                    // another admin remains, roles are kept. Leaving clears myRole and isMember,
                    // which updateGroup copies into the chat summary; no system message is posted.
                    updateGroup(groupId) { g ->
                        var rest = g.members.filter { !it.isMe }
                        // без админов группа не остаётся: первым становится следующий участник
                        if (rest.isNotEmpty() && rest.none { it.role == GroupRole.ADMIN }) {
                            rest = listOf(rest.first().copy(role = GroupRole.ADMIN)) + rest.drop(1)
                        }
                        g.copy(members = rest, myRole = null, isMember = false)
                    }
                    Outcome.Ok(Unit)
                }
            }
        }
    }

    private val callsApi = object : CallsApi {
        // There is no replay, so only collectors active at simulateIncomingCall see the call.
        override val incoming: Flow<IncomingCall> = incomingCalls.asSharedFlow()

        // The call log is kept newest first, as written by record.
        override val log = world.map { it.callLog }.distinctUntilChanged()

        override fun signals(callId: String) =
            callSignals.filter { it.callId == callId }

        override suspend fun start(userIds: List<String>, video: Boolean) = guarded {
            // A busy user is checked before size. The limit counts the caller plus the distinct
            // invitees: with a limit of four, three distinct invitees pass and four fail.
            when {
                userIds.contains(FakeData.BUSY_USER) -> Outcome.Err(ZvonError.UserBusy)
                userIds.distinct().size + 1 > Limits.CALL_MAX_PARTICIPANTS ->
                    Outcome.Err(ZvonError.CallFull)
                else -> {
                    // The current user comes first in the participant list.
                    val room = CallRoom(newId(), listOf(me().userId) + userIds.distinct(), video)
                    rooms[room.callId] = room
                    Outcome.Ok(room)
                }
            }
        }

        override suspend fun invite(callId: String, userId: String) = guarded {
            // Calls that were left or never started give NotFound.
            val room = rooms[callId] ?: return@guarded Outcome.Err(ZvonError.NotFound)
            when {
                userId == FakeData.BUSY_USER -> Outcome.Err(ZvonError.UserBusy)
                // A full room rejects the invite, since one more participant would go over the
                // limit.
                room.participants.size >= Limits.CALL_MAX_PARTICIPANTS ->
                    Outcome.Err(ZvonError.CallFull)
                else -> {
                    val updated = room.copy(participants = room.participants + userId)
                    rooms[callId] = updated
                    Outcome.Ok(updated)
                }
            }
        }

        override suspend fun join(callId: String) = guarded {
            val room = rooms[callId] ?: return@guarded Outcome.Err(ZvonError.NotFound)
            // distinct makes joining twice harmless.
            val updated = room.copy(participants = (room.participants + me().userId).distinct())
            rooms[callId] = updated
            Outcome.Ok(updated)
        }

        override suspend fun send(callId: String, toUserIds: List<String>, signal: CallSignal) = guarded {
            // Signals are only recorded, for tests to read through sentSignals; nothing is
            // delivered to other participants.
            synchronized(signalsSent) { signalsSent += SentSignal(callId, toUserIds, signal) }
            Outcome.Ok(Unit)
        }

        // Not guarded. It removes the room itself, so later invite or join calls on it fail with
        // NotFound.
        override suspend fun leave(callId: String) {
            rooms.remove(callId)
        }

        // Returns a static list with one STUN entry and one TURN entry that has fixed credentials;
        // nothing is fetched.
        override suspend fun iceServers() = guarded {
            Outcome.Ok(
                listOf(
                    IceServer(listOf("stun:turn.calls.example:3478")),
                    IceServer(
                        urls = listOf("turn:turn.calls.example:3478?transport=udp", "turns:turn.calls.example:443?transport=tcp"),
                        username = "demo",
                        credential = "demo",
                    ),
                ),
            )
        }

        override suspend fun record(entry: CallLogEntry) {
            // Works as an upsert by id: the new entry goes to the front and any older entry with
            // the same id is removed, so recording the same call twice leaves one entry.
            world.update { it.copy(callLog = listOf(entry) + it.callLog.filterNot { e -> e.id == entry.id }) }
            // Only missed calls raise an event, and that event is dropped if nobody collects
            // events.
            if (entry.outcome == CallOutcome.MISSED) {
                eventFlow.tryEmit(ClientEvent.MissedCall(entry))
            }
        }
    }

    private val adminApi = object : AdminApi {
        // adminOnly returns NotLoggedIn without a session and Forbidden for a non-admin.
        override suspend fun users() = adminOnly { Outcome.Ok(world.value.adminUsers) }

        override suspend fun resetLink(userId: String) = adminOnly {
            // Only users in the admin list can get a link. Its token is a dashless UUID, and it
            // expires after the reset lifetime.
            if (world.value.adminUsers.none { it.userId == userId }) Outcome.Err(ZvonError.NotFound)
            else Outcome.Ok(ResetLink(links.resetUrl(newId().replace("-", "")), expiresAtMs = now() + Limits.RESET_TTL_MS))
        }

        // Block, unblock and delete all go through setUserStatus and differ only in the status
        // written.
        override suspend fun block(userId: String) = setUserStatus(userId, AccountStatus.BLOCKED)
        override suspend fun unblock(userId: String) = setUserStatus(userId, AccountStatus.ACTIVE)
        override suspend fun delete(userId: String) = setUserStatus(userId, AccountStatus.DELETED)

        override suspend fun setAdmin(userId: String, admin: Boolean) = adminOnly {
            val users = world.value.adminUsers
            val target = users.firstOrNull { it.userId == userId }
            // The last-admin rule counts only active admins. If the other admin is blocked,
            // demoting the remaining active admin fails with LastAdmin.
            if (target == null) {
                Outcome.Err(ZvonError.NotFound)
            } else if (!admin && target.isAdmin && users.count { it.isAdmin && it.status == AccountStatus.ACTIVE } <= 1) {
                Outcome.Err(ZvonError.LastAdmin)
            } else {
                // The admin list and the current user are updated in one step, so a change to
                // one's own flag also updates me.
                world.update {
                    it.copy(
                        adminUsers = it.adminUsers.map { u -> if (u.userId == userId) u.copy(isAdmin = admin) else u },
                        me = it.me?.let { m -> if (m.userId == userId) m.copy(isAdmin = admin) else m },
                    )
                }
                // The session is republished only when the change is to one's own flag.
                if (userId == me().userId) sessionState.value = SessionState.LoggedIn(me())
                Outcome.Ok(Unit)
            }
        }

        override suspend fun invites() = adminOnly { Outcome.Ok(world.value.invites) }

        override suspend fun revokeInvite(inviteId: String) = adminOnly {
            // Revoking an unknown id is not an error.
            world.update { it.copy(invites = it.invites.filterNot { inv -> inv.inviteId == inviteId }) }
            Outcome.Ok(Unit)
        }
    }

    private val backupApi = FakeZvonClientBackupApi(this)

    private val appApi = object : AppApi {
        // The same flow that setUpdate drives.
        override val updateAvailable = update.asStateFlow()

        // Needs no session, so update checks work before login.
        override suspend fun latestRelease() = open { Outcome.Ok(update.value) }

        override fun download(release: Release, target: File) = fakeZvonClientAppDownload(release, target)
    }

    private val pushApi = object : PushApi {
        @Volatile private var token: String? = null

        override val fallbackEnabled = fallback.asStateFlow()
        override val showMessageText = showText.asStateFlow()

        override suspend fun setFcmToken(token: String?) {
            this.token = token
        }

        override suspend fun setFallback(enabled: Boolean) {
            fallback.value = enabled
        }

        override suspend fun setShowMessageText(enabled: Boolean) {
            showText.value = enabled
        }

        override suspend fun onWake(inline: ByteArray?) = Unit
    }

    // ----- ZvonClient -----

    override val auth: AuthApi = authApi
    /**
     * These assignments read the facade fields above. Kotlin runs property initializers from top
     * to bottom, so moving them above those fields would leave them null.
     */
    override val directory: DirectoryApi = directoryApi
    override val chats: ChatsApi = chatsApi
    override val media: MediaApi = mediaApi
    override val groups: GroupsApi = groupsApi
    override val calls: CallsApi = callsApi
    override val admin: AdminApi = adminApi
    override val backup: BackupApi = backupApi
    override val app: AppApi = appApi
    override val push: PushApi = pushApi

    /**
     * Read-only views. Tests change the values through setConnection, setSession and the auth
     * calls.
     */
    override val session: StateFlow<SessionState> = sessionState.asStateFlow()
    override val connection: StateFlow<ConnectionState> = connectionState.asStateFlow()
    override val events: Flow<ClientEvent> = eventFlow.asSharedFlow()

    // ----- сценарные входы -----

    /** Сменить состояние связи. */
    fun setConnection(state: ConnectionState) {
        connectionState.value = state
    }

    /** Принудительно выставить сессию; отзыв порождает событие [ClientEvent.SessionRevoked]. */
    fun setSession(state: SessionState) {
        // Any state can be forced, even one that does not match world.me. Only Revoked also emits
        // SessionRevoked.
        sessionState.value = state
        if (state is SessionState.Revoked) {
            eventFlow.tryEmit(ClientEvent.SessionRevoked(state.reason))
        }
    }

    /** Следующий вызов (открытый или под [guarded]) упадёт с этой ошибкой — для сценариев ошибок. */
    fun failNext(error: ZvonError) {
        // One-shot: the next guarded or open call returns this error and clears it. Calls made
        // through neither, such as logout, leave it in place. A second failNext before use
        // replaces the first.
        pendingFailure = error
    }

    /** Управлять флагом «нужно восстановление из копии». */
    fun setNeedsRestore(value: Boolean) {
        restoreNeeded.value = value
    }

    /** Сменить состояние обновления. */
    fun setUpdate(release: Release?) {
        // null means no update is available.
        update.value = release
    }

    /** Прямо выставить состояние передачи медиа. */
    fun setTransfer(messageId: String, state: MediaTransferState) {
        // Adds or replaces the transfer state for this message id.
        world.update { it.copy(transfers = it.transfers + (messageId to state)) }
    }

    /** Сигналы звонка, которые фейк «отправил» на сервер. */
    val sentSignals: List<SentSignal> get() = synchronized(signalsSent) { signalsSent.toList() }

    /** Сценарий: в чат пришло сообщение — как с сервера. */
    fun simulateIncomingMessage(chatId: ChatId, fromUserId: String, text: String): String {
        // stamp gives a time strictly later than any earlier stamp, so the message sorts after
        // existing ones even if the clock has not moved.
        val message = Message(
            id = newId(),
            chatId = chatId,
            author = author(fromUserId),
            outgoing = false,
            sentAtMs = stamp(),
            status = MessageStatus.RECEIVED,
            body = MessageBody.Text(text),
        )
        // For an unknown chatId, updateChat changes nothing, yet the event below is still emitted,
        // with the sender's nickname as the title and muted set to false.
        updateChat(chatId) {
            it.withMessages(it.messages + message).let { c ->
                c.copy(summary = c.summary.copy(unreadCount = c.summary.unreadCount + 1))
            }
        }
        // The summary is read after the update, and muted is judged against the current time.
        val summary = chatOf(chatId)?.summary
        eventFlow.tryEmit(
            ClientEvent.NewMessage(
                chatId = chatId,
                messageId = message.id,
                chatTitle = summary?.title ?: nick(fromUserId),
                authorNickname = nick(fromUserId),
                preview = text,
                muted = summary?.isMuted(now()) ?: false,
            ),
        )
        return message.id
    }

    /** Сценарий: собеседники печатают. */
    fun simulateTyping(chatId: ChatId, nicknames: List<String>) {
        updateChat(chatId) { it.copy(summary = it.summary.copy(typing = nicknames)) }
    }

    /** Сценарий: внешний входящий звонок. */
    fun simulateIncomingCall(fromUserId: String, video: Boolean): IncomingCall {
        // The participants are the caller and the current user, falling back to the default user
        // id when nobody is logged in.
        val call = IncomingCall(
            callId = newId(),
            from = CallPeer(fromUserId, nick(fromUserId), null),
            video = video,
            participants = listOf(fromUserId, world.value.me?.userId ?: FakeData.ME),
            receivedAtMs = now(),
        )
        // The room holds only the caller, so join adds the current user.
        rooms[call.callId] = CallRoom(call.callId, listOf(fromUserId), video)
        // Emitted both on calls.incoming and as a general event; each emission is dropped if it
        // has no collector.
        incomingCalls.tryEmit(call)
        eventFlow.tryEmit(ClientEvent.IncomingCallEvent(call))
        return call
    }

    /** Сценарий: пришёл сигнал звонка. */
    fun simulateSignal(callId: String, fromUserId: String, signal: CallSignal) {
        // Reaches only the collectors of signals for this callId that are active right now.
        callSignals.tryEmit(CallSignalEvent(callId, fromUserId, signal))
    }

    // ----- внутренности для фасадов (internal внутри пакета фейка) -----

    internal fun now() = clock.nowMs()

    /**
     * Random UUID strings: unique, but carrying no order.
     */
    internal fun newId() = UUID.randomUUID().toString()

    /** Таймстемпы строго возрастают. */
    @Synchronized
    internal fun stamp(): Long {
        // Example: at clock 1000 with lastStamp 1000 it returns 1001; if the clock has moved on to
        // 1500, it returns 1500. @Synchronized gives concurrent callers distinct values.
        val t = maxOf(now(), lastStamp + 1)
        lastStamp = t
        return t
    }

    /**
     * The last value handed out by stamp; it is only read and written inside stamp.
     */
    private var lastStamp = 0L

    /** Операция под перехватом и сессией: без входа — NotLoggedIn. */
    internal fun <T> guarded(block: () -> Outcome<T>): Outcome<T> {
        // A queued failure wins before the session check, so it is returned even when nobody is
        // logged in.
        pendingFailure?.let {
            pendingFailure = null
            return Outcome.Err(it)
        }
        // Only LoggedIn passes; LoggedOut and Revoked give NotLoggedIn.
        if (sessionState.value !is SessionState.LoggedIn) return Outcome.Err(ZvonError.NotLoggedIn)
        return block()
    }

    /** Операция БЕЗ требования сессии (вход, регистрация, сброс по ссылке) + перехват. */
    internal fun <T> open(block: () -> Outcome<T>): Outcome<T> {
        // The same one-shot failure as in guarded, without the session requirement.
        pendingFailure?.let {
            pendingFailure = null
            return Outcome.Err(it)
        }
        return block()
    }
    /**
     * Falls back to the default user when the world has none, so callers never get null, even
     * after logout.
     */
    internal fun me(): Me = world.value.me ?: FakeData.me

    /** Ник по [userId]; для удалённого аккаунта — заглушка. */
    internal fun nick(userId: String): String = when {
        // Unknown ids and deleted contacts both resolve to the deleted-account nickname.
        userId == world.value.me?.userId -> me().nickname
        else -> world.value.contacts.firstOrNull { it.userId == userId && !it.isDeleted }?.nickname
            ?: FakeData.DELETED_NICK
    }

    /**
     * The avatar is always left empty, even for contacts that have one.
     */
    internal fun author(userId: String) = Author(userId, nick(userId), avatarFile = null)

    /**
     * A linear search that returns null when no chat has this id.
     */
    internal fun chatOf(chatId: ChatId): FakeChat? = world.value.chats.firstOrNull { it.summary.chatId == chatId }

    /** Заменить один чат внутри мира (потокобезопасно через [update]). */
    internal fun updateChat(chatId: ChatId, transform: (FakeChat) -> FakeChat) {
        // update may run the lambda again if another write lands first, so a transform must only
        // compute a new value. An unknown chatId leaves the world unchanged.
        world.update { world ->
            world.copy(chats = world.chats.map { if (it.summary.chatId == chatId) transform(it) else it })
        }
    }

    /** Сообщение по id во всём хранилище. */
    internal fun findMessage(id: String): Message? =
        world.value.chats.firstNotNullOfOrNull { chat -> chat.messages.firstOrNull { it.id == id } }

    /** Заменить одно сообщение во всём хранилище. */
    internal fun updateMessage(id: String, transform: (Message) -> Message) {
        // Only chats that hold the id are rebuilt, through withMessages; an unknown id changes
        // nothing.
        world.update { world ->
            world.copy(
                chats = world.chats.map { chat ->
                    if (chat.messages.none { it.id == id }) chat
                    else chat.withMessages(chat.messages.map { if (it.id == id) transform(it) else it })
                },
            )
        }
    }

    /**
     * Appends without sorting; feedOf orders messages by time when they are read.
     */
    internal fun addMessage(chatId: ChatId, message: Message) = updateChat(chatId) {
        it.withMessages(it.messages + message)
    }

    /** Лента чата от новых сообщений к старым. */
    internal fun feedOf(chat: FakeChat?): List<Message> =
        (chat?.messages ?: emptyList()).sortedByDescending { it.sentAtMs }

    /** Текст сообщения для поиска: у медиа — подпись. */
    internal fun searchableText(message: Message): String? = when (val body = message.body) {
        is MessageBody.Text -> body.text
        is MessageBody.Media -> body.caption
        else -> null
    }
    /**
     * Online gives SENT; any other connection state gives PENDING.
     */
    internal fun outgoingStatus(): MessageStatus =
        if (connectionState.value == ConnectionState.Online) MessageStatus.SENT else MessageStatus.PENDING

    /**
     * Returns null for a null id or for a message that is not found. A system message has no
     * author, so its nickname becomes empty.
     */
    internal fun replyPreview(id: String?): ReplyPreview? = id?.let { findMessage(it) }?.let {
        ReplyPreview(
            messageId = it.id,
            authorNickname = it.author?.nickname.orEmpty(),
            snippet = it.toPreview().text,
            mediaKind = (it.body as? MessageBody.Media)?.media?.kind,
            deleted = it.deletedForAll,
        )
    }

    /** Проверка текста сообщения. */
    internal fun validateText(text: String): ZvonError? = Validator.messageText(text)?.toError()

    // ----- валидация -----

    private fun validateNickname(nickname: String): ZvonError? = Validator.nickname(nickname)?.toError()

    internal fun validatePassword(password: String, field: FormField): ZvonError? =
        Validator.password(password, field)?.toError()

    private fun validateGroupName(name: String): ZvonError? = Validator.groupName(name)?.toError()

    // ----- группы -----

    /** Ключи пользователя; создаются при первом обращении. */
    private fun identity(userId: String): IdentityKeys =
        identities.getOrPut(userId) { IdentityKeys.generate() }

    /** Авторизация групповой операции админом: не участник → NotAMember, не админ → Forbidden. */
    private fun adminOfGroup(
        groupId: String,
        block: (GroupInfo) -> Outcome<Unit>,
    ): Outcome<Unit> = guarded {
        // The errors come in this order: a pending failure or NotLoggedIn from guarded, then
        // NotFound, then NotAMember, then Forbidden.
        val group = world.value.groups[groupId] ?: return@guarded Outcome.Err(ZvonError.NotFound)
        when {
            !group.isMember -> Outcome.Err(ZvonError.NotAMember)
            !group.iAmAdmin -> Outcome.Err(ZvonError.Forbidden)
            else -> block(group)
        }
    }

    /**
     * Positional arguments: no author, not outgoing, stamped now and already received.
     */
    private fun systemMessage(chatId: ChatId, event: SystemEvent) =
        Message(newId(), chatId, null, false, stamp(), MessageStatus.RECEIVED, MessageBody.System(event))

    /** Изменить данные группы и отразить в чате (название/аватар чата). */
    private fun updateGroup(groupId: String, transform: (GroupInfo) -> GroupInfo) {
        // A missing group leaves the world unchanged, and the transform is not called.
        world.update { world ->
            val group = world.groups[groupId] ?: return@update world
            val updated = transform(group)
            world.copy(
                groups = world.groups + (groupId to updated),
                chats = world.chats.map {
                    // The matching chat's title, avatar and membership flag are copied from the
                    // group, so the chat list follows renames, avatar changes and leaving.
                    if (it.summary.chatId != updated.chatId) it
                    else it.copy(
                        summary = it.summary.copy(
                            title = updated.name,
                            avatarFile = updated.avatarFile,
                            isMember = updated.isMember,
                        ),
                    )
                },
            )
        }
    }

    // ----- админка -----

    /** Гейт админ-операций: без сессии — NotLoggedIn, не-админ — Forbidden. */
    private fun <T> adminOnly(block: () -> Outcome<T>): Outcome<T> = guarded {
        // Admin status is read from me(), which is the default user when the world has none.
        if (!me().isAdmin) Outcome.Err(ZvonError.Forbidden) else block()
    }

    /** Смена статуса аккаунта. */
    private fun setUserStatus(userId: String, status: AccountStatus): Outcome<Unit> = adminOnly {
        // Unknown ids fail before anything changes.
        if (world.value.adminUsers.none { it.userId == userId }) Outcome.Err(ZvonError.NotFound)
        else {
            world.update { world ->
                world.copy(
                    adminUsers = world.adminUsers.map {
                        if (it.userId == userId) it.copy(status = status) else it
                    },
                    // блок убирает аккаунт из контактов, удаление — помечает заглушкой
                    contacts = when (status) {
                        AccountStatus.BLOCKED -> world.contacts.filterNot { it.userId == userId }
                        AccountStatus.DELETED -> world.contacts.map {
                            if (it.userId == userId) it.copy(nickname = FakeData.DELETED_NICK, isDeleted = true) else it
                        }
                        // Unblocking leaves contacts as they are, so a contact removed by a block
                        // does not come back.
                        AccountStatus.ACTIVE -> world.contacts
                    },
                )
            }
            Outcome.Ok(Unit)
        }
    }

    private companion object {
        /**
         * Milliseconds in 24 hours, used to set the demo's last backup three days back.
         */
        const val DAY = 86_400_000L
    }
}
