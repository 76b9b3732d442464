package dev.syvanex.zvonilka.feature.settings.vm

/** The admin screen's tabs. */
enum class AdminTab { USERS, INVITES }
