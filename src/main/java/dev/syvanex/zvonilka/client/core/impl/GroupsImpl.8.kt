package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson

internal class GroupsImpl(private val core: Core) : GroupsApi {

    suspend fun onMeta(envelope: Envelope, p: Payload.GroupMeta) {
        val me = core.record ?: return
        val gid = (p.conversation as? ConversationRef.Group)?.groupId ?: return
        // The local copy is trusted only if it already lists the sender; otherwise the group is
        // fetched again so a newly added sender is not dropped.
        var mirror = store.group(gid)?.takeIf { r ->
            r.members.any { m ->
                m.userId ==
                        envelope.senderUserId
            }
        }
        if (mirror == null) {
            when (val r = core.http.call(
                HttpMethod.GET, ApiPaths.group(gid)
            ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }) {
                is Outcome.Ok -> r.value?.let { onGroup(it) }
                is Outcome.Err -> if (r.error == ZvonError.Network) throw RetryLater()
            }
            // If the fetch still yields no stored group, the update is ignored.
            mirror = store.group(gid) ?: return
        }
        // Only metadata sent by a member with the admin role is applied.
        if (mirror.members.firstOrNull { it.userId == envelope.senderUserId }?.role != "ADMIN") {
            return
        }
        // A name that fails validation drops the whole update, including any photo change.
        if (Validator.groupName(p.name) != null) return
        val chatId = ChatId.group(gid)
        val actor = core.directory.nickname(envelope.senderUserId)
        // An empty stored name marks the first metadata for this group; it decides between a
        // creation or join line and a change line below.
        val first = mirror.name.isEmpty()
        val photoChanged = mirror.avatarBlobId != p.avatarBlobId
        // A photo blob we stored for this group that is no longer its photo is deleted.
        val priorId = store.getValue(StoreKeys.groupPhoto(gid))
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
                // The file name is time-ordered per group, so a new photo never reuses the old
                // file's name.
                val framed = "g-$gid-" + uuid7(core.now()) + ".jpg"
                // If the fetch fails the group keeps no photo file, though the new blob id and key
                // are still stored.
                if (core.directory.fetchPicture(
                        blob, key.toByteArray(), p.avatarSha256, framed
                    )
                ) avatarPath = framed
            }
        }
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
        // A member with no recorded join time is treated as a founder, so the creation event is
        // shown.
        val event = if (self?.joinedAtMs != null && self.joinedAtMs > mirror.createdAtMs) {
            SystemEvent.MembersAdded(actor, listOf(me.nickname))
        } else {
            SystemEvent.GroupCreated(actor, p.name)
        }
        core.chats.systemLine(chatId, event)
    }
}
