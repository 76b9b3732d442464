package dev.syvanex.zvonilka.feature.settings

import androidx.compose.runtime.Composable

import dev.syvanex.zvonilka.client.core.api.ZvonClient

/**
 * Only client, appVersion and onLoggedOut are required; the defaults for the other members report
 * nothing and open nothing.
 */
class SettingsDeps(
    val client: ZvonClient,
    val appVersion: AppVersion,
    /** Composable delivery status for the energy report, or null when unavailable. */
    val energyReport: @Composable () -> DeliveryStatus? = { null },
    /** Opens the calls setup guide; null when not provided. */
    val openCallsSetup: (() -> Unit)? = null,
    /** Opens this user's invite links; null when not provided. */
    val openInvite: (() -> Unit)? = null,
    /** Called once the user has logged out. */
    val onLoggedOut: () -> Unit,
    /** Bytes of synced media on this device, or null when it can't be measured. */
    val estimateMediaBytes: suspend () -> Long? = { null },
)
