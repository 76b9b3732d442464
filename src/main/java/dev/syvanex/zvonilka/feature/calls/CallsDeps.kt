package dev.syvanex.zvonilka.feature.calls

import android.content.Context
import dev.syvanex.zvonilka.client.core.api.CallsApi
import dev.syvanex.zvonilka.client.core.api.DirectoryApi

/**
 * The calls services the UI needs: the [CallController], the calls and directory APIs, and
 * hooks into the chat.
 */
class CallsDeps(
    val controller: CallController,
    val calls: CallsApi,
    val contacts: DirectoryApi,
    /** Replies to [peerUserId] with the message [text]. */
    val replyWithMessage: suspend (peerUserId: String, text: String) -> Unit,
    /** Opens a chat. */
    val openChat: (Context, String, Boolean) -> Unit,
)
