package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Group metadata.
 *
 * The `members` list includes the group members with
 * their roles.
 */
@Serializable
public data class GroupDto(
    val groupId: String,
    val createdBy: String,
    val createdAtMs: Long,
    val members: List<GroupMemberDto>,
)
