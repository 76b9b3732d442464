package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.toBytes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class GroupsImpl(private val core: Core) : GroupsApi {

    // Sends the stored group metadata silently to the group chat.
    private suspend fun sendMeta(groupId: String) {
        // A group missing from the store sends nothing.
        val g = store.group(groupId) ?: return
        core.enqueuePayload(Payload.GroupMeta(
            id = uuid7(core.now()),
            conversation = ConversationRef.Group(groupId = groupId),
            name = g.name,
            avatarBlobId = g.avatarBlobId,
            avatarKey = g.avatarKey?.let { toBytes(it) },
            avatarSha256 = g.avatarSha256,
        ), Delivery.SILENT, ChatId.group(groupId))
    }

    // The users flow is combined so that member nicknames and avatars are re-read when users change.
    override fun info(groupId: String): Flow<GroupInfo?> =
        combine(store.observeGroups(), store.observeUsers()) { groups, _ ->
            val g = groups.firstOrNull { it.groupId == groupId } ?: return@combine null
            // When nobody is logged in, me is null, so no member is marked isMe and myRole stays
            // null.
            val me = core.record?.userId
            val members = g.members.map { m ->
                GroupMember(
                    userId = m.userId,
                    nickname = core.directory.nickname(m.userId),
                    avatar = core.directory.avatarOf(m.userId),
                    role = GroupRole.valueOf(m.role),
                    isMe = m.userId == me,
                )
            }
            // A group the user has left yields no role even when a stale member entry for them
            // remains; a member entry missing from the list also gives null.
            val myRole = if (g.isMember)
                g.members.firstOrNull { it.userId == me }?.let { GroupRole.valueOf(it.role) }
            else null
            GroupInfo(
                groupId = g.groupId,
                name = g.name,
                avatarPath = core.directory.pictureFile(g.avatarPath),
                members = members,
                myRole = myRole,
                isActive = g.isMember,
                createdAtMs = g.createdAtMs,
            )
        }

    // Returns null when the current user is an admin of the group, otherwise the reason why not.
    private suspend fun adminCheck(groupId: String): ZvonError? {
        // The checks run in order, so a missing login is reported before a missing group, and a
        // missing group before lost membership.
        val me = core.record ?: return ZvonError.NotLoggedIn
        val g = store.group(groupId) ?: return ZvonError.NotFound
        if (!g.isMember) return ZvonError.NotAMember
        // Membership alone is not enough: the user's entry in the member list must carry the
        // "ADMIN" role string, otherwise the result is Forbidden.
        return if (g.members.any { it.userId == me.userId && it.role == "ADMIN" }) null
        else ZvonError.Forbidden
    }
}
