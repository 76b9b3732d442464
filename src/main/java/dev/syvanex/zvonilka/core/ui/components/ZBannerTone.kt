/*
 * Three banner tones, from informational through warning to error.
 */
package dev.syvanex.zvonilka.core.ui.components

enum class ZBannerTone {
    Info,
    Warning,
    Error,
}
