package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.DirectoryApi
import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.InviteLink
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.api.StoredUser
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.crypto.CryptoException
import dev.syvanex.zvonilka.crypto.PublicIdentity
import dev.syvanex.zvonilka.crypto.SafetyNumber
import dev.syvanex.zvonilka.crypto.StreamCipher
import dev.syvanex.zvonilka.protocol.AccountStatus
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.BlobDto
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.CreateBlobRequest
import dev.syvanex.zvonilka.protocol.CreateInviteResponse
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.DirectoryResponse
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.UpdateNicknameRequest
import dev.syvanex.zvonilka.protocol.UserDto
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson
import dev.syvanex.zvonilka.protocol.toBytes

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * User directory and profile management.
 *
 * The directory is the server-side list of accounts. It is fetched
 * conditionally with `If-None-Match` and every entry is stored as a [StoredUser].
 *
 * When a known contact's served keys differ from the stored ones, a key-changed
 * system line is posted in the DM and a [ClientEvent.KeyChanged] is emitted.
 *
 * The nickname is changed via `PUT /me/nickname`. The avatar is an encrypted
 * blob announced with a [Payload.Profile]; active contacts seen on a new device
 * get the current avatar again on refresh.
 */
internal class DirectoryImpl(val core: Core) : DirectoryApi {

    private val refreshLock = Mutex()

    private val store get() = core.store
    private val files get() = core.files

    override val me: Flow<Me> = combine(core.session, store.observeValue(StoreKeys.MY_AVATAR)) { s, avatar ->
        val me = (s as? SessionState.LoggedIn)?.me ?: return@combine null
        me.copy(avatarFile = pictureFile(decodeAvatar(avatar)?.file))
    }.filterNotNull()

    override val contacts: Flow<List<Contact>> = ActiveContactsFlow(store.observeUsers(), this)

    override fun contact(userId: String): Flow<Contact?> =
        store.observeUsers().map { users -> users.firstOrNull { it.userId == userId }?.let(::contactOf) }

    fun contactOf(u: StoredUser) = Contact(
        userId = u.userId,
        nickname = u.nickname,
        avatarFile = avatarFile(u),
        isAdmin = u.isAdmin,
        isDeleted = u.status == "DELETED",
    )

    /** The avatars-dir file for [name], or null if it doesn't exist. */
    fun pictureFile(name: String?): File? =
        name?.let { files.file(FileArea.AVATARS, it) }?.takeIf { it.isFile }

    /** A local contact's avatar file, or null if it hasn't arrived (or never was). */
    fun avatarFile(u: StoredUser?): File? = pictureFile(u?.avatarPath)

    /**
     * Own avatar comes from the secret record, not the users table, because apply() never writes
     * avatar fields for self.
     */
    suspend fun avatarOf(userId: String): File? =
        if (userId == core.record?.userId) pictureFile(myAvatar()?.file) else avatarFile(store.user(userId))

    /**
     * A null or unknown user maps to an empty string rather than null.
     */
    suspend fun nickname(userId: String?): String {
        if (userId == null) return ""
        val me = core.record
        if (me != null && me.userId == userId) return me.nickname
        return store.user(userId)?.nickname ?: ""
    }

    //region My avatar

    private fun decodeAvatar(json: String?): AvatarRecord? = json?.let {
        // A malformed stored record decodes to null, so callers treat it as having no avatar.
        runCatching { protocolJson.decodeFromString(AvatarRecord.serializer(), it) }.getOrNull()
    }

    /** The stored own-avatar record (blob id, key, hash and local file name), or null. */
    suspend fun myAvatar(): AvatarRecord? =
        decodeAvatar(store.getValue(StoreKeys.MY_AVATAR))

    //endregion

