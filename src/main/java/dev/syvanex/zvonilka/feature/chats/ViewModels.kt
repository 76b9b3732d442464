package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel

import dev.syvanex.zvonilka.client.core.api.ConnectionState
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Release
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.getErrorOrNull

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine

// Sharing starts immediately.
internal val Eager = SharingStarted.Eagerly

/**
 * Banner for the chat list: offline, unreachable or an available update.
 * `null` - no banner is shown.
 */
fun connectionBanner(client: ZvonClient): Flow<ChatsBanner?> =
    combine(client.connection, client.app.updateAvailable) { connection, update: Release? ->
        when {
            // Checked in this order, so Offline hides Unreachable and either connection banner
            // hides an available update.
            connection == ConnectionState.Offline -> ChatsBanner.Offline
            connection is ConnectionState.Unreachable -> ChatsBanner.Unreachable
            update != null -> ChatsBanner.Update(update)
            else -> null
        }
    }

/**
 * Puts the outcome's error, if any, into [target].
 * true — the outcome succeeded.
 */
internal fun ViewModel.report(
    target: MutableStateFlow<ZvonError?>,
    outcome: Outcome<*>,
): Boolean {
    // Only an error overwrites target; a success leaves any previous error in place instead of
    // clearing it.
    outcome.getErrorOrNull()?.let { target.value = it }
    // True only for Outcome.Ok, so any other outcome without an error still counts as failure.
    return outcome is Outcome.Ok
}
