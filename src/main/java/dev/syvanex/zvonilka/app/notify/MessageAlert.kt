package dev.syvanex.zvonilka.app.notify

/** What the notification shows for one message, after [NotificationPolicy]. */
data class MessageAlert(val title: String, val sender: String, val text: String, val sound: Boolean)
