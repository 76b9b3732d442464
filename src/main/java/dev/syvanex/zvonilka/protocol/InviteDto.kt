/*
 * Serializable invite record naming its creator and times; makesAdmin defaults to false when left
 * out.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InviteDto(
    val inviteId: String,
    val createdByUserId: String,
    val createdByNickname: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val makesAdmin: Boolean = false,
)
