package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.protocol.Validator

import java.io.File

internal class GroupsImpl(private val core: Core) : GroupsApi {

    /**
     * Checks run in order: name validity, admin rights, then group existence; the first failure is
     * returned and nothing is stored or broadcast.
     */
    override suspend fun rename(groupId: String, name: String): Outcome<Unit> {
        Validator.groupName(name)?.let { return Outcome.Err(it.toError()) }
        adminCheck(groupId)?.let { return Outcome.Err(it) }
        val clean = Validator.normalizeName(name)
        val store = getStore()
        val g = store.group(groupId) ?: return Outcome.Err(ZvonError.NotFound)
        store.upsertGroup(g.copy(name = clean, updatedAt = core.now()))
        // The system line carries the normalized name, so every member sees the same text that was
        // stored.
        core.chats.systemLine(ChatId.group(groupId), SystemEvent.GroupRenamed(core.record?.nickname.orEmpty(), clean))
        sendMeta(groupId)
        return Outcome.Ok(Unit)
    }

    /**
     * Requires admin rights before any upload, so a rejected caller never leaves an orphaned
     * picture on the directory.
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
        val store = getStore()
        val g = store.group(groupId) ?: return Outcome.Err(ZvonError.NotFound)
        // Drops the locally cached previous avatar before the record is re-pointed; with a null
        // file this is the whole removal.
        g.avatarPath?.let { core.files.delete(FileArea.AVATARS, it) }
        store.getValue(StoreKeys.groupPhoto(groupId))?.let { core.directory.deleteBlob(it) }   // the previous picture's blob
        // Stores the new blob id, or null when removing, so the next change knows which blob to
        // delete.
        store.putValue(StoreKeys.groupPhoto(groupId), up?.blobId)
        store.upsertGroup(
            g.copy(blobId = up?.blobId, key = up?.key?.toByteArray(), sha256 = up?.sha256, avatarPath = up?.file, updatedAt = core.now()),
        )
        core.chats.systemLine(ChatId.group(groupId), SystemEvent.GroupPhotoChanged(core.record?.nickname.orEmpty()))
        sendMeta(groupId)
        return Outcome.Ok(Unit)
    }
}
