package dev.syvanex.zvonilka.feature.chats

/** Jump is a request to focus [messageId]; [seq] tells repeated jumps to the same target apart. */
data class Jump(
    val messageId: String,
    val index: Int?,
    val seq: Long,
)
