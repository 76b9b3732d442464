/*
 * Provides the screens for forwarding messages, creating a group, viewing and managing a group,
 * and making an invite link. Each screen builds its own view model through the viewModel factory
 * and collects its flows with lifecycle awareness. It then sends user actions back as view-model
 * calls, passing a navigation callback when the action ends on another screen. NewGroupScreen
 * hands the selected member ids to NewGroupDetailsScreen through the route. Shared private helpers
 * supply the search field, a snackbar host that reports each notice as shown, and a gallery picker
 * that turns the picked image into an avatar file.
 */
package dev.syvanex.zvonilka.feature.chats

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZSectionHeader
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.components.ZTopBar
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import dev.syvanex.zvonilka.protocol.GroupRole
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/** Picks the chats to forward [messageIds] to, with an optional comment. */
@Composable
fun ForwardScreen(nav: NavController, deps: ChatsDeps, messageIds: List<String>) {
    // The message ids come from the route and are fixed when the view model is created.
    val vm = viewModel { ForwardViewModel(deps.client, messageIds) }
    val query by vm.searchQuery.collectAsStateWithLifecycle()
    val chats by vm.chats.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val comment by vm.comment.collectAsStateWithLifecycle()
    val sending by vm.sending.collectAsStateWithLifecycle()
    // Errors from the view model appear once each as snackbars, and are then reported back through
    // noticeShown.
    val snackbar = noticeHost(vm.notice, vm::noticeShown)
    Scaffold(
        topBar = { ZTopBar(stringResource(R.string.chats_forward), onBack = { nav.popBackStack() }) },
        bottomBar = {
            Column(Modifier.padding(16.dp)) {
                OutlinedTextField(comment, vm::setComment, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.chats_comment)) })
                // Send is enabled only with at least one chat selected and no send in flight, so
                // repeated taps cannot start a second send. On success the callback leaves the
                // picker.
                ZButton(stringResource(R.string.chats_send), { vm.send { nav.popBackStack() } }, Modifier.fillMaxWidth(), enabled = selected.isNotEmpty() && !sending)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.padding(pad)) {
            SearchField(query, vm::setQuery)
            LazyColumn {
                // Chats are keyed by their id value. Tapping the row and tapping the checkbox both
                // call toggle.
                items(chats, key = { it.chatId.value }) { chat ->
                    PersonRow(AnnotatedString(chat.title), null, avatarKey(chat.chatId), chat.avatarFile, { vm.toggle(chat.chatId) }) {
                        // The checkbox ignores the new value it is given and just toggles
                        // membership in the selection.
                        Checkbox(chat.chatId in selected, { vm.toggle(chat.chatId) })
                    }
                }
            }
        }
    }
}

/** Picks the members of a new group. */
@Composable
fun NewGroupScreen(nav: NavController, deps: ChatsDeps) {
    val vm = viewModel { NewGroupViewModel(deps.client) }
    val query by vm.searchQuery.collectAsStateWithLifecycle()
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val selected by vm.selected.collectAsStateWithLifecycle()
    val total by vm.total.collectAsStateWithLifecycle()
    // Next carries the current selection in the route to the details screen, and it is disabled
    // while nothing is selected.
    Scaffold(
        topBar = { ZTopBar(stringResource(R.string.chats_menu_new_group), onBack = { nav.popBackStack() }) },
        bottomBar = {
            ZButton(
                stringResource(R.string.chats_next), { nav.navigate(Routes.NewGroupDetails(selected)) },
                Modifier.fillMaxWidth().padding(16.dp), enabled = selected.isNotEmpty(),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad)) {
            SearchField(query, vm::setQuery)
            // Shows the selection count against total, both passed as format arguments.
            Text(stringResource(R.string.chats_selected, selected.size, total), Modifier.padding(horizontal = 16.dp))
            LazyColumn {
                // Contacts are keyed by userId, which also serves as the avatar key here, whereas
                // the forward list uses avatarKey(chatId).
                items(contacts, key = { it.userId }) { c ->
                    PersonRow(AnnotatedString(c.nickname), null, c.userId, c.avatarFile, { vm.toggle(c.userId) }) {
                        Checkbox(c.userId in selected, { vm.toggle(c.userId) })
                    }
                }
            }
        }
    }
}

