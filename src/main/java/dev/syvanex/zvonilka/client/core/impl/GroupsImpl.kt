/*
 * Manages chat groups on the client: it creates, renames, re-pictures and leaves groups and
 * changes members and roles, then applies what the server and other members send back to the local
 * store. Every server response that carries a GroupDto goes through onGroup, which runs under the
 * mutex, replaces the stored member list and posts system lines for joins, departures and new
 * admins. Names and avatars are not taken from those snapshots. Local edits write them to the
 * store, and sendMeta then broadcasts a silent GroupMeta payload. Incoming GroupMeta payloads go
 * to onMeta, which applies them only when the sender holds ADMIN in the stored member list. The
 * leaving set lets onRemoved tell this client's own leave apart from being removed, and refresh
 * reconciles the store with the server's full group list.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpResponse
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.StoredChat
import dev.syvanex.zvonilka.client.core.api.StoredGroup
import dev.syvanex.zvonilka.client.core.api.StoredGroupMember
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.protocol.AddMembersRequest
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.CreateGroupRequest
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.GroupsResponse
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.SetRoleRequest
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson
import dev.syvanex.zvonilka.protocol.toBytes
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps no group state of its own: it reads and writes groups through core.store. Its only fields
 * are the mutex and the set of groups being left.
 */
internal class GroupsImpl(private val core: Core) : GroupsApi {

  /**
   * Held by onGroup and by the name write in create. Those two read-modify-write sequences on a
   * StoredGroup therefore cannot interleave.
   */
  private val lock = Mutex()

  /**
   * Holds ids of groups whose leave request is in flight. onRemoved checks it, so a removal that
   * arrives during leave posts no YouWereRemoved line.
   */
  private val leaving = ConcurrentHashMap.newKeySet<String>()

  /**
   * Resolved through core on every access instead of being captured when the object is built.
   */
  private val store: LocalStore
    get() = core.store

  /**
   * Returns the new group id. The server request carries only the member ids, while the trimmed
   * name and any avatar are written locally and then broadcast with sendMeta.
   */
  override suspend fun create(name: String, memberUserIds: List<String>, avatarJpeg: File?): Outcome<String> {
    // Validation comes first, so a bad name fails even when no one is logged in.
    Validator.groupName(name)?.let { return Outcome.Err(it.toError()) }
    val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
    val trimmed = Validator.normalizeName(name)
    val response = core.http.call(
      HttpMethod.POST,
      "/api/v1/groups",
      protocolJson.encodeToString(CreateGroupRequest.serializer(), CreateGroupRequest(memberUserIds)),
    ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }
    // A failed server call is returned unchanged, and nothing is stored.
    if (response is Outcome.Err) return response
    val created = (response as Outcome.Ok<GroupDto>).value
    // onGroup must run before the read under the lock, because it creates the stored record that
    // the !! there depends on.
    onGroup(created)
    // up stays null when no picture is given. The uuid7 suffix gives each upload a distinct file
    // name.
    val up = avatarJpeg?.let { core.directory.uploadPicture(it, "g-${created.groupId}-${uuid7(core.now())}.jpg") }
    // Read and written under the lock, so the server's snapshot of the new group, handled by
    // onGroup meanwhile, doesn't overwrite the name with the empty one it started from.
    lock.withLock {
      // onGroup creates new records with an empty name, so the trimmed name is filled in here.
      var record = store.group(created.groupId)!!.copy(name = trimmed)
      // A failed avatar upload does not fail the group creation.
      if (up is Outcome.Ok) {
        val ref = up.value
        // Copies the upload's blob id, key, hash and local file into the group record.
        record = record.copy(avatarBlobId = ref.blobId, avatarKey = ref.key.toByteArray(), avatarSha256 = ref.sha256, avatarPath = ref.file)
        // Remembers the blob under the group-photo key, so that setAvatar or onMeta can delete it
        // once the photo is replaced.
        store.putValue(StoreKeys.groupPhoto(created.groupId), ref.blobId)
      }
      store.upsertGroup(record)
    }
    // Posted only after the store write, using the trimmed name.
    core.chats.systemLine(ChatId.group(created.groupId), SystemEvent.GroupCreated(me.nickname, trimmed))
    // sendMeta re-reads the store, so the broadcast carries the name and avatar just saved.
    sendMeta(created.groupId)
    return Outcome.Ok(created.groupId)
  }

