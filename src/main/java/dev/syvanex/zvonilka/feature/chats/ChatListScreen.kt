package dev.syvanex.zvonilka.feature.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.core.ui.components.EmptyState
import dev.syvanex.zvonilka.core.ui.components.ZButton
import dev.syvanex.zvonilka.core.ui.components.ZFab
import dev.syvanex.zvonilka.core.ui.components.ZNavIcon
import dev.syvanex.zvonilka.core.ui.components.ZSectionHeader
import dev.syvanex.zvonilka.core.ui.components.ZTextButton
import dev.syvanex.zvonilka.core.ui.components.ZTopBar
import dev.syvanex.zvonilka.core.ui.components.highlight
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme
import java.io.File

/** The chat list: banners, the chats, and a search over chats and contacts. */
@Composable
fun ChatListScreen(nav: NavController, deps: ChatsDeps) {
    // The initializer runs only when no ChatListViewModel is stored yet for this owner. After that
    // the stored instance is reused with the client it was built with.
    val vm = viewModel { ChatListViewModel(deps.client) }
    val chats by vm.chats.collectAsStateWithLifecycle()
    val me by vm.me.collectAsStateWithLifecycle()
    val banner by vm.banner.collectAsStateWithLifecycle()
    val query by vm.searchQuery.collectAsStateWithLifecycle()
    val search by vm.search.collectAsStateWithLifecycle()
    var menu by remember { mutableStateOf(false) }
    val openChat: (ChatId) -> Unit = { nav.navigate(Routes.Chat(it.value)) }
    Scaffold(
        topBar = {
            val q = query
            if (q != null) {
                // Search mode means query != null. An empty query still shows the search bar
                // instead of the title.
                SearchBar(q, vm::setQuery, vm::closeSearch)
            } else {
                Box {
                    ZTopBar(
                        stringResource(R.string.chats_title),
                        navIcon = ZNavIcon.Menu,
                        onNavigate = { menu = true },
                        actions = {
                            IconButton(onClick = vm::openSearch) {
                                Icon(Icons.Rounded.Search, stringResource(R.string.chats_search))
                            }
                        },
                    )
                    // The menu flag is local UI state. Every item closes it before navigating.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        me?.let { Text(it.nickname, Modifier.padding(16.dp, 8.dp), fontWeight = FontWeight.SemiBold) }
                        // Typed as Any because the route objects are unrelated types, and each one
                        // is passed straight to nav.navigate.
                        listOf<Pair<Int, Any>>(
                            R.string.chats_menu_contacts to Routes.Contacts,
                            R.string.chats_menu_new_group to Routes.NewGroup,
                            R.string.chats_menu_invite to Routes.Invite,
                            R.string.chats_menu_calls to Routes.CallLog,
                            R.string.chats_menu_settings to Routes.Settings,
                        ).forEach { (label, route) ->
                            DropdownMenuItem(
                                text = { Text(stringResource(label)) },
                                onClick = { menu = false; nav.navigate(route) },
                            )
                        }
                        deps.showVersion(deps.versionName, Modifier.padding(16.dp, 8.dp), stringResource(R.string.chats_version))
                    }
                }
            }
        },
        floatingActionButton = {
            if (query == null) ZFab(Icons.Rounded.Edit, stringResource(R.string.chats_new_chat), { nav.navigate(Routes.Contacts) })
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            deps.activeCallBar()
            BannerRow(banner, deps.onOpenUpdateCard)
            val results = search
            val list = chats
            // Search results win only when both a query and results exist. With a query open but
            // no results yet, the plain chat list below stays on screen.
            when {
                query != null && results != null ->
                    if (results.chats.isEmpty() && results.contacts.isEmpty()) {
                        // This empty state shows only when both chats and contacts came back
                        // empty.
                        ListScreenSlots.searchEmptyState()
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Each section header is added only when its section has hits, so an
                            // empty section shows no header.
                            if (results.chats.isNotEmpty()) item(content = ListScreenSlots.chatsSectionHeader)
                            items(results.chats) { hit ->
                                ChatRow(hit.chat, deps, hit.titleHighlights, hit.previewHighlights) { openChat(hit.chat.chatId) }
                            }
                            if (results.contacts.isNotEmpty()) item(content = ListScreenSlots.contactsSectionHeader)
                            items(results.contacts) { hit ->
                                ContactRow(hit) { vm.openDm(hit.contact.userId, openChat) }
                            }
                        }
                    }
                // A null list shows nothing at all, so the empty state does not flash before the
                // chats arrive.
                list == null -> Unit
                list.isEmpty() -> ListScreenSlots.chatsEmptyState()
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by chat id, so a row's item state follows its chat when the list
                    // reorders.
                    items(list, key = { it.chatId.value }) { chat ->
                        ChatRow(chat, deps) { openChat(chat.chatId) }
                    }
                }
            }
        }
    }
}

