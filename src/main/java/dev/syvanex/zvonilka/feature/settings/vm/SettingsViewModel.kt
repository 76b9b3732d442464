/*
 * Builds one settings state by combining client flows for the current user, both push toggles and
 * the last backup time with a local logged-out flag. Setters and logout only call the client.
 */
package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Settings screen. Observes the current user, the two push preference toggles and the
 * last-backup timestamp from the client; toggles and logout delegate there.
 */
class SettingsViewModel(private val client: ZvonClient) : ViewModel() {

    private val me = MutableStateFlow<Me?>(null)
    private val loggedOut = MutableStateFlow(false)

    val state: StateFlow<SettingsState>

    init {
        viewModelScope.launch {
            // Mirrors the client's current-user flow into a local flow that starts at null.
            client.directory.me.collect { me.value = it }
        }

        // combine waits until every source has emitted once, so the default SettingsState() shows
        // until then. Eagerly starts collecting at once, without waiting for a subscriber.
        state = combine(
            me,
            client.push.showMessageText,
            client.push.fallbackEnabled,
            client.backup.lastBackupAtMs,
            loggedOut,
        ) { me, show, fallback, lastBackup, out ->
            SettingsState(me, show, fallback, lastBackup, out)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsState())
    }

    fun setShowMessageText(enabled: Boolean) {
        // Screen state changes only when client.push.showMessageText emits the new value.
        viewModelScope.launch { client.push.setShowMessageText(enabled) }
    }

    fun setFallback(enabled: Boolean) {
        viewModelScope.launch { client.push.setFallback(enabled) }
    }

    /** Logs out, then marks the state as logged out. */
    fun logout() {
        viewModelScope.launch {
            client.auth.logout()
            // Set only after logout() returns normally.
            loggedOut.value = true
        }
    }
}
