/*
 * Draws one conversation in Compose. ChatScreen builds a ChatViewModel for the chat and collects
 * its state flows. It then lays out a top bar, which becomes a search bar while search is open,
 * above a paged list whose newest message sits at the bottom, and below that either a composer or
 * a note that the user is not a member. User actions leave as view-model calls or navigation.
 * One-shot signals (notices, jumps, composer focus) are consumed in LaunchedEffects, which report
 * back through noticeShown, jumpHandled or composerFocused once handled. MessageRow draws each
 * entry, Composer draws the input area, and the message menu, delete prompt and chat confirmation
 * are dialogs shown while their state is non-null.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.core.ui.components.MessageBubble
import dev.syvanex.zvonilka.core.ui.components.ReplyQuote
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.components.ZTopBar
import dev.syvanex.zvonilka.core.ui.components.highlightRanges
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.Limits
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** One chat: the timeline, the composer, message actions and in-chat search. */
@Composable
fun ChatScreen(nav: NavController, deps: ChatsDeps, chatId: ChatId, focusComposer: Boolean) {
    // The viewModel factory runs only when this back-stack entry has no ChatViewModel yet, so
    // chatId and focusComposer are read once at creation and later argument values don't reach an
    // existing instance.
    val vm = viewModel { ChatViewModel(deps.client, chatId, deps.clock, focusComposer) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED and resumes with the latest value.
    val chat by vm.chat.collectAsStateWithLifecycle()
    val typing by vm.typing.collectAsStateWithLifecycle()
    val banner by vm.banner.collectAsStateWithLifecycle()
    val composer by vm.composer.collectAsStateWithLifecycle()
    val menu by vm.menu.collectAsStateWithLifecycle()
    val delete by vm.delete.collectAsStateWithLifecycle()
    val search by vm.search.collectAsStateWithLifecycle()
    val jump by vm.jump.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    // Index 0 of these paged items is drawn at the bottom because the list uses reverseLayout, so
    // indexes count up from the newest message.
    val items = vm.messages.collectAsLazyPagingItems()
    val listState = rememberLazyListState()
    val snackbar = remember { SnackbarHostState() }
    // The overflow menu flag and the pending chat confirmation live in remember, not in the view
    // model, so they reset if this composition is recreated.
    var more by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<ChatConfirm?>(null) }
    // The call buttons appear only when peerUserId is non-null, and openInfo falls back to the
    // peer's profile in that case.
    val peer = chatId.peerUserId
    // Group chats open group info, otherwise the peer's profile, and with neither id the tap does
    // nothing; the trailing Unit gives the lambda the () -> Unit type that onClick and the menu
    // entries expect.
    val openInfo = {
        chatId.groupId?.let { nav.navigate(Routes.GroupInfo(it)) } ?: peer?.let { nav.navigate(Routes.ContactProfile(it)) }
        Unit
    }

    // The effect is keyed on the rendered text. showSnackbar suspends until the snackbar is
    // dismissed or times out, so noticeShown runs only after the notice was actually displayed; a
    // new text cancels the wait and shows the new one instead.
    val noticeText = notice?.let { errorText(it) }
    LaunchedEffect(noticeText) {
        if (noticeText != null) {
            snackbar.showSnackbar(noticeText)
            vm.noticeShown()
        }
    }
    // The visible range goes out as (first, end exclusive); the newest visible message is read.
    LaunchedEffect(items) {
        // Re-emits whenever the first visible index, the number of visible rows or the item count
        // changes. Example: first 3, 8 visible rows, 10 items gives (3, 11, 10), clamped to (3,
        // 10), so the end never passes the loaded items.
        snapshotFlow {
            val first = listState.firstVisibleItemIndex
            Triple(first, first + listState.layoutInfo.visibleItemsInfo.size, items.itemCount)
        }.map { (first, end, count) -> first to minOf(end, count) }.collect(MarkVisibleCollector(items, vm))
    }
    // The item count seen on the previous run, starting at 0; it is compared with the new count to
    // decide about auto-scrolling.
    var seen by remember { mutableIntStateOf(0) }
    LaunchedEffect(items.itemCount) {
        // Auto-scroll to the newest message happens only when isBeyond(count, seen) holds and the
        // reader is at or next to the bottom (first visible index 0 or 1), so someone reading
        // older messages is left where they are.
        if (isBeyond(items.itemCount, seen) && listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0)
        // Updated on every count change, drops included, so the next comparison is always against
        // the latest count.
        seen = items.itemCount
    }
    // A jump whose index is null is still acknowledged through jumpHandled, just without
    // scrolling.
    LaunchedEffect(jump) {
        jump?.let { j ->
            j.index?.let { listState.scrollToItem(it) }
            vm.jumpHandled()
        }
    }
    val current = search?.current
    // Each time the current search hit changes, the list scrolls to it; indexFromNewest goes
    // straight to scrollToItem because index 0 is the newest row here.
    LaunchedEffect(current) { current?.let { listState.scrollToItem(it.indexFromNewest) } }

    Scaffold(
        topBar = {
            Column {
                // Copied into a local so it can be smart-cast; a delegated property such as search
                // cannot be.
                val s = search
                if (s != null) {
                    SearchBar(s.query, vm::setSearchQuery, vm::closeSearch) {
                        // Shows the hit position over the hit count, e.g. "2/7", and nothing while
                        // position is null.
                        Text(s.position?.let { "$it/${s.hits.size}" }.orEmpty())
                        IconButton(onClick = vm::searchOlder) {
                            Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.chats_search_older))
                        }
                        IconButton(onClick = vm::searchNewer) {
                            Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.chats_search_newer))
                        }
                    }
                } else {
                    // Tapping the title opens the same info screen as the menu entry.
                    ZTopBar(chat?.title.orEmpty(), Modifier.clickable(onClick = openInfo), onBack = { nav.popBackStack() }, actions = {
                        if (peer != null) {
                            // The boolean passed to onStartCall is false for the audio button and
                            // true for the video button.
                            IconButton(onClick = { deps.onStartCall(peer, false) }) {
                                Icon(Icons.Rounded.Call, stringResource(R.string.chats_call_audio))
                            }
                            IconButton(onClick = { deps.onStartCall(peer, true) }) {
                                Icon(Icons.Rounded.Videocam, stringResource(R.string.chats_call_video))
                            }
                        }
                        IconButton(onClick = vm::openSearch) { Icon(Icons.Rounded.Search, stringResource(R.string.chats_search)) }
                        Box {
                            IconButton(onClick = { more = true }) { Icon(Icons.Rounded.MoreVert, stringResource(R.string.chat_more)) }
                            DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                                val entry: @Composable (String, () -> Unit) -> Unit = { label, action ->
                                    DropdownMenuItem(text = { Text(label) }, onClick = { more = false; action() })
                                }
                                // The label depends on chatId.isGroup, while openInfo picks the
                                // route the same way.
                                entry(stringResource(if (chatId.isGroup) R.string.chats_group_info else R.string.chats_profile), openInfo)
                                // Mute state is judged at the clock's current time whenever the
                                // menu composes. The filter keeps only OFF when muted and every
                                // other option when not, so a muted chat offers unmute and an
                                // unmuted one offers only mute durations.
                                val muted = chat?.isMuted(deps.clock.nowMs()) == true
                                MuteOption.entries.filter { (it == MuteOption.OFF) == muted }
                                    .forEach { option -> entry(muteLabel(option)) { vm.mute(option) } }
                                // Both entries only set confirm; the clear or delete itself runs
                                // from the confirmation dialog at the end of this screen.
                                entry(stringResource(R.string.chats_clear)) { confirm = ChatConfirm.Clear }
                                entry(stringResource(R.string.chats_delete_chat)) { confirm = ChatConfirm.DeleteChat }
                            }
                        }
                    })
                }
                // The typing line is shown only while at least one user is typing.
                if (typing.isNotEmpty()) {
                    Text(
                        typingText(typing, chatId.isGroup), Modifier.padding(horizontal = 16.dp),
                        color = ZvonilkaTheme.colors.primary, style = ZvonilkaTheme.type.chatPreview,
                    )
                }
                // BannerRow is given an empty click handler, so tapping the banner does nothing on
                // this screen.
                BannerRow(banner) {}
            }
        },
        bottomBar = {
            if (chat?.isMember == false) {
                // The check is isMember == false, so while chat is still null the composer is
                // shown rather than this note.
                Text(stringResource(R.string.chats_not_member), Modifier.fillMaxWidth().padding(16.dp), textAlign = TextAlign.Center)
            } else {
                // Composer gets the view model itself because it reads focusComposer and calls the
                // edit, reply and send actions directly.
                Composer(vm, composer, deps, chatId)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize().background(ZvonilkaTheme.colors.chatBackground),
            state = listState,
            reverseLayout = true,
        ) {
            // Rows are keyed by message id so they keep their state across paging updates. Reading
            // items[i] also lets the pager load around i, and a null placeholder renders nothing.
            items(items.itemCount, key = items.itemKey { it.id }) { i ->
                val m = items[i] ?: return@items
                // Only the row whose id equals the search's flashId gets highlight ranges for the
                // query in its body text; every other row gets an empty list.
                val marks = search?.takeIf { it.flashId == m.id }?.let { highlightRanges(bodyText(m), it.query) }.orEmpty()
                // quoteDeleted and openQuote are given only the currently loaded messages from the
                // snapshot list, not the whole chat history.
                MessageRow(
                    m, deps, chatId.isGroup, marks,
                    quoteDeleted = m.replyTo?.let { vm.isQuoteDeleted(it, items.itemSnapshotList.items) } == true,
                    onClick = { m.replyTo?.let { vm.openQuote(it, items.itemSnapshotList.items) } },
                    onLongClick = { vm.openMenu(m) },
                    onRetry = { vm.retry(m) },
                )
            }
        }
    }

    menu?.let { mm ->
        val copied = stringResource(R.string.chats_copied)
        AlertDialog(
            onDismissRequest = vm::closeMenu,
            confirmButton = {},
            dismissButton = { ZTextButton(stringResource(R.string.chats_cancel), vm::closeMenu) },
            text = {
                Column {
                    if (mm.canReply) ZTextButton(stringResource(R.string.chats_reply), { vm.startReply(mm.message) })
                    mm.copyText?.let { text ->
                        ZTextButton(stringResource(R.string.chats_copy), {
                            // The menu closes first, and the snackbar runs in the screen's scope,
                            // which outlives the dialog once it leaves composition.
                            vm.closeMenu()
                            context.copyText(text)
                            scope.launch { showCopiedMessage(snackbar, copied) }
                        })
                        ZTextButton(stringResource(R.string.chats_share), { vm.closeMenu(); context.shareText(text) })
                    }
                    if (mm.canForward) {
                        ZTextButton(stringResource(R.string.chats_forward), {
                            vm.closeMenu()
                            scope.launch {
                                // When the media must be downloaded first, navigation to the
                                // forward picker waits until downloadMedia returns.
                                if (mm.forwardNeedsDownload) downloadMedia(deps, mm.message)
                                nav.navigate(Routes.Forward(listOf(mm.message.id)))
                            }
                        })
                    }
                    if (mm.canEdit) ZTextButton(stringResource(R.string.chats_edit), { vm.startEdit(mm.message) })
                    // Retry is offered only for messages whose status is FAILED.
                    if (mm.message.status == MessageStatus.FAILED) {
                        ZTextButton(stringResource(R.string.chats_retry), { vm.closeMenu(); vm.retry(mm.message) })
                    }
                    ZTextButton(stringResource(R.string.chats_delete), { vm.requestDelete(mm.message) }, danger = true)
                }
            },
        )
    }

    // Delete-for-all appears only when canDeleteForAll is true; delete-for-me and cancel are
    // always there.
    delete?.let { d ->
        AlertDialog(
            onDismissRequest = DismissDeleteReference(vm)::invoke,
            title = { Text(stringResource(R.string.chats_delete_title)) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    if (d.canDeleteForAll) {
                        ZTextButton(stringResource(R.string.chats_delete_for_all), DeleteForAllReference(vm)::invoke, danger = true)
                    }
                    ZTextButton(stringResource(R.string.chats_delete_for_me), DeleteForMeReference(vm)::invoke, danger = true)
                    ZTextButton(stringResource(R.string.chats_cancel), DismissDeleteReference(vm)::invoke)
                }
            },
        )
    }

    // clear is true only for ChatConfirm.Clear, and every other value is treated as deleting the
    // chat.
    confirm?.let { c ->
        val clear = c == ChatConfirm.Clear
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(stringResource(if (clear) R.string.chats_clear_title else R.string.chats_delete_chat_title)) },
            confirmButton = {
                ZTextButton(stringResource(if (clear) R.string.chats_clear else R.string.chats_delete_chat), {
                    // confirm is cleared before the action so the dialog closes at once. Only
                    // deleteChat is given a callback that pops back, while clearChat leaves the
                    // user on the screen.
                    confirm = null
                    if (clear) vm.clearChat() else vm.deleteChat { nav.popBackStack() }
                }, danger = true)
            },
            dismissButton = { ZTextButton(stringResource(R.string.chats_cancel), { confirm = null }) },
        )
    }
}

