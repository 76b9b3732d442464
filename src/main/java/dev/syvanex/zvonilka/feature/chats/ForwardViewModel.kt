/*
 * Lets the user pick destination chats for a fixed list of message ids, filter them by title,
 * write a caption and forward. The chat list combines the client's chat flow with the query, so it
 * is recomputed whenever either changes, and it keeps only chats the user is a member of.
 * Selection, caption, sending flag and notice are separate state flows that the UI reads. The send
 * method builds the request from the current selection and caption and reports the outcome through
 * the notice flow.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ForwardViewModel drives the destination picker over the joined chats, caption box and send.
 */
class ForwardViewModel(
    private val client: ZvonClient,
    private val messageIds: List<String>,
) : ViewModel() {
    /**
     * Raw query as typed. Filtering trims it, so " abc " matches titles containing "abc", and a
     * blank query keeps every member chat.
     */
    private val query = MutableStateFlow("")

    val searchQuery = query.asStateFlow()

    /** Joined chats filtered by [searchQuery]. */
    val chats: StateFlow<List<ChatSummary>> =
        client.chats.chats
            .combine(query) { list, q ->
                list.filter { c ->
                    c.isMember && (q.isBlank() || c.title.contains(q.trim(), ignoreCase = true))
                }
            }.stateIn(viewModelScope, Eager, emptyList())

    private val _selected = MutableStateFlow<List<ChatId>>(emptyList())

    val selected = _selected.asStateFlow()

    private val _comment = MutableStateFlow("")

    val comment = _comment.asStateFlow()

    private val _sending = MutableStateFlow(false)

    val sending = _sending.asStateFlow()

    private val _notice = MutableStateFlow<ZvonError?>(null)

    val notice = _notice.asStateFlow()

    fun setQuery(value: String) {
        query.value = value
    }

    fun setComment(value: String) {
        _comment.value = composerText(value)
    }

    fun toggle(chatId: ChatId) {
        // Selecting a chosen chat removes it; otherwise the chat is appended. The list never holds
        // duplicates and keeps the order of taps.
        _selected.update { if (chatId in it) it - chatId else it + chatId }
    }

    /**
     * The UI calls this after displaying the error, so the same notice is not shown again.
     */
    fun noticeShown() {
        _notice.value = null
    }

    /** Sends the selection + comment, then invokes [onDone] when the forward succeeded. */
    fun send(onDone: () -> Unit) {
        val req = forwardRequest(messageIds, _selected.value, _comment.value)
        // Checked against the built request, so an empty selection or a send already in flight
        // returns without launching.
        if (req.to.isEmpty() || _sending.value) return
        // Set before launching, so a second tap sees true and is ignored.
        _sending.value = true
        viewModelScope.launch {
            val res = client.chats.forward(req.messageIds, req.to, req.comment)
            // The report function receives the notice flow and the result and returns the flag
            // that gates onDone.
            val ok = report(_notice, res)
            // Cleared before onDone, so the flag is already false if the screen closes.
            _sending.value = false
            if (ok) onDone()
        }
    }
}