/** The contacts, by letter, with search; a tap opens the direct chat. */
@Composable
fun ContactsScreen(nav: NavController, deps: ChatsDeps) {
    val vm = viewModel { ContactsViewModel(deps.client) }
    val sections by vm.sections.collectAsStateWithLifecycle()
    val nobody by vm.nobody.collectAsStateWithLifecycle()
    val query by vm.searchQuery.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            val q = query
            if (q != null) {
                SearchBar(q, vm::setQuery, vm::closeSearch)
            } else {
                ZTopBar(stringResource(R.string.chats_menu_contacts), onBack = { nav.popBackStack() }, actions = {
                    IconButton(onClick = vm::openSearch) { Icon(Icons.Rounded.Search, stringResource(R.string.chats_search)) }
                })
            }
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            // The new-group and invite buttons are always the first item, in search mode too.
            item {
                ZTextButton(stringResource(R.string.chats_menu_new_group), { nav.navigate(Routes.NewGroup) })
                ZTextButton(stringResource(R.string.chats_menu_invite), { nav.navigate(Routes.Invite) })
            }
            // nobody shows the no-contacts state. An empty, non-null sections list shows the
            // search empty state instead. A null sections list adds neither.
            if (nobody) {
                item { EmptyState(Icons.Rounded.People, stringResource(R.string.chats_contacts_empty)) }
            } else if (sections?.isEmpty() == true) {
                item(content = { ListScreenSlots.searchEmptyState() })
            }
            // A null sections list renders no sections, only the buttons above.
            sections?.forEach { section ->
                item { ZSectionHeader(section.letter) }
                items(section.contacts) { hit ->
                    ContactRow(hit) { vm.openDm(hit.contact.userId) { nav.navigate(Routes.Chat(it.value)) } }
                }
            }
        }
    }
}

/** A contact: avatar, write and call buttons, mute choices and the safety number. */
@Composable
fun ContactProfileScreen(nav: NavController, deps: ChatsDeps, userId: String) {
    val vm = viewModel { ContactProfileViewModel(deps.client, userId, deps.clock) }
    val contact by vm.contact.collectAsStateWithLifecycle()
    val chat by vm.chat.collectAsStateWithLifecycle()
    val safety by vm.safety.collectAsStateWithLifecycle()
    // The contact may not be loaded yet, so the title and avatar fall back to an empty name.
    val name = contact?.nickname.orEmpty()
    Scaffold(topBar = { ZTopBar(name, onBack = { nav.popBackStack() }) }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            UserAvatar(name, userId, 96.dp, contact?.avatarFile)
            ZButton(stringResource(R.string.chats_write), { vm.openDm { nav.navigate(Routes.Chat(it.value)) } })
            Row {
                IconButton(onClick = { deps.onStartCall(userId, false) }) {
                    Icon(Icons.Rounded.Call, stringResource(R.string.chats_call_audio))
                }
                IconButton(onClick = { deps.onStartCall(userId, true) }) {
                    Icon(Icons.Rounded.Videocam, stringResource(R.string.chats_call_video))
                }
            }
            // An unknown chat (null) counts as not muted. Mute is checked against deps.clock when
            // the screen composes.
            val muted = chat?.isMuted(deps.clock.nowMs()) == true
            Text(stringResource(if (muted) R.string.chats_muted else R.string.chats_not_muted))
            // All mute options are offered here whatever the current mute state is.
            MuteOption.entries.forEach { option -> ZTextButton(muteLabel(option), { vm.mute(option) }) }
            ZSectionHeader(stringResource(R.string.chats_safety_title))
            // The safety entries are laid out four per line, joined by two spaces, in monospace so
            // the columns line up. For example, 12 entries give 3 lines.
            safety?.chunked(4)?.forEach { Text(it.joinToString("  "), fontFamily = FontFamily.Monospace) }
            Text(stringResource(R.string.chats_safety_hint), color = ZvonilkaTheme.colors.onSurfaceVariant)
        }
    }
}

