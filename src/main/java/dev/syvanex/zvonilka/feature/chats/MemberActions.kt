package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.GroupMember

/** Admin actions available on one group member. */
data class MemberActions(
    val member: GroupMember,
    val canMakeAdmin: Boolean,
    val canRevokeAdmin: Boolean,
    val canRemove: Boolean,
)