    override suspend fun refresh(): Outcome<Unit> = refreshLock.withLock {
        core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
        val prevEtag = store.getValue(StoreKeys.ETAG)
        // The etag is sent only when one was stored earlier. A first refresh, or one after the
        // etag was cleared, fetches the full list.
        val req = core.http.request(HttpMethod.GET, "/api/v1/users", headers = if (prevEtag != null) mapOf("if-none-match" to prevEtag) else emptyMap())
        val res = try {
            core.http.raw(req)
        } catch (_: IOException) {
            return Outcome.Err(ZvonError.Network)
        }
        when (res.status) {
            // 304 means the stored directory is still current, so nothing is applied and the etag
            // stays as it is.
            304 -> return Outcome.Ok(Unit)
            !in 200..299 -> return Outcome.Err(core.http.error(res))
        }
        val dir = protocolJson.decodeFromString(DirectoryResponse.serializer(), res.body.decodeToString())
        apply(dir.users)
        // The etag is stored only after apply() finishes. If applying throws, the next refresh
        // refetches instead of getting a 304 for data that was never stored.
        store.putValue(StoreKeys.ETAG, dir.etag)
        core.markReachable()
        return Outcome.Ok(Unit)
    }

    /**
     * Persist the directory and detect changes. Detection runs on the OLD rows
     * so we can compare stored vs incoming keys; writing happens after.
     */
    private suspend fun apply(list: List<UserDto>) {
        val self = core.record ?: return
        val now = core.now()
        val users = ArrayList<StoredUser>(list.size)
        val newContacts = ArrayList<String>()
        val keysChanged = ArrayList<StoredUser>()
        for (dto in list) {
            val old = store.user(dto.userId)
            val x = dto.keys?.x25519?.toByteArray()
            val ed = dto.keys?.ed25519?.toByteArray()
            // A change needs a previously stored key that disagrees with the
            // served one; a first-ever key is stored without being flagged.
            val changed = old?.x25519 != null && x != null &&
                (!old.x25519.contentEquals(x) || old.ed25519 == null || ed == null || !old.ed25519.contentEquals(ed))
            val row = StoredUser(
                userId = dto.userId,
                nickname = dto.nickname,
                isAdmin = dto.isAdmin,
                status = dto.status.name,
                deviceId = if (x != null) dto.deviceId else null,
                x25519 = x ?: old?.x25519,
                ed25519 = ed ?: old?.ed25519,
                avatarBlobId = old?.avatarBlobId,
                avatarKey = old?.avatarKey,
                avatarSha256 = old?.avatarSha256,
                avatarPath = old?.avatarPath,
                updatedAtMs = now,
            )
            users.add(row)
            if (dto.userId != self.userId) {
                if (changed) keysChanged.add(row)
                // An active keyed contact seen on a different device than before
                // gets the current avatar again.
                if (x != null && dto.status == AccountStatus.ACTIVE && old?.deviceId != dto.deviceId) newContacts.add(dto.userId)
            }
        }
        // The write happens only after every comparison against the old rows. Upserting inside the
        // loop would make later reads see new keys, and changes would go undetected.
        store.upsertUsers(users)
        // Adopt a nickname/admin change made on another device (via the directory).
        list.firstOrNull { it.userId == self.userId }?.let { d ->
            if (d.nickname != self.nickname || d.isAdmin != self.isAdmin) {
                // The local record changes only when nickname or admin flag differ, so repeated
                // refreshes don't keep rewriting it.
                core.updateMe(self.copy(nickname = d.nickname, isAdmin = d.isAdmin))
            }
        }

        for (u in keysChanged) {
            core.chats.systemLine(ChatId.dm(u.userId), SystemEvent.KeyChanged(u.userId, u.nickname), unread = true)
            core.emit(ClientEvent.KeyChanged(u.userId, u.nickname))
        }

        // With no own avatar stored there is nothing to catch up, so new-device contacts get no
        // Profile payload.
        val mine = myAvatar() ?: return
        if (newContacts.isNotEmpty()) {
            // Catch-up: send the current avatar blob reference to those contacts.
            core.enqueuePayload(
                Payload.Profile(uuid7(core.now()), ConversationRef.Network, mine.blobId, mine.key, mine.sha256),
                Delivery.SILENT, null, newContacts,
            )
        }
    }

