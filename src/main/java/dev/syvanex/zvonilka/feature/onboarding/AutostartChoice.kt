/*
 * Result of Autostart.choose: either one resolvable target or the app-details fallback.
 */
package dev.syvanex.zvonilka.feature.onboarding

sealed interface AutostartChoice {
    data class Direct(val target: AutostartTarget) : AutostartChoice
    data object AppDetails : AutostartChoice
}
