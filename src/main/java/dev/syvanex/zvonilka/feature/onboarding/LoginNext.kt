package dev.syvanex.zvonilka.feature.onboarding

/** Post-login navigation target. */
enum class LoginNext { CHATS, RESTORE_CHOICE }