    // Sends the stored group metadata silently to the group chat.
    private suspend fun sendMeta(groupId: String) {
        // Does nothing for a group that is not stored.
        val g = store.group(groupId) ?: return
        // The payload goes silently to the group chat with a fresh time-based message id.
        core.enqueuePayload(Payload.GroupMeta(
            messageId = uuid7(core.now()),
            conversation = ConversationRef.Group(groupId = groupId),
            name = g.name,
            avatarBlobId = g.avatarBlobId,
            avatarKey = g.avatarKey?.toBytes(),
            avatarSha256 = g.avatarSha256,
        ), Delivery.SILENT, ChatId.group(groupId).value)
    }

    // The users flow is combined so that member nicknames and avatars are re-read when users change.
    override fun info(groupId: String): Flow<GroupInfo?> =
        combine(store.observeGroups(), store.observeUsers()) { groups, _ ->
            val g = groups.firstOrNull { it.groupId == groupId } ?: return@combine null
            // Read on each emission. When no user is logged in, me is null and no member is marked
            // as isMe.
            val me = core.record?.userId
            // Each member's nickname and avatar are looked up again on every emission of either
            // flow.
            val members = g.members.map { m ->
                GroupMember(
                    userId = m.userId,
                    nickname = core.directory.nickname(m.userId),
                    avatarFile = core.directory.avatarOf(m.userId),
                    role = GroupRole.valueOf(m.role),
                    isMe = m.userId == me,
                )
            }
            // myRole is null when this user is not a member, or when the stored member list does
            // not contain them.
            val myRole = if (g.isMember)
                g.members.firstOrNull { it.userId == me }?.let { GroupRole.valueOf(it.role) }
            else null
            // The avatar file is resolved from the stored path each time.
            GroupInfo(
                groupId = g.groupId,
                name = g.name,
                avatarFile = core.directory.pictureFile(g.avatarPath),
                members = members,
                myRole = myRole,
                isMember = g.isMember,
                createdAtMs = g.createdAtMs,
            )
        }

    // Returns null when the current user is an admin of the group, otherwise the reason why not.
    private suspend fun adminCheck(groupId: String): ZvonError? {
        // The checks run in order: logged in, group stored, still a member, then ADMIN role. They
        // use only local state and make no server call.
        val me = core.record ?: return ZvonError.NotLoggedIn
        val g = store.group(groupId) ?: return ZvonError.NotFound
        if (!g.isMember) return ZvonError.NotAMember
        // Roles are stored as enum name strings by onGroup, so the comparison is against "ADMIN".
        return if (g.members.any { it.userId == me.userId && it.role == "ADMIN" }) null
        else ZvonError.Forbidden
    }

    /**
     * Renaming is local plus a broadcast; there is no HTTP request. Other members apply the new
     * name in onMeta.
     */
    override suspend fun rename(groupId: String, name: String): Outcome<Unit> {
        Validator.groupName(name)?.let { return Outcome.Err(it.toError()) }
        adminCheck(groupId)?.let { return Outcome.Err(it) }
        val clean = Validator.normalizeName(name)
        // The group is read again after the admin check to get the current record to copy.
        val g = store.group(groupId) ?: return Outcome.Err(ZvonError.NotFound)
        store.upsertGroup(g.copy(name = clean, updatedAtMs = core.now()))
        // The actor's nickname is empty when no user record is available.
        core.chats.systemLine(ChatId.group(groupId), SystemEvent.GroupRenamed(core.record?.nickname.orEmpty(), clean))
        sendMeta(groupId)
        return Outcome.Ok(Unit)
    }

