/*
 * Registers the chats feature's navigation destinations, plus small helpers that those screens
 * share. Each destination decodes its typed route, if it has arguments, and hands them to a screen
 * along with the same NavController and ChatsDeps. The remaining functions turn domain values into
 * UI: message status into a bubble mark; previews, typing names, errors and system events into
 * localized strings; and media transfer state into a tappable placeholder. The string helpers call
 * stringResource, so they are composable and can only run during composition. Context extensions
 * at the end copy or share plain text.
 */
package dev.syvanex.zvonilka.feature.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessagePreview
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.client.core.api.PreviewKind
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.core.ui.components.Avatar
import dev.syvanex.zvonilka.core.ui.components.BubbleStatus
import dev.syvanex.zvonilka.core.ui.image.rememberAvatarPainter
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZRadius
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Registers the chats feature destinations. */
fun NavGraphBuilder.chatsGraph(nav: NavController, deps: ChatsDeps) {
    composable<Routes.Chats> { ChatListScreen(nav, deps) }
    composable<Routes.Contacts> { ContactsScreen(nav, deps) }
    composable<Routes.ContactProfile> { entry ->
        val route = entry.toRoute<Routes.ContactProfile>()
        ContactProfileScreen(nav, deps, route.userId)
    }
    composable<Routes.Chat> { entry ->
        val route = entry.toRoute<Routes.Chat>()
        // The raw chat id from the route is wrapped in ChatId before reaching the screen, and
        // focusComposer is passed through unchanged.
        ChatScreen(nav, deps, ChatId(route.chatId), route.focusComposer)
    }
    composable<Routes.Forward> { entry ->
        val route = entry.toRoute<Routes.Forward>()
        ForwardScreen(nav, deps, route.messageIds)
    }
    composable<Routes.NewGroup> { NewGroupScreen(nav, deps) }
    composable<Routes.NewGroupDetails> { entry ->
        val route = entry.toRoute<Routes.NewGroupDetails>()
        NewGroupDetailsScreen(nav, deps, route.memberIds)
    }
    composable<Routes.GroupInfo> { entry ->
        val route = entry.toRoute<Routes.GroupInfo>()
        GroupInfoScreen(nav, deps, route.groupId)
    }
    composable<Routes.Invite> { InviteScreen(nav, deps) }
}

/**
 * RECEIVED maps to null, so incoming messages get no status mark, while each outgoing status has
 * its own BubbleStatus. The when has no else branch, so a new MessageStatus value will not compile
 * until it is mapped here.
 */
fun MessageStatus.toBubble(): BubbleStatus? = when (this) {
    MessageStatus.RECEIVED -> null
    MessageStatus.PENDING -> BubbleStatus.Pending
    MessageStatus.SENT -> BubbleStatus.Sent
    MessageStatus.DELIVERED -> BubbleStatus.Delivered
    MessageStatus.READ -> BubbleStatus.Read
    MessageStatus.FAILED -> BubbleStatus.Failed
}

@Composable
fun previewText(p: MessagePreview): String = when (p.kind) {
    PreviewKind.TEXT -> p.text
    PreviewKind.PHOTO -> p.text.ifEmpty { stringResource(R.string.chats_preview_photo) }
    PreviewKind.VIDEO -> p.text.ifEmpty { stringResource(R.string.chats_preview_video) }
    PreviewKind.DELETED -> stringResource(R.string.chats_deleted)
    // A SYSTEM preview without an event produces an empty string rather than failing.
    PreviewKind.SYSTEM -> p.event?.let { systemText(it) } ?: ""
}

@Composable
fun typingText(names: List<String>, group: Boolean): String = when {
    // In one-to-one chats the names are ignored and a generic typing string is shown. In groups,
    // exactly one name uses the single form, and anything else uses the many form with the names
    // joined, so ["Ann", "Bo"] becomes "Ann, Bo".
    !group -> stringResource(R.string.chats_typing)
    names.size == 1 -> stringResource(R.string.chats_typing_one, names.first())
    else -> stringResource(R.string.chats_typing_many, names.joinToString(", "))
}

@Composable
fun mediaLabel(kind: MediaKind?): String = when (kind) {
    MediaKind.PHOTO -> stringResource(R.string.chats_preview_photo)
    MediaKind.VIDEO -> stringResource(R.string.chats_preview_video)
    // A null kind yields an empty label.
    null -> ""
}

@Composable
fun errorText(error: ZvonError): String = when (error) {
    ZvonError.Network -> stringResource(R.string.chats_err_network)
    ZvonError.EditWindowExpired -> stringResource(R.string.chats_err_window)
    ZvonError.NotAMember -> stringResource(R.string.chats_err_not_member)
    ZvonError.LastAdmin -> stringResource(R.string.chats_err_last_admin)
    ZvonError.Forbidden -> stringResource(R.string.chats_err_forbidden)
    is ZvonError.Validation -> error.message
    else -> stringResource(R.string.chats_err_generic)
}

