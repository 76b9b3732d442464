/*
 * A plain snapshot of the values EnergyStatus.evaluate reads, so the readiness rules run without
 * Android; brand defaults to the manufacturer.
 */
package dev.syvanex.zvonilka.feature.onboarding

data class EnergyProbe(
    val sdkInt: Int,
    val notificationsEnabled: Boolean,
    val canUseFullScreenIntent: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    val backgroundRestricted: Boolean,
    val manufacturer: String,
    val brand: String = manufacturer,
    val autostartConfirmed: Boolean,
    val hasGoogleServices: Boolean,
    val fallbackEnabled: Boolean,
)
