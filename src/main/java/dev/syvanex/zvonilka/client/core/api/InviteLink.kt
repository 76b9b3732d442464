package dev.syvanex.zvonilka.client.core.api

/** Только что созданное приглашение: готовая ссылка и момент истечения. */
data class InviteLink(val url: String, val expiresAtMs: Long)
