package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.GroupRole
import java.io.File

/**
 * One group member, pre-resolved for display. @property isMe Current user.
 */
data class GroupMember(
    val userId: String,
    val nickname: String,
    val avatarFile: File?,
    val role: GroupRole,
    val isMe: Boolean,
)
