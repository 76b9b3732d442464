package dev.syvanex.zvonilka.feature.settings.vm

/** A confirmation dialog rendered by the admin-list screen. */
enum class AdminDialog { CONFIRM_DELETE, LAST_ADMIN }
