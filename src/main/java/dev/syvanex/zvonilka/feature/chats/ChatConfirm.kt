package dev.syvanex.zvonilka.feature.chats

/**
 * Private to this file, so only code in ChatConfirm.kt can name these choices between clearing a
 * chat and deleting it.
 */
private enum class ChatConfirm { Clear, DeleteChat }
