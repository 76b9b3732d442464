package dev.syvanex.zvonilka.feature.settings.vm

import dev.syvanex.zvonilka.client.core.api.AdminUser
import dev.syvanex.zvonilka.client.core.api.InviteInfo

/**
 * Render model for the admin list.
 *
 * [allowed] gates the screen: `null` until known, then `true`/`false`. [users]/[invites] hold the
 * users and invites tabs; [tab] picks which list renders, [loading] marks a fetch in progress.
 * [problem] holds a failure, `null` when there is none.
 */
internal data class AdminListState(
    val allowed: Boolean? = null,
    val tab: AdminTab = AdminTab.USERS,
    val users: List<AdminUser> = emptyList(),
    val invites: List<InviteInfo> = emptyList(),
    val loading: Boolean = false,
    val problem: SettingsProblem? = null,
)
