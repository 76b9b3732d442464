package dev.syvanex.zvonilka.client.core.api

/** Итог создания сессии. */
data class LoginResult(val me: Me, val needsRestore: Boolean)
