package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.ReplyPreview
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the chat screen: the timeline (a lazily paged `PagingData` Flow), the composer, per-message
 * actions, in-chat search, and the jump target. Failed confirmable actions surface through [notice].
 */
class ChatViewModel(
    private val client: ZvonClient,
    val chatId: ChatId,
    private val clock: Clock = Clock.SYSTEM,
    focusComposer: Boolean = false,
) : ViewModel() {

    /**
     * Whether the screen should request composer focus. One-shot: [composerFocused] clears it once
     * the screen has shown the focus.
     */
    private val _focusComposer = MutableStateFlow(focusComposer)
    val focusComposer: StateFlow<Boolean> = _focusComposer.asStateFlow()

    /**
     * Called after the screen applied focus, so recomposition or re-collection does not re-request
     * it.
     */
    fun composerFocused() {
        _focusComposer.value = false
    }
    /** The chat summary. */
    val chat: StateFlow<ChatSummary?> = client.chats.chat(chatId)
        .stateIn(viewModelScope, Eager, null)

    /** The group behind this chat, when it is one. Stays `null` for direct chats. */
    val group: StateFlow<GroupInfo?> = (chatId.groupId
        ?.let { client.groups.info(it) } ?: flowOf(null))
        .stateIn(viewModelScope, Eager, null)

    /** Members currently typing, with stale entries expired locally. */
    val typing: StateFlow<List<String>> = client.chats.typingIn(chatId)
        .expireTyping()
        .stateIn(viewModelScope, Eager, emptyList())

    /** Connection banners for the timeline; update notices are left out. */
    val banner: StateFlow<ChatsBanner?> = connectionBanner(client)
        .map { it.takeUnless { b -> b is ChatsBanner.Update } }
        .stateIn(viewModelScope, Eager, null)

    /** The lazily paged timeline, cached in viewModelScope. */
    val messages: Flow<PagingData<Message>> = client.chats.messages(chatId).cachedIn(viewModelScope)

    /**
     * The composer starts empty regardless of any earlier draft; state lives only as long as this
     * ViewModel.
     */
    private val _composer = MutableStateFlow(ComposerState())
    /** The composer: draft text plus the pending reply/edit targets. */
    val composer: StateFlow<ComposerState> = _composer.asStateFlow()

    private val _menu = MutableStateFlow<MessageMenu?>(null)
    /** The open message action sheet, or `null`. */
    val menu: StateFlow<MessageMenu?> = _menu.asStateFlow()

    private val _delete = MutableStateFlow<DeleteRequest?>(null)
    /** The open delete confirmation dialog, or `null`. */
    val delete: StateFlow<DeleteRequest?> = _delete.asStateFlow()

    private val _search = MutableStateFlow<ChatSearch?>(null)
    /** The in-chat search panel, or `null` when closed. */
    val search: StateFlow<ChatSearch?> = _search.asStateFlow()

    private val _jump = MutableStateFlow<Jump?>(null)
    /** The pending scroll-to-message request. */
    val jump: StateFlow<Jump?> = _jump.asStateFlow()

    /**
     * Holds only the latest error. A newer failure overwrites one not yet shown.
     */
    private val _notice = MutableStateFlow<ZvonError?>(null)
    /** The latest failed action's error, until [noticeShown]. */
    val notice: StateFlow<ZvonError?> = _notice.asStateFlow()

    /** Counts jump requests so repeated jumps to the same message stay distinct. */
    private var jumps: Long = 0L
    /** The message last marked read; repeats are skipped. */
    private var lastRead: String? = null
    /** When the last typing signal went out, for throttling. */
    private var lastTypingSent: Long? = null
    /**
     * Tracks the current search so setSearchQuery and closeSearch can cancel it.
     */
    private var searchJob: Job? = null

    /** Send the composer content — an edit when editing, else a send with the reply target. An edit
     * without an outcome falls back to a send. The composer clears at once and is restored on failure. */
    fun send() {
        val draft = _composer.value
        if (!draft.canSend) return
        // The composer is cleared before the launch so a second tap sees an empty draft and
        // returns at canSend, never sending twice.
        _composer.value = ComposerState()
        // Resetting the throttle lets the first keystroke of the next message send a typing signal
        // at once instead of waiting out the 3 s window.
        lastTypingSent = null
        viewModelScope.launch {
            // A null from edit (no outcome) falls through to sendText, so an edit can go out as a
            // new message carrying the reply id.
            val outcome = draft.editing?.let { target -> client.chats.edit(target.id, draft.text) }
                ?: client.chats.sendText(chatId, draft.text, draft.reply?.id)
            // Restores the whole captured draft, including the reply and edit targets, overwriting
            // anything typed meanwhile. This holds only when report returns false, which
            // deleteChat also relies on to gate its success path.
            if (!report(_notice, outcome)) _composer.value = draft   // let the user retry
        }
    }

    /**
     * Reply to [message]: closes the action sheet, clears any edit target, and sets the reply target.
     * The draft text is kept.
     */
    fun startReply(message: Message) {
        _menu.value = null
        // Reply and edit are kept mutually exclusive; send prefers editing when both would be set.
        _composer.update { it.copy(reply = message, editing = null) }
    }

    /** Cancel the pending reply target. */
    fun cancelReply() {
        _composer.update { it.copy(reply = null) }
    }

    /**
     * Begin editing [message] in the composer: closes the action sheet and pre-fills the draft with
     * its text (empty for non-text bodies).
     */
    fun startEdit(message: Message) {
        _menu.value = null
        val text = (message.body as? MessageBody.Text)?.text ?: ""
        // Replaces the whole state, dropping any reply target and draft text, unlike startReply,
        // which keeps the text.
        _composer.value = ComposerState(text = text, editing = message)
    }

    /** Cancel editing — empty the composer, clearing the target and draft. */
    fun cancelEdit() {
        _composer.value = ComposerState()
    }

    /** Text content changed. Sends a throttled typing signal while composing a new message. */
    fun onTextChange(value: String) {
        val text = composerText(value)
        _composer.update { it.copy(text = text) }
        val now = clock.nowMs()
        val last = lastTypingSent
        // Reads the updated state, so an edit started earlier suppresses typing signals. With a
        // 3_000 ms throttle, keystrokes at 0, 1000 and 3000 ms send at 0 and 3000 only.
        if (text.isNotEmpty() && _composer.value.editing == null &&
            (last == null || now - last >= TYPING_RESEND_MS)
        ) {
            lastTypingSent = now
            viewModelScope.launch { client.chats.typing(chatId) }
        }
    }

    /**
     * Open the action sheet for [message]; system rows get none. Media rows resolve the current
     * transfer state from [ZvonClient.media] first.
     */
    fun openMenu(message: Message) {
        if (message.body is MessageBody.System) return
        viewModelScope.launch {
            // Only media bodies suspend on the transfer Flow's first value; other bodies get a
            // null transfer.
            val transfer = (message.body as? MessageBody.Media)
                ?.let { client.media.transfer(message.id).first() }
            // isMember and nowMs are read after the transfer lookup, so the sheet reflects state
            // at the time it opens, not the time of the tap.
            _menu.value = messageMenu(message, clock.nowMs(), transfer, isMember())
        }
    }

    /** Dismiss the open action sheet. */
    fun closeMenu() {
        _menu.value = null
    }

    /** Stage [message] for deletion and open the confirmation dialog, closing the sheet. */
    fun requestDelete(message: Message) {
        _menu.value = null
        _delete.value = deleteRequest(message, clock.nowMs())
    }

    /** Dismiss the confirmation dialog without deleting. */
    fun dismissDelete() {
        _delete.value = null
    }

    /** Delete the staged message for this device only. */
    fun deleteForMe() {
        val message = _delete.value?.message ?: return
        // Cleared before the launch so a double tap finds nothing staged and returns.
        _delete.value = null
        viewModelScope.launch {
            report(_notice, client.chats.deleteForMe(listOf(message.id)))
        }
    }

    /**
     * Delete the staged message for everyone. No-op when the staged message cannot be deleted for
     * everyone ([DeleteRequest.canDeleteForAll]).
     */
    fun deleteForAll() {
        val staged = _delete.value ?: return
        // The dialog stays open when deletion for all is not allowed, so the user can still choose
        // deleteForMe or dismiss.
        if (!staged.canDeleteForAll) return
        _delete.value = null
        viewModelScope.launch {
            report(_notice, client.chats.deleteForAll(staged.message.id))
        }
    }

    /** Retry the delivery of [message]. */
    fun retry(message: Message) {
        viewModelScope.launch { report(_notice, client.chats.retry(message.id)) }
    }

    /** Open the in-chat search panel, empty. */
    fun openSearch() {
        _search.value = ChatSearch()
    }

    /**
     * Type into the in-chat search. Blank clears the panel's hits; anything else searches this chat
     * and puts the cursor on the first hit. A new query cancels the search in flight, and results for
     * an outdated query are dropped.
     */
    fun setSearchQuery(query: String) {
        _search.value = ChatSearch(query = query)
        // Cancelled before the blank check so clearing the query also stops a search in flight.
        searchJob?.cancel()
        if (query.isBlank()) return
        searchJob = viewModelScope.launch {
            val hits = client.chats.searchInChat(chatId, query.trim())
            // Compared against the untrimmed query as set in _search, so hits for "ab" are dropped
            // once the query became "abc". A cancelled job may still land here, and this check is
            // what discards it.
            _search.update { current ->
                if (current == null || current.query != query) current
                else current.copy(hits = hits, index = 0, flashId = hits.firstOrNull()?.messageId)
            }
        }
    }

    /** Step to the next older hit ([ChatSearch.older]). */
    fun searchOlder() {
        // Null-safe, so stepping after the panel closed leaves it closed.
        _search.update { it?.older() }
    }

    /** Step to the next newer hit ([ChatSearch.newer]). */
    fun searchNewer() {
        _search.update { it?.newer() }
    }

    /** Close the search panel, cancelling a search in flight. */
    fun closeSearch() {
        // Cancelled before clearing so a finishing search cannot repopulate the panel, although
        // the query check in setSearchQuery already drops results once the panel is null.
        searchJob?.cancel()
        _search.value = null
    }

    /** True when the quoted [reply]'s source is gone, checked against the [loaded] messages. */
    fun isQuoteDeleted(reply: ReplyPreview, loaded: List<Message?>): Boolean =
        quoteDeleted(reply, loaded.firstOrNull { it?.id == reply.messageId })

    /**
     * Jump to the message quoted by [reply]: posts a one-shot [Jump] with its position in [loaded].
     * A deleted source ([isQuoteDeleted]) is a no-op.
     */
    fun openQuote(reply: ReplyPreview, loaded: List<Message?>) {
        // Checked against the same loaded list used for the index, so a quote whose source is gone
        // posts no Jump.
        if (isQuoteDeleted(reply, loaded)) return
        val target = reply.messageId
        // The counter makes each Jump unequal to the last, so a StateFlow still emits a repeat
        // jump to the same message and index.
        _jump.value = Jump(target, messageIndex(loaded, target), ++jumps)
    }

    /** The screen consumed the jump request. */
    fun jumpHandled() {
        _jump.value = null
    }

    /** [messageId] became visible — mark the chat read up to it, once per message. */
    fun markVisible(messageId: String) {
        // Only consecutive repeats are skipped. A→B→A sends three markRead calls.
        if (messageId == lastRead) return
        lastRead = messageId
        viewModelScope.launch { client.chats.markRead(chatId, messageId) }
    }

    /** Mute this chat according to [option]. */
    fun mute(option: MuteOption) {
        // The mute end is computed from the clock at call time, not when the request completes.
        viewModelScope.launch { report(_notice, client.chats.mute(chatId, option.muteUntil(clock.nowMs()))) }
    }

    /** Clear this chat's messages. */
    fun clearChat() {
        viewModelScope.launch { report(_notice, client.chats.clearChat(chatId)) }
    }

    /** Delete this chat, calling [onDone] on success. */
    fun deleteChat(onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs only on success. Failures surface through notice instead.
            if (report(_notice, client.chats.deleteChat(chatId))) onDone()
        }
    }

    /** The screen has shown the current notice. */
    fun noticeShown() {
        _notice.value = null
    }

    /** Whether the own identity is a member of this chat; `true` while the chat is unknown. */
    private fun isMember(): Boolean = chat.value?.isMember ?: true
}
