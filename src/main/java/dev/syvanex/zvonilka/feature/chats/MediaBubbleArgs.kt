package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.core.ui.components.BubbleStatus

/**
 * MediaBubbleArgs collects the per-bubble media inputs plus the per-bubble action callbacks.
 */
class MediaBubbleArgs(
    val messageId: String,
    val media: MessageMedia,
    val state: MediaTransferState,
    val outgoing: Boolean,
    val time: String,
    val status: BubbleStatus?,
    val onOpen: () -> Unit,
    val onDownload: () -> Unit,
    val onCancel: () -> Unit,
)
