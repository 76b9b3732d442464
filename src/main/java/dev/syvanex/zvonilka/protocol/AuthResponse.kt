package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/** previousKeys: the keys the account published on another device, when there were any. */
@Serializable
data class AuthResponse(val sessionToken: String, val me: MeDto, val previousKeys: PublicKeysDto? = null)

@Serializable
data class MeDto(
    val userId: String,
    val login: String,
    val nickname: String,
    val isAdmin: Boolean,
    val deviceId: String,
)
