package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Membership record on a [GroupDto].
 */
@Serializable
public data class GroupMemberDto(
    val userId: String,
    val role: GroupRole,
    val joinedAtMs: Long,
)