    /**
     * A failed upload returns its Err before any stored state or file changes. A null jpeg removes
     * the photo.
     */
    override suspend fun setAvatar(groupId: String, jpeg: File?): Outcome<Unit> {
        adminCheck(groupId)?.let { return Outcome.Err(it) }
        // Upload the new picture first (null = remove), then re-point the group and re-broadcast.
        val up: AvatarRecord? = when (jpeg) {
            null -> null
            else -> core.directory.uploadPicture(jpeg, "g-$groupId-${uuid7(core.now())}.jpg").let { r ->
                when (r) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> return r
                }
            }
        }
        val g = store.group(groupId) ?: return Outcome.Err(ZvonError.NotFound)
        // The old local picture file is deleted before the record is re-pointed.
        g.avatarPath?.let { core.files.delete(FileArea.AVATARS, it) }
        // The blob to delete comes from the group-photo key, not from the record's avatarBlobId.
        store.getValue(StoreKeys.groupPhoto(groupId))?.let { core.directory.deleteBlob(it) }   // the previous picture's blob
        store.putValue(StoreKeys.groupPhoto(groupId), up?.blobId)
        // All four avatar fields come from up, so removing the photo clears every one of them.
        store.upsertGroup(
            g.copy(avatarBlobId = up?.blobId, avatarKey = up?.key?.toByteArray(), avatarSha256 = up?.sha256, avatarPath = up?.file, updatedAtMs = core.now()),
        )
        core.chats.systemLine(ChatId.group(groupId), SystemEvent.GroupPhotoChanged(core.record?.nickname.orEmpty()))
        sendMeta(groupId)
        return Outcome.Ok(Unit)
    }

    /**
     * The server returns the updated group. onGroup posts the MembersAdded line, and sendMeta
     * re-sends the name and avatar that the snapshot does not supply for the new members.
     */
    override suspend fun addMembers(groupId: String, userIds: List<String>): Outcome<Unit> =
        when (val r = core.http.call(HttpMethod.POST, ApiPaths.groupMembers(groupId),
            protocolJson.encodeToString(AddMembersRequest.serializer(), AddMembersRequest(userIds))
        ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }) {
            is Outcome.Err -> r
            is Outcome.Ok -> { onGroup(r.value); sendMeta(groupId); Outcome.Ok(Unit) }
        }

    /**
     * The parse lambda yields null for a 204 response and decodes a GroupDto otherwise.
     */
    override suspend fun removeMember(groupId: String, userId: String): Outcome<Unit> =
        when (val r = core.http.call(HttpMethod.DELETE, ApiPaths.groupMember(groupId, userId)) {
            if (it.status == 204) null else protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString())
        }) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                // A 204 response carries no group, so there is nothing to update.
                r.value?.let { onGroup(it) }
                Outcome.Ok(Unit)
            }
        }

    override suspend fun setAdmin(groupId: String, userId: String, admin: Boolean): Outcome<Unit> {
        // A false admin flag demotes the user to MEMBER. Unlike addMembers, this sends no
        // metadata.
        val role = if (admin) GroupRole.ADMIN else GroupRole.MEMBER
        return when (val r = core.http.call(HttpMethod.PUT, ApiPaths.groupMemberRole(groupId, userId),
            protocolJson.encodeToString(SetRoleRequest.serializer(), SetRoleRequest(role))
        ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }) {
            is Outcome.Err -> r
            is Outcome.Ok -> { onGroup(r.value); Outcome.Ok(Unit) }
        }
    }

    override suspend fun leave(groupId: String): Outcome<Unit> {
        // me is captured before the request, so the same user id is filtered out afterwards.
        val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
        // Marks the group as being left until the request and local update are done.
        leaving.add(groupId)
        // On failure the id is taken out of leaving again, and onRemoved behaves normally after
        // that.
        when (
            val r = core.http.unit(HttpMethod.POST, ApiPaths.groupLeave(groupId))
        ) {
            is Outcome.Err -> { leaving.remove(groupId); return r }
            is Outcome.Ok -> Unit
        }
        // This user is dropped from the member list and the group is marked inert without waiting
        // for the server to push the removal.
        store.group(groupId)?.let { g ->
            store.upsertGroup(g.copy(members = g.members.filterNot { it.userId == me.userId }, isMember = false))
        }
        // The id is cleared only after the local update, which covers a removal event that races
        // with this request.
        leaving.remove(groupId)
        return Outcome.Ok(Unit)
    }

    /** Fetches a group from the server if it isn't stored locally. */
    suspend fun ensure(groupId: String) {
        // A stored group is never fetched again. Fetch failures are ignored.
        if (store.group(groupId) != null) return
        val r = core.http.call<GroupDto?>(
            HttpMethod.GET,
            ApiPaths.group(groupId),
            parse = ::decodeGroup,
        )
        if (r is Outcome.Ok) r.value?.let { onGroup(it) }
    }

    /**
     * Decodes the response body as a GroupDto; ensure uses it as its parse function.
     */
    private fun decodeGroup(res: HttpResponse): GroupDto =
        protocolJson.decodeFromString(GroupDto.serializer(), res.body.decodeToString())

    /**
     * Apply a group snapshot: store the group, its chat and its members, and post
     * system lines for members who joined, left or became admins.
     */
    suspend fun onGroup(dto: GroupDto): Unit = lock.withLock {
        // Snapshots are dropped while no user is logged in.
        val me = core.record ?: return@withLock
        // Read before the upsert, because the member diff below compares against it.
        val existing = store.group(dto.groupId)
        // Roles are stored as enum name strings, which adminCheck and onMeta compare against.
        val members = dto.members.map { StoredGroupMember(it.userId, it.role.name, it.joinedAtMs) }
        // Membership comes from the snapshot alone, so a snapshot without this user marks the
        // group inert.
        val stillMember = dto.members.any { it.userId == me.userId }
        // A new record starts with an empty name and no avatar. An existing record keeps its name
        // and avatar and gets only its members, membership flag and update time replaced.
        val group =
            (existing ?: StoredGroup(dto.groupId, "", null, null, null, null, emptyList(), stillMember, dto.createdAtMs, core.now()))
                .copy(members = members, isMember = stillMember, updatedAtMs = core.now())
        store.upsertGroup(group)

        val chatId = ChatId.group(dto.groupId)
        // The group chat is created once, empty and with a zero count.
        if (store.chat(chatId.value) == null) {
            // Create an empty chat for the group if none exists yet.
            store.upsertChat(StoredChat(chatId.value, 0, null, core.now(), null))
        }

        // Post membership system lines only when we were already a member and still are.
        if (existing != null && existing.isMember && stillMember) {
            // Members are keyed by user id on both sides to diff joins, departures and role
            // changes.
            val before = existing.members.associateBy { it.userId }
            val after = dto.members.associateBy { it.userId }
            val dir = core.directory
            // The actor is the first ADMIN in snapshot order, or a null id when the snapshot has
            // no admin.
            val by = dir.nickname(dto.members.firstOrNull { it.role == GroupRole.ADMIN }?.userId)
            val chats = core.chats
            // Example: before {A admin, B}, after {A, B, C, D} with me = B gives a single
            // MembersAdded line from A's nickname listing C and D.
            dto.members
                .filter { it.userId !in before && it.userId != me.userId }
                .takeIf { it.isNotEmpty() }
                ?.let { fresh ->
                    chats.systemLine(
                        chatId,
                        SystemEvent.MembersAdded(by, fresh.map { dir.nickname(it.userId) }),
                    )
                }
            // One MemberLeft line is posted per departed member, never for this user.
            existing.members.forEach { old ->
                if (old.userId !in after && old.userId != me.userId) {
                    chats.systemLine(chatId, SystemEvent.MemberLeft(dir.nickname(old.userId)))
                }
            }
            // Only a MEMBER to ADMIN change counts. A newly added member who is already an admin
            // gets no AdminGranted line, because before has no entry for them.
            dto.members.forEach { neu ->
                if (neu.role == GroupRole.ADMIN && before[neu.userId]?.role == "MEMBER") {
                    chats.systemLine(chatId, SystemEvent.AdminGranted(dir.nickname(neu.userId)))
                }
            }
        }
    }

    /**
     * The current user is no longer a member of a group. Drop the user from the stored
     * member list, mark the group inert and surface a system line unless this client
     * is leaving the group itself.
     */
    suspend fun onRemoved(groupId: String) {
        val me = core.record ?: return
        val current = store.group(groupId) ?: return
        // Repeated removal events after the first do nothing.
        if (!current.isMember) return // already inert
        store.upsertGroup(
            current.copy(
                members = current.members.filterNot { it.userId == me.userId },
                isMember = false,
                updatedAtMs = core.now(),
            ),
        )
        // When this client is leaving the group itself, the group is made inert without a system
        // line.
        if (groupId !in leaving) {
            core.chats.systemLine(ChatId.group(groupId), SystemEvent.YouWereRemoved)
        }
    }

    // ---- reconciliation ----

    /** Pull authoritative group state; local groups the server no longer lists are treated as removed. */
    suspend fun refresh() {
        // Skipped when logged out, so onGroup is not fed snapshots it would drop.
        if (core.record == null) return
        // Any failed call ends the refresh without touching local groups.
        val resp = core.http.call(HttpMethod.GET, "/api/v1/groups") {
            protocolJson.decodeFromString(GroupsResponse.serializer(), it.body.decodeToString())
        } as? Outcome.Ok ?: return
        val groups = resp.value?.groups ?: return
        // Every snapshot is applied before the removal pass, so groups the server lists are stored
        // first.
        for (g in groups) onGroup(g)
        val serverIds = groups.map { it.groupId }.toSet()
        // Takes the current stored list once, after the updates above.
        val localGroups = store.observeGroups().first()
        for (local in localGroups) {
            // Example: local member groups {g1, g2} and server list {g1} lead to onRemoved(g2).
            // Groups that are already inert are skipped.
            if (local.isMember && local.groupId !in serverIds) onRemoved(local.groupId)
        }
    }

    suspend fun onMeta(envelope: Envelope, p: Payload.GroupMeta) {
        val me = core.record ?: return
        // Payloads for non-group conversations are ignored.
        val gid = (p.conversation as? ConversationRef.Group)?.groupId ?: return
        // The stored group is used only if the sender is in its member list. Otherwise the group
        // is fetched again, since the sender may have joined after the last snapshot.
        var mirror = store.group(gid)?.takeIf { r ->
            r.members.any { m ->
                m.userId ==
                        envelope.senderUserId
            }
        }
        if (mirror == null) {
            // A network error throws RetryLater so the payload can be handled again later. Other
            // errors fall through to the stored copy.
            when (val r = core.http.call(
                HttpMethod.GET, ApiPaths.group(gid)
            ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }) {
                is Outcome.Ok -> r.value?.let { onGroup(it) }
                is Outcome.Err -> if (r.error == ZvonError.Network) throw RetryLater()
            }
            // If the group is still unknown, the payload is dropped. A sender still missing from
            // the members fails the admin check below.
            mirror = store.group(gid) ?: return
        }
        // Only metadata sent by a member with the admin role is applied.
        if (mirror.members.firstOrNull { it.userId == envelope.senderUserId }?.role != "ADMIN") {
            return
        }
        // A payload with an invalid name is dropped entirely, photo included.
        if (Validator.groupName(p.name) != null) return
        val chatId = ChatId.group(gid)
        val actor = core.directory.nickname(envelope.senderUserId)
        // onGroup creates records with an empty name, so an empty name marks the first metadata
        // this device has seen.
        val first = mirror.name.isEmpty()
        // Blob ids are compared, so two null ids mean no change.
        val photoChanged = mirror.avatarBlobId != p.avatarBlobId
        // A photo blob we stored for this group that is no longer its photo is deleted.
        val priorId = store.getValue(StoreKeys.groupPhoto(gid))
        // Deletes a photo blob this device uploaded once another admin's payload points elsewhere,
        // then clears the key.
        if (priorId != null && priorId != p.avatarBlobId) {
            core.directory.deleteBlob(priorId)
            store.putValue(StoreKeys.groupPhoto(gid), null)
        }
        // On a photo change the old file is dropped; a new one is kept only if it was fetched.
        var avatarPath = mirror.avatarPath
        if (photoChanged) {
            avatarPath?.let { core.files.delete(FileArea.AVATARS, it) }
            avatarPath = null
            val blob = p.avatarBlobId
            val key = p.avatarKey
            if (blob != null && key != null) {
                val fileName = "g-$gid-" + uuid7(core.now()) + ".jpg"
                // When the fetch fails, avatarPath stays null while the new blob id, key and hash
                // are still stored.
                if (core.directory.fetchPicture(
                        blob, key.toByteArray(), p.avatarSha256, fileName
                    )
                ) avatarPath = fileName
            }
        }
        // Name and all avatar fields are taken from the payload, overwriting the stored ones.
        store.upsertGroup(
            mirror.copy(
                name = p.name,
                avatarBlobId = p.avatarBlobId,
                avatarKey = p.avatarKey?.toByteArray(),
                avatarSha256 = p.avatarSha256,
                avatarPath = avatarPath,
                updatedAtMs = core.now()
            )
        )
        // Later metadata produces at most one rename or photo line, and never a created or added
        // line.
        if (!first) {
            // A rename is announced in preference to a photo change.
            if (mirror.name != p.name) {
                core.chats.systemLine(chatId, SystemEvent.GroupRenamed(actor, p.name))
            } else if (photoChanged) {
                core.chats.systemLine(chatId, SystemEvent.GroupPhotoChanged(actor))
            }
            return
        }
        // A join time later than the group's creation means we were added, not a founder.
        val self = mirror.members.firstOrNull { it.userId == me.userId }
        // Example: joinedAtMs 2000 and createdAtMs 1000 give MembersAdded. A null join time, or
        // one not later than creation, gives GroupCreated.
        val event = if (self?.joinedAtMs != null && self.joinedAtMs > mirror.createdAtMs) {
            SystemEvent.MembersAdded(actor, listOf(me.nickname))
        } else {
            SystemEvent.GroupCreated(actor, p.name)
        }
        // The first metadata always posts exactly one line here.
        core.chats.systemLine(chatId, event)
    }
}
