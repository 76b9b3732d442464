/*
 * Fixed set of five constants naming the notifications, full-screen, battery, autostart and
 * fallback items.
 */
package dev.syvanex.zvonilka.feature.onboarding

enum class EnergyItem { NOTIFICATIONS, FULL_SCREEN, BATTERY, AUTOSTART, FALLBACK }