/** The text a bubble shows: a message's text or a media caption. */
private fun bodyText(m: Message): String = when (val b = m.body) {
    is MessageBody.Text -> b.text
    is MessageBody.Media -> b.caption.orEmpty()
    else -> ""
}

/**
 * Renders one timeline entry. System events return early as a centred line with no bubble and no
 * click handling, while every other body becomes a MessageBubble with long-press for the menu and
 * a retry button under failed sends.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    m: Message,
    deps: ChatsDeps,
    group: Boolean,
    highlights: List<IntRange>,
    quoteDeleted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onRetry: () -> Unit,
) {
    val body = m.body
    if (body is MessageBody.System) {
        Text(
            systemText(body.event), Modifier.fillMaxWidth().padding(8.dp), textAlign = TextAlign.Center,
            style = ZvonilkaTheme.type.chatPreview, color = ZvonilkaTheme.colors.onSurfaceVariant,
        )
        return
    }
    // This scope belongs to the row, so download and cancel calls launched in it are cancelled
    // when the row leaves composition.
    val scope = rememberCoroutineScope()
    // The time text is formatted once and shared by the bubble and the media slot.
    val time = dateTimeText(m.sentAtMs, DateStyle.TIME)
    val status = m.status.toBubble()
    // The media slot exists only for Media bodies and stays null for all others.
    val media: (@Composable () -> Unit)? = (body as? MessageBody.Media)?.let { mb ->
        {
            // The transfer flow is remembered per message id so recomposition doesn't call
            // transfer again. Until the flow emits, the state is NotDownloaded with the media's
            // size.
            val state by remember(m.id) { deps.client.media.transfer(m.id) }
                .collectAsState(MediaTransferState.NotDownloaded(mb.media.sizeBytes))
            deps.mediaBubble(
                MediaBubbleArgs(
                    m.id, mb.media, state, m.outgoing, time, status,
                    onOpen = { deps.onOpenMedia(m.id) },
                    onDownload = { scope.launch { downloadMedia(deps, m) } },
                    onCancel = { scope.launch { cancelMedia(deps, m) } },
                ),
            )
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = if (m.outgoing) Alignment.End else Alignment.Start,
    ) {
        // The author name is shown only in group chats and only on incoming messages.
        MessageBubble(
            text = bodyText(m),
            time = time,
            outgoing = m.outgoing,
            modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
            status = status,
            edited = m.edited,
            author = m.author?.nickname?.takeIf { group && !m.outgoing },
            forwardedFrom = m.forwardedFrom,
            reply = m.replyTo?.let {
                // A quote known to be deleted shows the deleted label. Otherwise it shows the
                // snippet, or a media label when the snippet is empty.
                ReplyQuote(
                    it.authorNickname,
                    if (quoteDeleted) stringResource(R.string.chats_deleted) else it.snippet.ifEmpty { mediaLabel(it.mediaKind) },
                )
            },
            deleted = body is MessageBody.Deleted,
            highlights = highlights,
            media = media,
        )
        // A failed message gets a retry button beneath its bubble as well as the retry entry in
        // the menu.
        if (m.status == MessageStatus.FAILED) ZTextButton(stringResource(R.string.chats_retry), onRetry)
    }
}

/**
 * Renders the input area: a reply or edit banner when one is active, the attach and camera
 * buttons, the text field, the send button and an optional character counter.
 */
