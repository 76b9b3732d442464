package dev.syvanex.zvonilka.core.ui.components

/** The delivery states a chat bubble can show. */
enum class BubbleStatus { Pending, Sent, Delivered, Read, Failed }
