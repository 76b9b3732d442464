package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.GroupRole
import java.io.File

/**
 * Full group info, including the roster and whether the user is still a member.
 * @property isMember Whether the user is still a member.
 */
data class GroupInfo(
    val groupId: String,
    val name: String,
    val avatarFile: File?,
    val members: List<GroupMember>,
    val myRole: GroupRole?,
    val isMember: Boolean,
    val createdAtMs: Long,
) {
    /**
     * Derived from groupId on every read, so it always addresses this group's chat. A null myRole
     * means no admin rights, which also covers a user who has left.
     */
    val chatId: ChatId get() = ChatId.group(groupId)
    val iAmAdmin: Boolean get() = myRole == GroupRole.ADMIN
}
