/*
 * Immutable snapshot pairing an EnergyReport with the fallback flag it was computed from.
 */
package dev.syvanex.zvonilka.feature.onboarding

data class CallsSetupState(
    val report: EnergyReport,
    val fallbackEnabled: Boolean,
)
