package dev.syvanex.zvonilka.feature.calls.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.core.ui.components.Avatar
import dev.syvanex.zvonilka.core.ui.format.DurationStyle
import dev.syvanex.zvonilka.core.ui.format.Formats
import dev.syvanex.zvonilka.core.ui.image.rememberAvatarPainter
import dev.syvanex.zvonilka.core.ui.theme.ZColors
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.calls.R
import kotlinx.coroutines.delay

/** Сколько идёт звонок с [connectedAtMs], раз в секунду; до соединения - 00:00. */
@Composable
fun callTimer(connectedAtMs: Long?): String {
    // produceState restarts whenever connectedAtMs changes. While it is null the loop never runs,
    // so seconds stays 0 and the timer reads 00:00.
    val seconds by produceState(0L, connectedAtMs) {
        while (connectedAtMs != null) {
            // Whole seconds since the connect time, truncated. For example, 65,400 ms elapsed
            // gives 65.
            value = (System.currentTimeMillis() - connectedAtMs) / 1000
            // The loop only ends when the coroutine is cancelled: when this composable leaves
            // composition, or when connectedAtMs changes and produceState restarts.
            delay(1000)
        }
    }
    return Formats.duration(seconds, DurationStyle.TIMER)
}

/** Контакт в выборе звонка: имя и две кнопки - аудио и видео. */
@Composable
fun contactRow(contact: Contact, onCall: (String, Boolean) -> Unit, colors: ZColors) {
    Row(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            contact.nickname,
            contact.userId,
            ZvonilkaTheme.dimens.chatRowAvatar,
            avatar = rememberAvatarPainter(contact.avatarFile),
        )
        Spacer(Modifier.width(12.dp))
        Text(contact.nickname, Modifier.weight(1f), color = colors.onSurface, fontSize = 16.sp, maxLines = 1)
        // The Boolean passed to onCall is the video flag: false here for audio, true below for
        // video.
        IconButton(onClick = { onCall(contact.userId, false) }) {
            Icon(Icons.Rounded.Call, stringResource(R.string.calls_audio_call), tint = colors.primary)
        }
        IconButton(onClick = { onCall(contact.userId, true) }) {
            Icon(Icons.Rounded.Videocam, stringResource(R.string.calls_video_call), tint = colors.primary)
        }
    }
}
