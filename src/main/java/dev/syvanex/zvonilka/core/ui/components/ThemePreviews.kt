package dev.syvanex.zvonilka.core.ui.components

/** Marker annotation for themed previews. */
annotation class ThemePreviews
