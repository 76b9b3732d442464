package dev.syvanex.zvonilka.feature.settings.vm

import dev.syvanex.zvonilka.client.core.api.AdminUser

/** Состояние экрана конкретного пользователя. */
data class AdminUserState(
    val allowed: Boolean? = null,
    val user: AdminUser? = null,
    val busy: Boolean = false,
    val dialog: AdminDialog? = null,
    val deleted: Boolean = false,
    val problem: SettingsProblem? = null,
)