@Composable
private fun Composer(vm: ChatViewModel, state: ComposerState, deps: ChatsDeps, chatId: ChatId) {
    val focus by vm.focusComposer.collectAsStateWithLifecycle()
    val requester = remember { FocusRequester() }
    // LaunchedEffect runs after composition, so the TextField holding the requester is attached
    // before requestFocus is called; composerFocused then reports that the request was served.
    LaunchedEffect(focus) {
        if (focus) {
            requester.requestFocus()
            vm.composerFocused()
        }
    }
    Column(Modifier.fillMaxWidth().background(ZvonilkaTheme.colors.surface)) {
        // Editing takes precedence when both an edit and a reply are set.
        val target = state.editing ?: state.reply
        if (target != null) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                val label = if (state.editing != null) {
                    stringResource(R.string.chats_editing)
                } else {
                    // The reply label names the quoted author, or the "you" string when the
                    // message has no author.
                    stringResource(R.string.chats_replying, target.author?.nickname ?: stringResource(R.string.chats_you))
                }
                Column(Modifier.weight(1f)) {
                    Text(label, color = ZvonilkaTheme.colors.primary)
                    // When the target has no text, its media kind label is shown instead.
                    Text(bodyText(target).ifEmpty { mediaLabel((target.body as? MessageBody.Media)?.media?.kind) }, maxLines = 1)
                }
                // The close button cancels whichever of edit or reply the banner is showing.
                IconButton(onClick = if (state.editing != null) vm::cancelEdit else vm::cancelReply) {
                    Icon(Icons.Rounded.Close, stringResource(R.string.chats_cancel))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { deps.onOpenCamera(chatId, false) }) { Icon(Icons.Rounded.Photo, stringResource(R.string.chats_attach)) }
            IconButton(onClick = { deps.onOpenCamera(chatId, true) }) { Icon(Icons.Rounded.PhotoCamera, stringResource(R.string.chats_camera)) }
            // The field grows to at most five visible lines and then scrolls.
            TextField(
                state.text, vm::onTextChange, Modifier.weight(1f).focusRequester(requester), maxLines = 5,
                placeholder = { Text(stringResource(R.string.chats_message_hint)) },
            )
            // Send is disabled whenever state.canSend is false.
            IconButton(onClick = vm::send, enabled = state.canSend) {
                Icon(Icons.AutoMirrored.Rounded.Send, stringResource(R.string.chats_send))
            }
        }
        if (state.showCounter) {
            // The count uses String.length, i.e. UTF-16 chars, against Limits.MESSAGE_MAX_CHARS.
            Text("${state.text.length} / ${Limits.MESSAGE_MAX_CHARS}", Modifier.padding(start = 16.dp, bottom = 4.dp))
        }
    }
}