@Composable
fun systemText(event: SystemEvent): String = when (event) {
    is SystemEvent.GroupCreated -> stringResource(R.string.chats_sys_group_created, event.byNickname, event.name)
    is SystemEvent.MembersAdded ->
        stringResource(R.string.chats_sys_members_added, event.byNickname, event.nicknames.joinToString(", "))
    is SystemEvent.MemberLeft -> stringResource(R.string.chats_sys_member_left, event.nickname)
    is SystemEvent.MemberRemoved ->
        stringResource(R.string.chats_sys_member_removed, event.byNickname, event.nickname)
    is SystemEvent.GroupRenamed -> stringResource(R.string.chats_sys_renamed, event.byNickname, event.name)
    is SystemEvent.GroupPhotoChanged -> stringResource(R.string.chats_sys_photo, event.byNickname)
    is SystemEvent.AdminGranted -> stringResource(R.string.chats_sys_admin, event.nickname)
    is SystemEvent.KeyChanged -> stringResource(R.string.chats_sys_key_changed, event.nickname)
    // YouWereRemoved is matched as a single object, not with "is", because it carries no
    // nicknames. Every other event fills its string from the nicknames or name it holds, and list
    // fields are joined with ", ".
    SystemEvent.YouWereRemoved -> stringResource(R.string.chats_sys_you_removed)
}

/**
 * Media bubble body: placeholder with an action icon — download ↓ when not yet
 * fetched, retry ⚠ when failed, spinner while downloading/uploading, and a
 * play badge for video. Tap does the contextual action (open/download/cancel).
 */
@Composable
fun DefaultMediaBubble(args: MediaBubbleArgs) {
    val c = ZvonilkaTheme.colors
    // The tap action follows the transfer state. Ready opens the media, while NotDownloaded and
    // Failed both download, so tapping a failed item retries it. Either transfer in progress
    // cancels, and Unavailable gets an empty lambda, so the box stays clickable but does nothing.
    val tap: () -> Unit = when (args.state) {
        is MediaTransferState.Ready -> args.onOpen
        is MediaTransferState.NotDownloaded, is MediaTransferState.Failed -> args.onDownload
        is MediaTransferState.Downloading, is MediaTransferState.Uploading -> args.onCancel
        MediaTransferState.Unavailable -> ({})
    }
    // Width is fixed at 260dp, and video gets a 180dp height against 200dp for photos.
    val height = if (args.media.kind == MediaKind.VIDEO) 180.dp else 200.dp
    Box(
        modifier = Modifier
            .size(width = 260.dp, height = height)
            .clip(RoundedCornerShape(ZRadius.bubble))
            .background(c.surfaceVariant)
            .clickable(onClick = tap),
        contentAlignment = Alignment.Center,
    ) {
        when (val s = args.state) {
            is MediaTransferState.Downloading,
            is MediaTransferState.Uploading,
            -> CircularProgressIndicator(color = c.primary)

            // Unavailable media has nothing to download, so there is no tap action.
            MediaTransferState.Unavailable -> Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Rounded.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = c.onSurfaceVariant,
                )
                Text(
                    stringResource(R.string.chats_media_unavailable),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = c.onSurfaceVariant,
                )
            }

            else -> {
                // This branch is reached only for Ready, NotDownloaded and Failed. Ready falls to
                // the inner else and shows a play badge for video or a photo icon otherwise.
                val icon: ImageVector = when (s) {
                    is MediaTransferState.NotDownloaded -> Icons.Rounded.Download
                    is MediaTransferState.Failed -> Icons.Rounded.ErrorOutline
                    else -> if (args.media.kind == MediaKind.VIDEO)
                        Icons.Rounded.PlayArrow else Icons.Rounded.Photo
                }
                // The content description is null, so the icon is not announced separately from
                // the bubble.
                Icon(icon, null, modifier = Modifier.size(40.dp), tint = c.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun UserAvatar(name: String, id: String, size: Dp, file: File?) {
    // The painter built from the file is passed to Avatar only as a fallback, along with the name
    // and id.
    val painter = rememberAvatarPainter(file)
    Avatar(
        name.ifEmpty { "?" }, id, size = size, fallbackPainter = painter,
    )
}

/**
 * When the ChatId carries a peer user id, that id is the key, so a direct chat shares the key of
 * the peer. Otherwise the chat's own value is used.
 */
fun avatarKey(chatId: ChatId): String = chatId.peerUserId ?: chatId.value

/**
 * The same millisecond can fall on different calendar days depending on the zone; an instant
 * shortly after midnight UTC is still the previous day in zones west of UTC. Callers comparing
 * days should therefore pass the same zone.
 */
fun localDate(atMs: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()

fun Context.copyText(text: String) {
    // The lookup by class can return null, and the safe call then skips the copy silently. The
    // text serves as both the clip label and its content.
    val cm = getSystemService(ClipboardManager::class.java)
    cm?.setPrimaryClip(ClipData.newPlainText(text, text))
}

fun Context.shareText(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser has no title, and FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is
    // not an Activity.
    startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
