package dev.syvanex.zvonilka.client.core.api

/** Публичная проверка кода приглашения: кто приглашает и до какого момента код действует. */
data class InviteCheck(val inviterNickname: String, val expiresAtMs: Long)
