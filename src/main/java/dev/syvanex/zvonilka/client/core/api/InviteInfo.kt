package dev.syvanex.zvonilka.client.core.api

/** Запись о выписанном коде приглашения. */
data class InviteInfo(
    val inviteId: String,
    val createdByNickname: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
)