/**
 * The when is exhaustive, so a new MuteOption will not compile until it gets a label here.
 */
@Composable
internal fun muteLabel(option: MuteOption): String = stringResource(
    when (option) {
        MuteOption.HOUR -> R.string.chats_mute_hour
        MuteOption.EIGHT_HOURS -> R.string.chats_mute_8h
        MuteOption.FOREVER -> R.string.chats_mute_forever
        MuteOption.OFF -> R.string.chats_mute_off
    },
)

/** A search field with a close arrow, in place of the top bar. */
@Composable
internal fun SearchBar(query: String, onQuery: (String) -> Unit, onClose: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClose) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.chats_search_close))
        }
        TextField(
            query, onQuery, Modifier.weight(1f), singleLine = true,
            placeholder = { Text(stringResource(R.string.chats_search)) },
        )
        // The trailing slot comes after the field, for example the hit counter and arrows in chat
        // search.
        trailing()
    }
}

@Composable
internal fun BannerRow(banner: ChatsBanner?, onUpdate: () -> Unit) {
    val text = when (banner) {
        // With no banner, the function returns before emitting anything, so no empty strip is
        // left.
        null -> return
        ChatsBanner.Offline -> stringResource(R.string.chats_banner_offline)
        ChatsBanner.Unreachable -> stringResource(R.string.chats_banner_unreachable)
        is ChatsBanner.Update -> stringResource(R.string.chats_banner_update, banner.release.versionName)
    }
    // Only the update banner reacts to taps. The offline and unreachable banners are plain text.
    Text(
        text,
        Modifier.fillMaxWidth().background(ZvonilkaTheme.colors.surfaceVariant)
            .clickable(enabled = banner is ChatsBanner.Update, onClick = onUpdate).padding(12.dp),
    )
}

/** A list row: avatar, title over a one-line subtitle, and a trailing slot. */
@Composable
internal fun PersonRow(
    title: AnnotatedString,
    subtitle: AnnotatedString?,
    id: String,
    avatar: File?,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar gets the plain title text, so the highlight spans do not affect it.
        UserAvatar(title.text, id, 48.dp, avatar)
        Column(Modifier.weight(1f)) {
            Text(title, style = ZvonilkaTheme.type.chatTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(
                    subtitle, style = ZvonilkaTheme.type.chatPreview, color = ZvonilkaTheme.colors.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        trailing()
    }
}

@Composable
private fun ChatRow(
    chat: ChatSummary,
    deps: ChatsDeps,
    titleHighlights: List<IntRange> = emptyList(),
    previewHighlights: List<IntRange> = emptyList(),
    onClick: () -> Unit,
) {
    val mark = SpanStyle(background = ZvonilkaTheme.colors.warning.copy(alpha = 0.35f))
    // While someone is typing, the typing text replaces the last-message preview.
    val preview = if (chat.typing.isNotEmpty()) {
        typingText(chat.typing, chat.isGroup)
    } else {
        // A chat with no last message gets an empty preview string, not a null subtitle.
        chat.lastMessage?.let { previewText(it) }.orEmpty()
    }
    PersonRow(
        highlight(chat.title, titleHighlights, mark), highlight(preview, previewHighlights, mark),
        avatarKey(chat.chatId), chat.avatarFile, onClick,
    ) {
        Column(horizontalAlignment = Alignment.End) {
            chat.lastMessage?.let { Text(dateTimeText(it.atMs, DateStyle.LIST), style = ZvonilkaTheme.type.chatPreview) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Mute is evaluated at composition time against deps.clock.
                if (chat.isMuted(deps.clock.nowMs())) {
                    Icon(Icons.Rounded.NotificationsOff, stringResource(R.string.chats_muted))
                }
                // The unread count is hidden at zero.
                if (chat.unreadCount > 0) Text(chat.unreadCount.toString(), color = ZvonilkaTheme.colors.primary)
            }
        }
    }
}

@Composable
private fun ContactRow(hit: ContactHit, onClick: () -> Unit) {
    val mark = SpanStyle(background = ZvonilkaTheme.colors.warning.copy(alpha = 0.35f))
    // Contact rows have no subtitle, only the nickname with search highlights.
    PersonRow(highlight(hit.contact.nickname, hit.highlights, mark), null, hit.contact.userId, hit.contact.avatarFile, onClick)
}
