package dev.syvanex.zvonilka.feature.chats

/** The chat screen's confirmation choices between clearing a chat and deleting it. */
internal enum class ChatConfirm { Clear, DeleteChat }
