/*
 * A package name and activity class name that together identify one system autostart screen.
 */
package dev.syvanex.zvonilka.feature.onboarding

data class AutostartTarget(
    val packageName: String,
    val className: String,
)
