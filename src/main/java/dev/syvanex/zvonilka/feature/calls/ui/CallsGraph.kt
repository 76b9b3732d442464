/*
 * Registers the call destinations and draws the call log screen, its rows, a contact picker sheet
 * for new calls, and a strip that leads back to a live call. The log screen collects the call log
 * flow from CallsDeps, groups it with CallLogRows.build and lists the result. Row taps and sheet
 * picks both go through one lambda that calls controller.startOutgoing. The call routes draw
 * nothing themselves: they open CallActivity and pop their own destination, while OngoingCallBar
 * follows controller.activeCall.
 */
package dev.syvanex.zvonilka.feature.calls.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.rounded.AddIcCall
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import dev.syvanex.zvonilka.core.ui.components.Avatar
import dev.syvanex.zvonilka.core.ui.components.EmptyState
import dev.syvanex.zvonilka.core.ui.components.ZFab
import dev.syvanex.zvonilka.core.ui.components.ZNavIcon
import dev.syvanex.zvonilka.core.ui.components.ZTopBar
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.DurationStyle
import dev.syvanex.zvonilka.core.ui.format.Formats
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.image.rememberAvatarPainter
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.feature.calls.CallController
import dev.syvanex.zvonilka.feature.calls.CallsDeps
import dev.syvanex.zvonilka.feature.calls.R
import dev.syvanex.zvonilka.feature.calls.engine.CallPhase
import dev.syvanex.zvonilka.feature.calls.log.CallLogKind
import dev.syvanex.zvonilka.feature.calls.log.CallLogRow
import dev.syvanex.zvonilka.feature.calls.log.CallLogRows

/**
 * The NavController reaches the log screen only as an onBack lambda, and the call routes use it
 * only to pop themselves.
 */
internal fun NavGraphBuilder.callsGraph(nav: NavController, deps: CallsDeps) {
    composable<Routes.CallLog> { CallLogScreen(deps, onBack = { nav.popBackStack() }) }
    // Both call routes open the call activity instead of an in-app destination.
    composable<Routes.Call> { CallTrampoline(nav) }
    composable<Routes.IncomingCall> { CallTrampoline(nav) }
}

/** Hands off to [CallActivity] and unwinds. */
@Composable
private fun CallTrampoline(nav: NavController) {
    val context = LocalContext.current
    // Keyed on Unit, so the activity opens once each time the destination enters composition, not
    // on every recomposition. Popping right away keeps the back stack free of this blank
    // destination.
    LaunchedEffect(Unit) {
        CallActivity.open(context)
        nav.popBackStack()
    }
}

/**
 * A "back to call" strip. Renders nothing without an active call, or while
 * the call is over or still ringing.
 */
@Composable
fun OngoingCallBar(controller: CallController, modifier: Modifier = Modifier) {
    val call by controller.activeCall.collectAsStateWithLifecycle()
    // The early returns emit no layout, so the bar takes no space in its parent when there is no
    // call, the call has ended, or it is ringing.
    val current = call ?: return
    if (current.isOver || current.phase == CallPhase.Ringing) return
    val colors = ZvonilkaTheme.colors
    val context = LocalContext.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(colors.success)
            .clickable { CallActivity.open(context) }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Call, null, Modifier.size(18.dp), tint = colors.onCall)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.calls_return_bar, callTimer(current.connectedAtMs)),
            color = colors.onCall,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
private fun CallLogScreen(deps: CallsDeps, onBack: () -> Unit) {
    val colors = ZvonilkaTheme.colors
    // A null snapshot means "not loaded yet", so the empty state isn't shown for it.
    val entries by deps.calls.log.collectAsStateWithLifecycle(null)
    // Rebuilt only when the entries snapshot changes. It stays null while entries is null, which
    // keeps "loading" apart from an empty log.
    val rows = remember(entries) { entries?.let { CallLogRows.build(it) } }
    var picker by remember { mutableStateOf(false) }
    // The one place where redials and sheet picks start a call. The first argument is the user id,
    // and the second says whether the call starts with video.
    val call: (String, Boolean) -> Unit = { userId, video -> deps.controller.startOutgoing(userId, video) }

    Scaffold(
        topBar = { ZTopBar(stringResource(R.string.calls_title), navIcon = ZNavIcon.Back, onNavigate = onBack) },
        floatingActionButton = {
            if (rows?.isNotEmpty() == true) {
                // The FAB appears only when at least one row exists. In the empty state, the
                // EmptyState action opens the same picker, and while loading neither control is
                // shown.
                ZFab(Icons.Rounded.AddIcCall, stringResource(R.string.calls_new_call), onClick = { picker = true })
            }
        },
        containerColor = colors.background,
    ) { pad ->
        when {
            // Loading draws nothing inside the scaffold, not even a progress indicator.
            rows == null -> Unit // loading
            rows.isEmpty() -> EmptyState(
                Icons.Rounded.Call,
                stringResource(R.string.calls_empty_title),
                Modifier
                    .padding(pad)
                    .fillMaxSize(),
                stringResource(R.string.calls_empty_subtitle),
                stringResource(R.string.calls_new_call),
                onAction = { picker = true },
            )
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = pad) {
                // Keys let the lazy list keep each item's identity across log updates. Two rows
                // with the same id would make LazyColumn throw.
                items(rows, key = { it.id }) { row -> CallLogRowView(row, call) }
            }
        }
    }

    if (picker) {
        // The sheet is composed only while picker is true. A pick clears the flag before the call
        // starts, so the sheet leaves composition as the call begins.
        NewCallSheet(deps, onDismiss = { picker = false }, onCall = { id, video ->
            picker = false
            call(id, video)
        })
    }
}

