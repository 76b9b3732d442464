package dev.syvanex.zvonilka.feature.settings.vm

import dev.syvanex.zvonilka.client.core.api.Me

/**
 * Settings screen state.
 *
 * `showMessageText` / `fallbackEnabled` hold the push preferences; `lastBackupAtMs` is the
 * time of the last backup. `loggedOut` flips once `logout()` completes.
 */
data class SettingsState(
    val me: Me? = null,
    val showMessageText: Boolean = true,
    val fallbackEnabled: Boolean = false,
    val lastBackupAtMs: Long? = null,
    val loggedOut: Boolean = false,
) {
    /** Whether the current user is an admin. */
    val isAdmin: Boolean get() = me?.isAdmin ?: false
}
