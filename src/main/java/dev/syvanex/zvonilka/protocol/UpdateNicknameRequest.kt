package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * A fresh profile nickname.
 */
@Serializable
data class UpdateNicknameRequest(val nickname: String)
