package dev.syvanex.zvonilka.feature.chats

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import java.io.File

// Dependencies the host app supplies to the chats graph, kept together as one bundle.
class ChatsDeps(
    val client: ZvonClient,
    val appVersion: String,
    val openMediaPicker: (chatId: ChatId, isAvatar: Boolean) -> Unit,
    val openMediaViewer: (String) -> Unit,
    val startCall: (chatId: String, isVideo: Boolean) -> Unit,
    val prepareAvatar: suspend (Context, Uri) -> File,
    val openUpdate: () -> Unit = {},
    val ongoingCallBar: @Composable () -> Unit = {},
    val clock: Clock = Clock.SYSTEM,
    val mediaBubble: @Composable (MediaBubbleArgs) -> Unit = { args -> DefaultMediaBubble(args) },
)
