package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.StoredChat
import dev.syvanex.zvonilka.client.core.api.StoredGroup
import dev.syvanex.zvonilka.client.core.api.StoredGroupMember
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.GroupRole
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GroupsImpl(
    private val core: Core,
    private val lock: Mutex,
) : GroupsApi {

    /**
     * Apply a group snapshot: store the group, its chat and its members, and post
     * system lines for members who joined, left or became admins.
     */
    override suspend fun onGroup(dto: GroupDto): Unit = lock.withLock {
        // Without a signed-in record the snapshot is dropped entirely, nothing is stored.
        val me = core.record ?: return@withLock
        val store = getStore()
        val existing = store.group(dto.groupId)
        val members = dto.members.map { StoredGroupMember(it.userId, it.role.name, it.joinedAtMs) }
        val stillMember = dto.members.any { it.userId == me.userId }
        // A new group starts with an empty title and the snapshot's creation time; an existing one
        // keeps its fields and only members, membership and update time change.
        val group =
            (existing ?: StoredGroup(dto.groupId, "", null, null, null, null, emptyList(), stillMember, dto.createdAtMs, core.now()))
                .copy(members = members, isMember = stillMember, updatedAtMs = core.now())
        store.upsertGroup(group)

        val chatId = ChatId.group(dto.groupId)
        if (store.chat(chatId) == null) {
            // Create an empty chat for the group if none exists yet.
            store.upsertChat(StoredChat(chatId, 0, null, core.now(), null))
        }

        // Post membership system lines only when we were already a member and still are.
        if (existing != null && existing.isMember && stillMember) {
            val before = existing.members.associateBy { it.userId }
            val after = dto.members.associateBy { it.userId }
            val dir = core.directory
            // The actor named in the lines is the first admin in the snapshot, not necessarily who
            // made the change; with no admin the nickname lookup gets null.
            val by = dir.nickname(dto.members.firstOrNull { it.role == GroupRole.ADMIN }?.userId)
            val chats = core.chats
            dto.members
                .filter { it.userId !in before && it.userId != me.userId }
                .takeIf { it.isNotEmpty() }
                ?.let { fresh ->
                    chats.systemLine(
                        chatId,
                        SystemEvent.MembersAdded(by, fresh.map { dir.nickname(it.userId) }),
                    )
                }
            // Our own departure never posts a line here, since posting requires that we are still
            // a member.
            existing.members.forEach { old ->
                if (old.userId !in after && old.userId != me.userId) {
                    chats.systemLine(chatId, SystemEvent.MemberLeft(dir.nickname(old.userId)))
                }
            }
            dto.members.forEach { neu ->
                if (neu.role == GroupRole.ADMIN && before[neu.userId]?.role == "MEMBER") {
                    chats.systemLine(chatId, SystemEvent.AdminGranted(dir.nickname(neu.userId)))
                }
            }
        }
    }
}
