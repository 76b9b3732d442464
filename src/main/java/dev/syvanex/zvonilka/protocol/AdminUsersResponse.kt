package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResponse(val users: List<AdminUserDto>)

@Serializable
data class AdminUserDto(
    val userId: String,
    val login: String,
    val nickname: String,
    val isAdmin: Boolean,
    val status: AccountStatus,
    val invitedByNickname: String? = null,
    val createdAtMs: Long,
)
