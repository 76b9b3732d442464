/*
 * Holds either the loaded key code or the problem from loading it.
 */
package dev.syvanex.zvonilka.feature.settings.vm

data class MyCodeState(
    val code: String? = null,
    val problem: SettingsProblem? = null,
)