    override suspend fun updateNickname(nickname: String): Outcome<Unit> {
        // A validation failure returns before any request is sent.
        Validator.nickname(nickname)?.let { return Outcome.Err(it.toError()) }
        val clean = Validator.normalizeName(nickname)
        val body = protocolJson.encodeToString(UpdateNicknameRequest.serializer(), UpdateNicknameRequest(clean))
        val r = core.http.unit(HttpMethod.PUT, "/api/v1/me/nickname", body)
        if (r is Outcome.Ok) {
            // Local state is updated with the normalized name before the refresh, and the refresh
            // outcome is ignored. The result returned reflects the PUT only.
            core.record?.let { core.updateMe(it.copy(nickname = clean)) }
            refresh()
        }
        return r
    }

    override suspend fun updateAvatar(jpeg: File?): Outcome<Unit> {
        core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
        val old = myAvatar()
        val new = jpeg?.let {
            val name = "me-" + uuid7(core.now()) + ".jpg"
            when (val up = uploadPicture(it, name)) {
                is Outcome.Err -> return up
                is Outcome.Ok -> up.value
            }
        }
        // The new record is stored before the old blob is deleted, so the stored record never
        // points at a blob that was already removed. A null jpeg stores null, which clears the
        // avatar.
        store.putValue(StoreKeys.MY_AVATAR, new?.let { protocolJson.encodeToString(AvatarRecord.serializer(), it) })
        // The outcome of the server delete is ignored, so a failed delete leaves an orphan blob
        // but does not fail the update.
        old?.let { deleteBlob(it.blobId); files.delete(FileArea.AVATARS, it.file) }
        // Announce the new avatar. Clearing the avatar sends a Profile with no
        // blob ref, which also deletes it on the recipient side.
        core.enqueuePayload(
            Payload.Profile(uuid7(core.now()), ConversationRef.Network, new?.blobId, new?.key, new?.sha256),
            Delivery.SILENT, null,
        )
        return Outcome.Ok(Unit)
    }

    /** Encrypt [plain] as a fresh blob, upload it and keep a copy in the avatars dir. */
    suspend fun uploadPicture(plain: File, name: String): Outcome<AvatarRecord> {
        val key = StreamCipher.newKey()
        val cipher = files.newTempFile(".enc")
        return try {
            plain.inputStream().buffered().use { src -> cipher.outputStream().buffered().use { StreamCipher.encrypt(src, it, key) } }
            // The limit applies to the encrypted size, 1048576 bytes (1 MiB), which includes any
            // cipher overhead. It is checked before any server call, so no blob is created for an
            // oversized file.
            if (cipher.length() > PICTURE_MAX_BYTES) {
                return Outcome.Err(ZvonError.TooLarge(PICTURE_MAX_BYTES))
            }
            val create = protocolJson.encodeToString(
                CreateBlobRequest.serializer(), CreateBlobRequest(cipher.length(), permanent = true),
            )
            val blob = core.http.call(HttpMethod.POST, "/api/v1/blobs", create) {
                protocolJson.decodeFromString(BlobDto.serializer(), it.body.decodeToString())
            }
            if (blob is Outcome.Err) {
                return blob
            }
            val created = (blob as Outcome.Ok<BlobDto>).value
            // Progress is not reported for avatar uploads.
            val put: suspend (Long) -> Unit = {}
            when (val pushed = core.media.putChunks(created.blobId, cipher, 0, put)) {
                is Outcome.Err -> return pushed
                is Outcome.Ok -> {}
            }
            // Local plain copy for rendering.
            plain.copyTo(files.file(FileArea.AVATARS, name), overwrite = true)
            // The hash is taken over the ciphertext, which is what recipients check in
            // fetchPicture before decrypting.
            Outcome.Ok(AvatarRecord(created.blobId, key.toBytes(), cipher.sha256Hex(), name))
        } catch (_: IOException) {
            Outcome.Err(ZvonError.StorageFull)
        } finally {
            // The temp ciphertext is removed on every path, including the early returns inside
            // try.
            cipher.delete()
        }
    }