/**
 * One log row. Tapping the body or the trailing icon redials the shown
 * callee with the row's media type.
 */
@Composable
private fun CallLogRowView(row: CallLogRow, onCall: (String, Boolean) -> Unit) {
    val colors = ZvonilkaTheme.colors
    val context = LocalContext.current
    // first() throws on an empty peers list, so every row needs at least one peer. The avatar
    // shows only that first peer, while the title lists all of them.
    val peer = row.peers.first()
    // Redial targets redialUserId, not the avatar peer, and reuses the row's video flag. For
    // example, an audio entry always redials as audio.
    val redial = { onCall(row.redialUserId, row.video) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(ZvonilkaTheme.dimens.chatRowHeight)
            .clickable(onClick = redial)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            peer.nickname,
            peer.userId,
            ZvonilkaTheme.dimens.chatRowAvatar,
            avatar = rememberAvatarPainter(peer.avatarFile),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val names = row.peers.joinToString(", ") { it.nickname }
            // With count 3 the title reads as the joined names followed by " (3)". With count 1
            // there is no suffix.
            val group = if (row.count > 1) " (${row.count})" else ""
            Text(
                names + group,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (row.missed) colors.error else colors.onSurface,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any kind other than OUTGOING gets the received arrow. A missed row turns both
                // the title and the arrow the error color.
                val outgoing = row.kind == CallLogKind.OUTGOING
                Icon(
                    if (outgoing) Icons.AutoMirrored.Rounded.CallMade else Icons.AutoMirrored.Rounded.CallReceived,
                    null,
                    Modifier.size(16.dp),
                    tint = if (row.missed) colors.error else colors.success,
                )
                Spacer(Modifier.width(4.dp))
                Text(subtitle(context, row), fontSize = 14.sp, color = colors.onSurfaceVariant, maxLines = 1)
            }
        }
        IconButton(onClick = redial) {
            Icon(
                if (row.video) Icons.Rounded.Videocam else Icons.Rounded.Call,
                stringResource(if (row.video) R.string.calls_video_call else R.string.calls_audio_call),
                tint = colors.primary,
            )
        }
    }
    // The divider is drawn after the Row, outside its clickable area, and is inset from the start
    // edge.
    HorizontalDivider(Modifier.padding(start = 78.dp), color = colors.outline)
}

/**
 * Joins the parts with " · ": the media label, then the relative time, then the timer-style
 * duration, then the cancelled label. The first two parts are always present, and the last two are
 * added only when they apply.
 */
private fun subtitle(context: Context, row: CallLogRow): String =
    buildString {
        append(
            context.getString(
                if (row.video) {
                    R.string.calls_video
                } else {
                    R.string.calls_audio
                },
            ),
        )
        append(" · ")
        append(formatWhen(context, row.startedAtMs))
        // A null durationSec drops the whole segment, including its separator. A zero duration
        // still gets formatted and appended.
        row.durationSec?.let { append(" · ").append(Formats.duration(it, DurationStyle.TIMER)) }
        if (row.cancelled) {
            append(" · ")
                .append(context.getString(R.string.calls_cancelled))
        }
    }

/** The call log's timestamps, in relative date style. */
fun formatWhen(context: Context, ms: Long): String = context.dateTimeText(ms, DateStyle.RELATIVE)

/**
 * ModalBottomSheet needs the experimental Material3 opt-in. onDismiss fires when the sheet is
 * dismissed without a pick, and onCall receives the contact's user id and whether to start with
 * video.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewCallSheet(
    deps: CallsDeps,
    onDismiss: () -> Unit,
    onCall: (userId: String, videoOnStart: Boolean) -> Unit,
) {
    val colors = ZvonilkaTheme.colors
    // Starts from an empty list until the contacts flow emits, so the sheet opens at once with
    // only its title and fills in later.
    val contacts by deps.contacts.contacts.collectAsStateWithLifecycle(emptyList())
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Text(
            stringResource(R.string.calls_new_call),
            Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            color = colors.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
        LazyColumn {
            // Deleted contacts are filtered out before listing. Keying by userId means duplicate
            // user ids in the contact list would make LazyColumn throw.
            items(contacts.filterNot { it.isDeleted }, key = { it.userId }) { contact ->
                contactRow(contact, onCall, colors)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
