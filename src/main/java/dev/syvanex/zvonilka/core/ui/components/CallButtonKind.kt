package dev.syvanex.zvonilka.core.ui.components

/** The visual treatments a call/control button can take across the call feature. */
enum class CallButtonKind { Accept, Decline, Control, ControlActive, Tonal }