    /**
     * Download + decrypt a contact's avatar blob into the avatars dir under [name].
     * Returns whether a file was produced; network and crypto failures yield false.
     */
    suspend fun fetchPicture(blobId: String, key: ByteArray, sha: String?, name: String): Boolean {
        val enc = files.newTempFile(".enc")
        try {
            core.transport.openStream(core.http.request(HttpMethod.GET, ApiPaths.blob(blobId)))
                .use { stream ->
                    if (stream.status !in 200..299) return false
                    FileOutputStream(enc).use { stream.body.copyTo(it) }
                }
            // The hash check runs on the downloaded ciphertext before decrypting. A mismatch
            // yields false, and no file is written in the avatars dir.
            if (sha != null && enc.sha256Hex() != sha) return false
            val part = files.file(FileArea.AVATARS, "$name.part")
            // Decryption goes to a ".part" file and is then moved into place, so a failed decrypt
            // never replaces the existing avatar file with a partial one.
            enc.inputStream().buffered().use { src -> part.outputStream().buffered().use { StreamCipher.decrypt(src, it, key) } }
            part.moveFile(files.file(FileArea.AVATARS, name))
            return true
        } catch (_: IOException) {
            return false
        } catch (_: CryptoException) {
            return false
        } finally {
            enc.delete()
        }
    }

    /** Deletes an own avatar blob on the server; the outcome is ignored. */
    suspend fun deleteBlob(blobId: String) {
        core.http.unit(HttpMethod.DELETE, ApiPaths.blob(blobId))
    }

    /** A user's avatar changed: fetch and store it. */
    suspend fun onProfile(envelope: Envelope, p: Payload.Profile) {
        // Profiles from senders missing from the local directory are dropped.
        val user = store.user(envelope.senderUserId) ?: return
        val blob = p.avatarBlobId
        val key = p.avatarKey
        if (blob == null || key == null) {
            // Cleared.
            user.avatarPath?.let { files.delete(FileArea.AVATARS, it) }
            store.upsertUsers(listOf(user.copy(avatarBlobId = null, avatarKey = null, avatarSha256 = null, avatarPath = null)))
            return
        }
        // The fetch is skipped only when the blob id matches and the file exists. A previously
        // failed download is retried when the same Profile comes again.
        if (blob == user.avatarBlobId && avatarFile(user) != null) return // already have this exact avatar
        // The file name is fixed per user, so a new avatar overwrites the previous file instead of
        // piling up copies.
        val name = "u-" + user.userId + ".jpg"
        val keyBytes = key.toByteArray()
        val got = fetchPicture(blob, keyBytes, p.avatarSha256, name)
        store.upsertUsers(
            listOf(
                user.copy(
                    avatarBlobId = blob,
                    avatarKey = keyBytes,
                    avatarSha256 = p.avatarSha256,
                    avatarPath = if (got) name else null,
                ),
            ),
        )
    }

    //region Safety number

    override suspend fun safetyNumber(userId: String): Outcome<String> {
        val mine = core.identity ?: return Outcome.Err(ZvonError.NotLoggedIn)
        val other = store.user(userId)?.let { u ->
            PublicIdentity(u.x25519 ?: return Outcome.Err(ZvonError.NotFound), u.ed25519 ?: return Outcome.Err(ZvonError.NotFound))
        } ?: return Outcome.Err(ZvonError.NotFound)
        return Outcome.Ok(SafetyNumber.of(mine.public, other))
    }

    override suspend fun myKeyCode(): Outcome<String> =
        core.identity?.let { Outcome.Ok(SafetyNumber.fingerprint(it.public)) } ?: Outcome.Err(ZvonError.NotLoggedIn)

    //endregion

    override suspend fun createInvite(): Outcome<InviteLink> =
        core.http.call(HttpMethod.POST, "/api/v1/invites") {
            val r = protocolJson.decodeFromString(CreateInviteResponse.serializer(), it.body.decodeToString())
            InviteLink(url = r.url, expiresAtMs = r.expiresAtMs)
        }

}
