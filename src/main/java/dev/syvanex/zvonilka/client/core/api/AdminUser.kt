package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.AccountStatus

/** Пользователь инстанса глазами администратора. */
data class AdminUser(
    val userId: String,
    val login: String,
    val nickname: String,
    val isAdmin: Boolean,
    val status: AccountStatus,
    val invitedByNickname: String?,
    val createdAtMs: Long,
    val isMe: Boolean,
)