/** Names a new group, with an optional photo, and creates it. */
@Composable
internal fun NewGroupDetailsScreen(nav: NavController, deps: ChatsDeps, memberIds: List<String>) {
    // memberIds come from the route built by NewGroupScreen.
    val vm = viewModel { NewGroupDetailsViewModel(deps.client, memberIds) }
    val name by vm.name.collectAsStateWithLifecycle()
    val nameError by vm.nameError.collectAsStateWithLifecycle()
    val avatar by vm.avatar.collectAsStateWithLifecycle()
    val members by vm.members.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val snackbar = noticeHost(vm.notice, vm::noticeShown)
    // Picked files reach setAvatar. A cancelled pick calls nothing, so the current avatar stays.
    val pickPhoto = rememberAvatarPicker(deps, vm::setAvatar)
    Scaffold(
        topBar = { ZTopBar(stringResource(R.string.chats_menu_new_group), onBack = { nav.popBackStack() }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar uses the fixed key "new-group" because the group has no id yet.
            UserAvatar(name, "new-group", 96.dp, avatar)
            ZTextButton(stringResource(R.string.chats_pick_photo), pickPhoto)
            // The error text appears under the field whenever nameError is non-null, and the field
            // is marked as an error at the same time.
            OutlinedTextField(
                name, vm::setName, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.chats_group_name)) },
                isError = nameError != null,
                supportingText = nameError?.let { { Text(it) } },
            )
            ZButton(stringResource(R.string.chats_create), {
                // Once create reports the new chat id, the app opens that chat and pops everything
                // above the chat list, so back from the new chat returns to the list rather than
                // to these creation screens.
                vm.create { chatId -> nav.navigate(Routes.Chat(chatId.value)) { popUpTo(Routes.Chats) } }
            }, Modifier.fillMaxWidth(), enabled = !busy)
            ZSectionHeader(stringResource(R.string.chats_members, members.size))
            // Members are listed by nickname only and cannot be changed here.
            members.forEach { Text(it.nickname, Modifier.fillMaxWidth()) }
        }
    }
}

/** About a group: name, photo, members and their roles, and leaving. */
@Composable
fun GroupInfoScreen(nav: NavController, deps: ChatsDeps, groupId: String) {
    val vm = viewModel { GroupInfoViewModel(deps.client, groupId) }
    val info by vm.info.collectAsStateWithLifecycle()
    val canManage by vm.canManage.collectAsStateWithLifecycle()
    val candidates by vm.candidates.collectAsStateWithLifecycle()
    val leave by vm.leave.collectAsStateWithLifecycle()
    val snackbar = noticeHost(vm.notice, vm::noticeShown)
    val pickPhoto = rememberAvatarPicker(deps, vm::setAvatar)
    // member is the one whose action dialog is open, and adding is whether the add-members dialog
    // is showing. Both are local UI state.
    var member by remember { mutableStateOf<GroupMember?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Copied into a local so it can be smart-cast; nothing is drawn in the body until info is
    // non-null.
    val group = info
    Scaffold(
        topBar = { ZTopBar(stringResource(R.string.chats_group_info), onBack = { nav.popBackStack() }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        if (group == null) return@Scaffold
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    UserAvatar(group.name, group.chatId.value, 96.dp, group.avatarFile)
                    // Photo and rename controls are shown only when canManage is true; others see
                    // the name as plain text.
                    if (canManage) {
                        ZTextButton(stringResource(R.string.chats_pick_photo), pickPhoto)
                        // The edit buffer is re-seeded whenever the group's name changes, so a
                        // rename arriving from elsewhere replaces unsaved typing.
                        var name by remember(group.name) { mutableStateOf(group.name) }
                        OutlinedTextField(
                            name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { Text(stringResource(R.string.chats_group_name)) },
                        )
                        // The name is trimmed before it goes to rename.
                        ZTextButton(stringResource(R.string.chats_save), { vm.rename(name.trim()) })
                    } else {
                        Text(group.name, style = ZvonilkaTheme.type.screenTitle)
                    }
                    Text(stringResource(R.string.chats_created, dateTimeText(group.createdAtMs, DateStyle.FULL_DATE)))
                }
                ZSectionHeader(stringResource(R.string.chats_members, group.members.size))
                // The add button appears only for managers and only when there is at least one
                // candidate to add.
                if (canManage && candidates.isNotEmpty()) {
                    ZTextButton(stringResource(R.string.chats_add_members), { adding = true })
                }
            }
            items(group.members, key = { it.userId }) { m ->
                val role = if (m.role == GroupRole.ADMIN) stringResource(R.string.chats_role_admin) else null
                // Your own row gets the "you" string in parentheses after the nickname.
                val title = if (m.isMe) "${m.nickname} (${stringResource(R.string.chats_you)})" else m.nickname
                PersonRow(AnnotatedString(title), role?.let { AnnotatedString(it) }, m.userId, m.avatarFile, {
                    // A tap opens the member dialog only when actionsFor returns non-null for that
                    // member.
                    if (vm.actionsFor(m) != null) member = m
                })
            }
            if (group.isMember) {
                item { ZTextButton(stringResource(R.string.chats_leave), vm::requestLeave, Modifier.padding(8.dp), danger = true) }
            }
        }
    }

    // actionsFor is asked again as the dialog composes, and every button clears member before
    // acting so the dialog closes at once. When it returns null, only cancel is shown.
    member?.let { m ->
        val actions = vm.actionsFor(m)
        AlertDialog(
            onDismissRequest = { member = null },
            title = { Text(m.nickname) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    if (actions?.canMakeAdmin == true) {
                        ZTextButton(stringResource(R.string.chats_make_admin), { member = null; vm.setAdmin(m.userId, true) })
                    }
                    if (actions?.canRevokeAdmin == true) {
                        ZTextButton(stringResource(R.string.chats_revoke_admin), { member = null; vm.setAdmin(m.userId, false) })
                    }
                    if (actions?.canRemove == true) {
                        ZTextButton(stringResource(R.string.chats_remove), { member = null; vm.remove(m.userId) }, danger = true)
                    }
                    ZTextButton(stringResource(R.string.chats_cancel), { member = null })
                }
            },
        )
    }

    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.chats_add_members)) },
            text = {
                Column {
                    // Each candidate is its own button, and picking one closes the dialog, so
                    // members are added one at a time.
                    candidates.forEach { c ->
                        ZTextButton(c.nickname, { adding = false; vm.addMembers(listOf(c.userId)) })
                    }
                }
            },
            confirmButton = { ZTextButton(stringResource(R.string.chats_cancel), { adding = false }) },
        )
    }

    // The successor line is shown only when the prompt marks the user as the last admin and names
    // a successor.
    leave?.let { prompt ->
        AlertDialog(
            onDismissRequest = vm::dismissLeave,
            title = { Text(stringResource(R.string.chats_leave_title)) },
            text = {
                prompt.successor?.takeIf { prompt.lastAdmin }?.let { Text(stringResource(R.string.chats_leave_successor, it)) }
            },
            confirmButton = {
                ZTextButton(stringResource(R.string.chats_leave_confirm), {
                    // After leaving, the back stack is popped to the chat list and the list itself
                    // is kept.
                    vm.confirmLeave { nav.popBackStack(Routes.Chats, inclusive = false) }
                }, danger = true)
            },
            dismissButton = { ZTextButton(stringResource(R.string.chats_cancel), vm::dismissLeave) },
        )
    }
}

