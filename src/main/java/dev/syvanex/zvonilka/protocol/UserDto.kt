package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/** A directory entry; deviceId and keys are null until the user has published keys. */
@Serializable
data class UserDto(
    val userId: String,
    val nickname: String,
    val isAdmin: Boolean,
    val status: AccountStatus,
    val deviceId: String? = null,
    val keys: PublicKeysDto? = null,
)
