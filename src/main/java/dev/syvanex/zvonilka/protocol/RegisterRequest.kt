/*
 * Holds what a client sends to register: invite token, login, password, nickname and public keys,
 * as serializable fields.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val inviteToken: String,
    val login: String,
    val password: String,
    val nickname: String,
    val keys: PublicKeysDto,
)