/** Creates an invite link to share. */
@Composable
fun InviteScreen(nav: NavController, deps: ChatsDeps) {
    val vm = viewModel { InviteViewModel(deps.client) }
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    Scaffold(topBar = { ZTopBar(stringResource(R.string.chats_menu_invite), onBack = { nav.popBackStack() }) }) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Loading shows a spinner, Failed offers retry, and Ready shows the link with its
            // expiry and share and copy actions.
            when (val s = state) {
                InviteViewModel.State.Loading -> CircularProgressIndicator()
                InviteViewModel.State.Failed -> {
                    Text(stringResource(R.string.chats_invite_failed))
                    // Retry and "new link" both call create again.
                    ZButton(stringResource(R.string.chats_retry), vm::create)
                }
                is InviteViewModel.State.Ready -> {
                    Text(stringResource(R.string.chats_invite_hint))
                    Text(s.link.url, style = ZvonilkaTheme.type.chatTitle)
                    // The expiry is shown as both date and time.
                    Text(stringResource(R.string.chats_invite_expires, dateTimeText(s.link.expiresAtMs, DateStyle.DATE_TIME)))
                    ZButton(stringResource(R.string.chats_share), { context.shareText(s.link.url) }, Modifier.fillMaxWidth())
                    ZTextButton(stringResource(R.string.chats_copy), { context.copyText(s.link.url) })
                    ZTextButton(stringResource(R.string.chats_invite_new), vm::create)
                }
            }
        }
    }
}

/**
 * A single-line search box shared by the forward and new-group screens.
 */
@Composable
private fun SearchField(query: String, onQuery: (String) -> Unit) {
    OutlinedTextField(
        query, onQuery, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true,
        placeholder = { Text(stringResource(R.string.chats_search)) },
    )
}

/** A snackbar host that shows each notice of [notice] once. */
@Composable
private fun noticeHost(notice: StateFlow<ZvonError?>, shown: () -> Unit): SnackbarHostState {
    // The SnackbarHostState is remembered so it survives recomposition. The effect is keyed on the
    // error's text and calls shown only after showSnackbar returns.
    val snackbar = remember { SnackbarHostState() }
    val error by notice.collectAsStateWithLifecycle()
    val text = error?.let { errorText(it) }
    LaunchedEffect(text) {
        if (text != null) {
            snackbar.showSnackbar(text)
            shown()
        }
    }
    return snackbar
}

/** Picks an image from the gallery and prepares it as an avatar file for [onPicked]. */
@Composable
private fun rememberAvatarPicker(deps: ChatsDeps, onPicked: (File?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null uri (cancelled pick) is ignored. prepareAvatar runs in this composition's scope, and
    // its result, possibly null, is handed to onPicked.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { onPicked(deps.prepareAvatar(context, uri)) }
    }
    return { launcher.launch("image/*") }
}
