package dev.syvanex.zvonilka.feature.chats

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import java.io.File

// Dependencies the host app supplies to the chats graph, kept together as one bundle.
class ChatsDeps(
    val client: ZvonClient,
    val versionName: String,
    /** Attach media to [chatId]: `camera` asks for the camera, otherwise the gallery preview opens. */
    val onOpenCamera: (chatId: ChatId, camera: Boolean) -> Unit,
    val onOpenMedia: (messageId: String) -> Unit,
    val onStartCall: (userId: String, video: Boolean) -> Unit,
    val prepareAvatar: suspend (Context, Uri) -> File,
    val onOpenUpdateCard: () -> Unit = {},
    val activeCallBar: @Composable () -> Unit = {},
    val showVersion: @Composable (versionName: String, modifier: Modifier, label: String) -> Unit =
        { version, modifier, label -> Text("$label $version", modifier) },
    val clock: Clock = Clock.SYSTEM,
    val mediaBubble: @Composable (MediaBubbleArgs) -> Unit = { args -> DefaultMediaBubble(args) },
)
