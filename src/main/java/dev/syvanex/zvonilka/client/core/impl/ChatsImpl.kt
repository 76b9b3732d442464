/*
 * Runs chats and messages over core.store. One combined flow builds chat summaries from stored
 * chats, groups, users, typing state and a change counter. A send stores a PENDING row, touches
 * the chat and enqueues an outbox job, whose payload buildPayload builds later. Inbound handlers
 * write rows and queue receipts back to the sender. Status moves forward through onSent,
 * onReceipt, onSendFailed and onExpired, and a mutex keeps onSent and receipts from overwriting
 * each other's changes.
 */
package dev.syvanex.zvonilka.client.core.impl

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import dev.syvanex.zvonilka.client.core.api.Author
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.ChatsApi
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessageHit
import dev.syvanex.zvonilka.client.core.api.MessagePreview
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.PreviewKind
import dev.syvanex.zvonilka.client.core.api.ReplyPreview
import dev.syvanex.zvonilka.client.core.api.SearchResults
import dev.syvanex.zvonilka.client.core.api.StoredChat
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.protocol.ConversationRef
import dev.syvanex.zvonilka.protocol.Delivery
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.MediaKind
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.ReceiptState
import dev.syvanex.zvonilka.protocol.Validator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Chats and messages over the local store. Outgoing messages are stored as PENDING and leave
 * through the outbox, which asks [buildPayload] for their payload when their turn comes.
 */
internal class ChatsImpl(private val core: Core) : ChatsApi {

    /** Who types where: chat id → user id → until when (ms). */
    internal data class TypingState(val until: Map<String, Map<String, Long>> = emptyMap())

    /**
     * Reads core.store on each access instead of keeping a copy.
     */
    private val store get() = core.store
    /**
     * Each entry holds an expiry time. An entry leaves when its timer finds it stale or when that
     * user's message arrives.
     */
    private val typing = MutableStateFlow(TypingState())

    /** Bumped on every message write, so summaries re-read their last message. */
    private val changes = MutableStateFlow(0L)

    /**
     * Re-runs whenever any source emits. Each chat finds its group or peer by a linear search, and
     * its last message is read from the store on each run, which is why changes is one of the
     * sources. The title falls back to an empty string. For a DM, isMember is true unless the
     * peer's status is DELETED, so an unknown peer also counts as a member.
     */
    override val chats: Flow<List<ChatSummary>> =
        combine(store.observeChats(), store.observeGroups(), store.observeUsers(), typing, changes) { cs, groups, users, t, _ ->
            cs.map { c ->
                val id = ChatId(c.chatId)
                val group = id.groupId?.let { g -> groups.firstOrNull { it.groupId == g } }
                val peer = id.peerUserId?.let { p -> users.firstOrNull { it.userId == p } }
                ChatSummary(
                    chatId = id,
                    title = group?.name ?: peer?.nickname ?: "",
                    avatarFile = if (id.isGroup) core.directory.pictureFile(group?.avatarPath) else core.directory.avatarFile(peer),
                    lastMessage = store.lastMessage(c.chatId)?.let { preview(it) },
                    unreadCount = c.unreadCount,
                    mutedUntilMs = c.mutedUntilMs,
                    typing = typists(c.chatId, t),
                    lastActivityMs = c.lastActivityMs,
                    isMember = if (id.isGroup) group?.isMember == true else peer?.status != "DELETED",
                )
            }.sortedWith(ChatSummaryByActivityDesc())
        }

    /**
     * The chats flow re-emits on a change to any chat, so equal summaries for this chat are
     * dropped here.
     */
    override fun chat(chatId: ChatId): Flow<ChatSummary?> = ChatSummaryFlow(chats, chatId).distinctUntilChanged()

    /**
     * Each call builds a new Pager over the store's paging source for this chat, with the page
     * size taken from the options.
     */
    override fun messages(chatId: ChatId): Flow<PagingData<Message>> =
        MessagePagingFlow(
            Pager(PagingConfig(pageSize = core.options.pageSize)) { store.messagesPagingSource(chatId.value) }.flow,
            this,
        )

    override fun search(query: String): Flow<SearchResults> {
        val q = query.trim()
        // A blank or whitespace-only query returns EMPTY without reading the store.
        if (q.isEmpty()) return flowOf(SearchResults.EMPTY)
        val search = ChatsImplSearch(q)
        // Results are recomputed whenever the chat list or the contacts emit.
        return combine(chats, core.directory.contacts) { cs, contacts -> search(cs, contacts) }
    }

    override suspend fun searchInChat(chatId: ChatId, query: String): List<MessageHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // The position is -1 when the store cannot place the hit, and the time is the server time
        // if there is one, else the local time.
        return store.searchMessages(chatId.value, q).map { m ->
            MessageHit(
                messageId = m.id,
                authorNickname = m.authorUserId?.let { core.directory.nickname(it) },
                snippet = m.text.orEmpty(),
                sentAtMs = m.serverTs ?: m.localTs,
                indexFromNewest = store.messagePosition(chatId.value, m.id) ?: -1,
            )
        }
    }

    /**
     * Creates an empty chat row, with no unread messages and activity set to now, only if none
     * exists; an existing chat is left as it is.
     */
    override suspend fun openDm(userId: String): ChatId {
        val chatId = ChatId.dm(userId)
        if (store.chat(chatId.value) == null) store.upsertChat(StoredChat(chatId.value, 0, null, core.now(), null))
        return chatId
    }

    // --- sending ---

    override suspend fun sendText(chatId: ChatId, text: String, replyTo: String?): Outcome<String> =
        queueText(chatId.value, text, replyTo, null)

    /**
     * Checks come first: valid text, a logged-in user, then canWrite. Any failure returns before
     * anything is written. The row is stored outgoing and PENDING with no server time until
     * onSent. The chat is then touched and a message job linked to the chat and id is enqueued.
     */
    private suspend fun queueText(chatId: String, text: String, replyTo: String?, forwardedFrom: String?): Outcome<String> {
        Validator.messageText(text)?.let { return Outcome.Err(it.toError()) }
        val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
        canWrite(chatId)?.let { return Outcome.Err(it) }
        val at = core.stamp()
        val id = uuid7(at)
        store.upsertMessage(
            StoredMessage(
                id, chatId, me.userId, true, null, at, MessageStatus.PENDING.name, Kinds.TEXT, text,
                encode(BodyRecord(Kinds.TEXT, text)), replyTo, forwardedFrom, false,
            ),
        )
        touch(chatId, at)
        core.enqueue(JobRecord("message"), chatId, id)
        return Outcome.Ok(id)
    }

    override suspend fun sendMedia(chatId: ChatId, media: PreparedMedia, caption: String?, replyTo: String?): Outcome<String> =
        core.media.send(chatId.value, media, caption, replyTo, null)

    /**
     * Only existing TEXT and MEDIA messages are forwarded, in timestamp order. The comment is
     * validated, and every target is checked, before anything is queued, so one closed target
     * stops the whole forward. A later failure does not stop the loop, and only the last error is
     * returned. For example, two messages sent to three chats with a comment queue up to nine
     * messages.
     */
    override suspend fun forward(messageIds: List<String>, to: List<ChatId>, comment: String?): Outcome<Unit> {
        val originals = messageIds.mapNotNull { store.message(it) }
            .filter { it.kind == Kinds.TEXT || it.kind == Kinds.MEDIA }
            .sortedWith(StoredMessageByTimestamp())
        val note = comment?.takeIf { it.isNotBlank() }
        note?.let { n -> Validator.messageText(n)?.let { return Outcome.Err(it.toError()) } }
        if (originals.isEmpty()) return Outcome.Err(ZvonError.NotFound)
        for (target in to) canWrite(target.value)?.let { return Outcome.Err(it) }
        var failed: Outcome.Err? = null
        for (target in to) {
            for (m in originals) {
                // Keeps the first attribution: an earlier forwardedFrom wins over the author's
                // nickname.
                val from = m.forwardedFrom ?: core.directory.nickname(m.authorUserId)
                val r = if (m.kind == Kinds.MEDIA) core.media.forward(target.value, m, from)
                else queueText(target.value, m.text.orEmpty(), null, from)
                if (r is Outcome.Err) failed = r
            }
            // The comment goes after that target's forwarded messages.
            note?.let { queueText(target.value, it, null, null) }
        }
        return failed ?: Outcome.Ok(Unit)
    }

    /**
     * Only a FAILED message can be retried. A media upload restarts first, then the row goes back
     * to PENDING and is queued again.
     */
    override suspend fun retry(messageId: String): Outcome<Unit> {
        val m = store.message(messageId)
        if (m == null || m.status != MessageStatus.FAILED.name) return Outcome.Err(ZvonError.NotFound)
        if (m.kind == Kinds.MEDIA) core.media.restartUpload(messageId)
        setStatus(m, MessageStatus.PENDING)
        core.enqueue(JobRecord("message"), m.chatId, messageId)
        return Outcome.Ok(Unit)
    }

    /** The payload of a queued message; null drops the job. Throws [NotReady] while its upload runs. */
    suspend fun buildPayload(messageId: String): Payload? {
        val m = store.message(messageId) ?: return null
        // A row that is gone or no longer PENDING gives null, so its job is dropped.
        if (m.status != MessageStatus.PENDING.name) return null
        val conversation = conversationOf(m.chatId)
        return when (m.kind) {
            Kinds.TEXT -> Payload.Text(m.id, conversation, m.text.orEmpty(), m.replyTo, m.forwardedFrom)
            Kinds.MEDIA -> {
                // A media message needs its transfer record. A finished upload with a blob id
                // gives a payload, a running one throws, and any other state gives null.
                val t = core.media.transferOf(messageId) ?: return null
                if (t.state == "uploading") throw NotReady()
                if (t.blobId.isEmpty() || (t.state != "uploaded" && t.state != "ready")) return null
                // Without a decodable media record the job is dropped.
                val r = decodeBody(m.body).media ?: return null
                Payload.Media(
                    m.id, conversation, r.kind, t.blobId, r.key, r.sha256, r.size, r.mime, r.width, r.height,
                    r.durationMs, r.thumbnail, m.text, m.replyTo, m.forwardedFrom,
                )
            }
            else -> null
        }
    }

    /** Held while a send's answer or a receipt rewrites a message, so neither loses the other's field. */
    private val sentOrReceipt = Mutex()

    /** The server took the message at [serverTs]. */
    suspend fun onSent(messageId: String, serverTs: Long, recipientUserIds: List<String>) = sentOrReceipt.withLock {
        // A message already deleted for me is ignored. The server time is always written, whatever
        // the status.
        val m = store.message(messageId) ?: return@withLock
        // A receipt may have overtaken the send's answer; it keeps its status.
        val status = if (m.status == MessageStatus.PENDING.name || m.status == MessageStatus.FAILED.name)
            MessageStatus.SENT.name else m.status
        store.upsertMessage(m.copy(serverTs = serverTs, status = status))
        changed()
    }

    /**
     * Sets FAILED whatever the current status is.
     */
    suspend fun onSendFailed(messageId: String) {
        store.message(messageId)?.let { setStatus(it, MessageStatus.FAILED) }
    }

    // --- editing and deleting ---

    override suspend fun edit(messageId: String, newText: String): Outcome<Unit> {
        // Only your own TEXT messages inside the edit window can be edited, and the chat must
        // still be writable.
        val m = store.message(messageId) ?: return Outcome.Err(ZvonError.NotFound)
        if (!m.outgoing || m.kind != Kinds.TEXT) return Outcome.Err(ZvonError.Forbidden)
        if (!toMessage(m).canEdit(core.now())) return Outcome.Err(ZvonError.EditWindowExpired)
        Validator.messageText(newText)?.let { return Outcome.Err(it.toError()) }
        canWrite(m.chatId)?.let { return Outcome.Err(it) }
        store.upsertMessage(m.copy(text = newText, body = encode(BodyRecord(Kinds.TEXT, newText)), edited = true))
        changed()
        // A message still waiting in the outbox goes out with the new text anyway.
        if (m.status != MessageStatus.PENDING.name && m.status != MessageStatus.FAILED.name) {
            // An already sent message gets a separate Edit payload with its own new id, queued
            // silently to the chat.
            val p = Payload.Edit(uuid7(core.stamp()), conversationOf(m.chatId), m.id, newText)
            core.enqueuePayload(p, Delivery.SILENT, m.chatId)
        }
        return Outcome.Ok(Unit)
    }

    /**
     * Only your own messages inside the window can be deleted for everyone. For media, the remote
     * blob is dropped and the local file forgotten first. A PENDING or FAILED message sends no
     * Delete. markDeleted sets its kind to DELETED, so buildPayload falls to its else branch,
     * returns null and drops the queued job.
     */
    override suspend fun deleteForAll(messageId: String): Outcome<Unit> {
        val m = store.message(messageId) ?: return Outcome.Err(ZvonError.NotFound)
        if (!m.outgoing) return Outcome.Err(ZvonError.Forbidden)
        if (!toMessage(m).canDeleteForAll(core.now())) return Outcome.Err(ZvonError.EditWindowExpired)
        canWrite(m.chatId)?.let { return Outcome.Err(it) }
        if (m.kind == Kinds.MEDIA) {
            core.media.dropRemote(messageId)
            core.media.forget(messageId)
        }
        markDeleted(m)
        if (m.status != MessageStatus.PENDING.name && m.status != MessageStatus.FAILED.name) {
            core.enqueuePayload(Payload.Delete(uuid7(core.stamp()), conversationOf(m.chatId), m.id), Delivery.SILENT, m.chatId)
        }
        return Outcome.Ok(Unit)
    }

    override suspend fun deleteForMe(messageIds: List<String>): Outcome<Unit> {
        // Media is forgotten while the row still exists to show its kind; ids that are not found
        // are skipped.
        for (id in messageIds) if (store.message(id)?.kind == Kinds.MEDIA) core.media.forget(id)
        store.deleteMessages(messageIds)
        changed()
        return Outcome.Ok(Unit)
    }

    /**
     * Keeps the row as a placeholder: id, chat, author, status and timestamps stay, while text,
     * reply, forward and the media record go.
     */
    private suspend fun markDeleted(m: StoredMessage) {
        store.upsertMessage(
            m.copy(kind = Kinds.DELETED, text = null, body = encode(BodyRecord(Kinds.DELETED)), replyTo = null, forwardedFrom = null),
        )
        changed()
    }

    // --- chat state ---

    override suspend fun markRead(chatId: ChatId, upToMessageId: String?) {
        // Does nothing when the chat is missing or has no unread messages.
        val chat = store.chat(chatId.value) ?: return
        if (chat.unreadCount <= 0) return
        // The feed runs newest first: everything from the given message on is read now.
        val from = upToMessageId?.let { store.messagePosition(chatId.value, it) }?.takeIf { it >= 0 } ?: 0
        // Assumes the unread messages are the newest ones. Own messages and system rows, which
        // have no author, get no receipt.
        val read = newest(chatId.value, chat.unreadCount).drop(from).filter { !it.outgoing && it.authorUserId != null }
        store.upsertChat(chat.copy(unreadCount = minOf(chat.unreadCount, from)))
        // The author is non-null because the filter above removed messages without one.
        read.groupBy { it.authorUserId!! }.forEach { (author, ms) ->
            val ids = ms.filter { it.kind == Kinds.TEXT || it.kind == Kinds.MEDIA }.map { it.id }
            if (ids.isNotEmpty()) {
                val p = Payload.Receipt(uuid7(core.stamp()), conversationOf(chatId.value), ids, ReceiptState.READ)
                // One READ receipt per author, covering only that author's TEXT and MEDIA messages
                // and addressed only to that author.
                core.enqueuePayload(p, Delivery.SILENT, chatId.value, listOf(author))
            }
        }
    }

    /**
     * A null time clears the mute.
     */
    override suspend fun mute(chatId: ChatId, untilMs: Long?): Outcome<Unit> {
        val chat = store.chat(chatId.value) ?: return Outcome.Err(ZvonError.NotFound)
        store.upsertChat(chat.copy(mutedUntilMs = untilMs))
        return Outcome.Ok(Unit)
    }

    override suspend fun clearChat(chatId: ChatId): Outcome<Unit> {
        // Loads up to ALL of the newest rows so each media file is forgotten before the rows go.
        // The chat row itself stays, with its unread count reset.
        for (m in newest(chatId.value, ALL)) if (m.kind == Kinds.MEDIA) core.media.forget(m.id)
        store.clearChat(chatId.value)
        store.chat(chatId.value)?.let { store.upsertChat(it.copy(unreadCount = 0)) }
        changed()
        return Outcome.Ok(Unit)
    }

    override suspend fun deleteChat(chatId: ChatId): Outcome<Unit> {
        // Clearing first makes sure media files are forgotten before the chat row is removed.
        clearChat(chatId)
        store.deleteChat(chatId.value)
        return Outcome.Ok(Unit)
    }

    override fun typingIn(chatId: ChatId): Flow<List<String>> =
        TypistsFlow(typing, this, chatId.value).distinctUntilChanged()

    override suspend fun typing(chatId: ChatId) {
        // Quietly does nothing when logged out or when the chat cannot be written to. The signal
        // is sent right away as EPHEMERAL, not queued.
        if (core.record == null || canWrite(chatId.value) != null) return
        core.sendNow(Payload.Typing(uuid7(core.stamp()), conversationOf(chatId.value)), Delivery.EPHEMERAL, null)
    }

    /** Nicknames of those still typing in [chatId]. */
    suspend fun typists(chatId: String, state: TypingState): List<String> {
        // Entries whose expiry is not after now are left out, so stale typists are hidden even
        // before their timer removes them.
        val now = core.now()
        return state.until[chatId].orEmpty().filterValues { it > now }.keys.map { core.directory.nickname(it) }
    }

    /**
     * Null removes the user. A chat left with no typists loses its key, so until never holds an
     * empty map.
     */
    private fun setTyping(chatId: String, userId: String, until: Long?) = typing.update { s ->
        val users = s.until[chatId].orEmpty().let { if (until == null) it - userId else it + (userId to until) }
        TypingState(if (users.isEmpty()) s.until - chatId else s.until + (chatId to users))
    }

    // --- inbound ---

    suspend fun onMessage(envelope: Envelope, payload: Payload) {
        // Throws RetryLater when logged out. Your own echoes and unknown conversations are
        // dropped. The group is ensured before the duplicate check. A message id that is already
        // stored stops here, before any write, so a redelivery does not raise the unread count
        // again.
        val me = core.record ?: throw RetryLater()
        val sender = envelope.senderUserId
        if (sender == me.userId) return
        val chatId = chatOf(payload.conversation, sender, me.userId) ?: return
        (payload.conversation as? ConversationRef.Group)?.let { core.groups.ensure(it.groupId) }
        if (store.message(payload.messageId) != null) return
        val at = core.now()
        // Falls back to the local time when the envelope has no server time.
        val ts = envelope.serverTs ?: at
        val (kind, text, body) = when (payload) {
            is Payload.Text -> Triple(Kinds.TEXT, payload.text, BodyRecord(Kinds.TEXT, payload.text))
            is Payload.Media -> {
                val record = MediaRecord(
                    payload.kind, payload.blobId, payload.fileKey, payload.cipherSha256, payload.size, payload.mime,
                    payload.width, payload.height, payload.durationMs, payload.thumbnail,
                )
                // Only Text and Media payloads are stored; any other payload returns without a
                // write.
                core.media.registerIncoming(payload)
                Triple(Kinds.MEDIA, payload.caption, BodyRecord(Kinds.MEDIA, payload.caption, media = record))
            }
            else -> return
        }
        val (replyTo, forwardedFrom) = when (payload) {
            is Payload.Text -> payload.replyTo to payload.forwardedFrom
            is Payload.Media -> payload.replyTo to payload.forwardedFrom
            else -> null to null
        }
        val stored = StoredMessage(
            payload.messageId, chatId, sender, false, ts, at, MessageStatus.RECEIVED.name, kind, text,
            encode(body), replyTo, forwardedFrom, false,
        )
        store.upsertMessage(stored)
        // Counts the message as unread, and the sender stops showing as typing because they just
        // sent it.
        val chat = touch(chatId, ts, unread = true)
        setTyping(chatId, sender, null)
        val receipt = Payload.Receipt(uuid7(core.stamp()), conversationOf(chatId), listOf(payload.messageId), ReceiptState.DELIVERED)
        // A DELIVERED receipt goes to the sender only.
        core.enqueuePayload(receipt, Delivery.SILENT, chatId, listOf(sender))
        val title = ChatId(chatId).groupId?.let { store.group(it)?.name } ?: core.directory.nickname(sender)
        val preview = preview(stored)
        // The muted flag is true only while mutedUntilMs is later than now; a null value counts as
        // 0, which is not muted.
        core.emit(
            ClientEvent.NewMessage(
                ChatId(chatId), payload.messageId, title, core.directory.nickname(sender),
                preview.text.ifEmpty { if (preview.kind == PreviewKind.VIDEO) "Видео" else "Фото" },
                (chat.mutedUntilMs ?: 0L) > at,
            ),
        )
    }

    suspend fun onEdit(envelope: Envelope, p: Payload.Edit) {
        // inboundTarget only returns a message the sender wrote in this chat, so nobody can edit
        // another person's message; non-text targets are ignored.
        val m = inboundTarget(envelope, p.target) ?: return
        if (m.kind != Kinds.TEXT) return
        store.upsertMessage(m.copy(text = p.newText, body = encode(BodyRecord(Kinds.TEXT, p.newText)), edited = true))
        changed()
    }

    suspend fun onDelete(envelope: Envelope, p: Payload.Delete) {
        // The same check as onEdit, but any kind of message can be deleted, and a media file is
        // forgotten.
        val m = inboundTarget(envelope, p.target) ?: return
        if (m.kind == Kinds.MEDIA) core.media.forget(m.id)
        markDeleted(m)
    }

    /** The sender's own message [id] in the chat the envelope belongs to. */
    private suspend fun inboundTarget(envelope: Envelope, id: String): StoredMessage? {
        // Throws RetryLater when logged out, and returns null when the conversation maps to no
        // chat or the message fails the chat, direction or author check.
        val me = core.record ?: throw RetryLater()
        val chatId = chatOf(envelope.conversation, envelope.senderUserId, me.userId) ?: return null
        return store.message(id)?.takeIf { it.chatId == chatId && !it.outgoing && it.authorUserId == envelope.senderUserId }
    }

    /**
     * Takes the same lock as onSent. A READ state becomes READ and every other state becomes
     * DELIVERED. Only outgoing messages of this chat are touched.
     */
    suspend fun onReceipt(envelope: Envelope, p: Payload.Receipt) {
        val me = core.record ?: throw RetryLater()
        val chatId = chatOf(envelope.conversation, envelope.senderUserId, me.userId) ?: return
        val status = if (p.state == ReceiptState.READ) MessageStatus.READ else MessageStatus.DELIVERED
        sentOrReceipt.withLock {
            for (id in p.targets) {
                val m = store.message(id) ?: continue
                if (m.chatId != chatId || !m.outgoing) continue
                // Status only moves forward. A DELIVERED receipt arriving after READ is ignored,
                // while a FAILED message, ranked 0, is moved up by any receipt.
                if (rank(m.status) < status.ordinal) setStatus(m, status)
            }
        }
    }

    /** PENDING < SENT < DELIVERED < READ; a failed message counts as pending. */
    private fun rank(status: String): Int =
        if (status == MessageStatus.FAILED.name) 0 else MessageStatus.valueOf(status).ordinal

    /**
     * Logged out, the signal is simply dropped instead of retried.
     */
    suspend fun onTyping(envelope: Envelope) {
        val me = core.record ?: return
        if (envelope.senderUserId == me.userId) return
        val chatId = chatOf(envelope.conversation, envelope.senderUserId, me.userId) ?: return
        setTyping(chatId, envelope.senderUserId, core.now() + TYPING_TTL_MS)
        // The timer clears the entry only if it has not been renewed. A newer signal pushes the
        // expiry past now, so this timer leaves it alone, and a missing entry counts as MAX_VALUE
        // and is left alone too.
        core.scope.launch {
            delay(TYPING_TTL_MS)
            val now = core.now()
            if ((typing.value.until[chatId]?.get(envelope.senderUserId) ?: Long.MAX_VALUE) <= now) {
                setTyping(chatId, envelope.senderUserId, null)
            }
        }
    }

    /** The server dropped these envelopes of ours undelivered. */
    suspend fun onExpired(envelopeIds: List<String>) {
        // Each envelope id is looked up as a message id. Only outgoing SENT messages become FAILED
        // and raise MessageExpired; delivered and read ones stay as they are.
        for (id in envelopeIds) {
            val m = store.message(id) ?: continue
            if (!m.outgoing || m.status != MessageStatus.SENT.name) continue
            setStatus(m, MessageStatus.FAILED)
            core.emit(ClientEvent.MessageExpired(ChatId(m.chatId), id))
        }
    }

    // --- helpers for the rest of impl ---

    /** A system row in [chatId]; [unread] counts it as unread. */
    suspend fun systemLine(chatId: ChatId, event: SystemEvent, unread: Boolean = false) {
        // The row has no author, is not outgoing, uses the same stamp for both timestamps and is
        // RECEIVED.
        val at = core.stamp()
        store.upsertMessage(
            StoredMessage(
                uuid7(at), chatId.value, null, false, at, at, MessageStatus.RECEIVED.name, Kinds.SYSTEM, null,
                encode(BodyRecord(Kinds.SYSTEM, event = recordOf(event))), null, null, false,
            ),
        )
        touch(chatId.value, at, unread)
    }

    /** Null when a message may be written to [chatId], else why not. */
    suspend fun canWrite(chatId: String): ZvonError? {
        // A group must be stored and list you as a member. A DM's peer must be stored with status
        // ACTIVE. An id that names neither a group nor a peer gives NotFound.
        core.record ?: return ZvonError.NotLoggedIn
        val id = ChatId(chatId)
        id.groupId?.let { g ->
            val group = store.group(g) ?: return ZvonError.NotFound
            return if (group.isMember) null else ZvonError.NotAMember
        }
        val peer = store.user(id.peerUserId ?: return ZvonError.NotFound) ?: return ZvonError.NotFound
        return if (peer.status == "ACTIVE") null else ZvonError.Forbidden
    }

    /** Moves the chat's last activity to [atMs], creating the chat when missing. */
    suspend fun touch(chatId: String, atMs: Long, unread: Boolean = false): StoredChat {
        // A missing chat is created with its activity at atMs. Activity never moves back: with 500
        // stored and atMs 300 it stays 500, though the unread count still grows by one when unread
        // is set.
        val chat = store.chat(chatId) ?: StoredChat(chatId, 0, null, atMs, null)
        val next = chat.copy(
            lastActivityMs = maxOf(chat.lastActivityMs, atMs),
            unreadCount = chat.unreadCount + if (unread) 1 else 0,
        )
        store.upsertChat(next)
        changed()
        return next
    }

    /**
     * Uses the server time when present, else the local time. A media row without a record, or a
     * system row with an unknown event, renders as Deleted. An unknown status name makes valueOf
     * throw.
     */
    suspend fun toMessage(m: StoredMessage): Message {
        val body = decodeBody(m.body)
        return Message(
            id = m.id,
            chatId = ChatId(m.chatId),
            author = m.authorUserId?.let { Author(it, core.directory.nickname(it), core.directory.avatarOf(it)) },
            outgoing = m.outgoing,
            sentAtMs = m.serverTs ?: m.localTs,
            status = MessageStatus.valueOf(m.status),
            body = when (m.kind) {
                Kinds.TEXT -> MessageBody.Text(m.text.orEmpty())
                Kinds.MEDIA -> body.media?.let { MessageBody.Media(it.toMessageMedia(), m.text) } ?: MessageBody.Deleted
                Kinds.SYSTEM -> body.event?.let { eventOf(it) }?.let { MessageBody.System(it) } ?: MessageBody.Deleted
                else -> MessageBody.Deleted
            },
            replyTo = m.replyTo?.let { replyPreview(it) },
            forwardedFrom = m.forwardedFrom,
            edited = m.edited,
        )
    }

    /**
     * A reply target that is missing or deleted gives a deleted preview with empty strings.
     */
    private suspend fun replyPreview(id: String): ReplyPreview {
        val t = store.message(id)
        if (t == null || t.kind == Kinds.DELETED) return ReplyPreview(id, "", "", deleted = true)
        return ReplyPreview(
            messageId = id,
            authorNickname = core.directory.nickname(t.authorUserId),
            snippet = t.text.orEmpty(),
            mediaKind = if (t.kind == Kinds.MEDIA) decodeBody(t.body).media?.kind else null,
        )
    }

    private suspend fun preview(m: StoredMessage): MessagePreview {
        val body = decodeBody(m.body)
        val kind = when (m.kind) {
            Kinds.TEXT -> PreviewKind.TEXT
            // Any media that is not video is shown as a photo.
            Kinds.MEDIA -> if (body.media?.kind == MediaKind.VIDEO) PreviewKind.VIDEO else PreviewKind.PHOTO
            Kinds.SYSTEM -> PreviewKind.SYSTEM
            else -> PreviewKind.DELETED
        }
        return MessagePreview(
            authorNickname = m.authorUserId?.let { core.directory.nickname(it) },
            text = m.text.orEmpty(),
            kind = kind,
            outgoing = m.outgoing,
            status = MessageStatus.valueOf(m.status),
            atMs = m.serverTs ?: m.localTs,
            event = body.event?.let { eventOf(it) },
        )
    }

    private suspend fun setStatus(m: StoredMessage, status: MessageStatus) {
        store.upsertMessage(m.copy(status = status.name))
        changed()
    }

    /**
     * Atomic increment; its only role is to make the chats flow emit again.
     */
    private fun changed() = changes.update { it + 1 }

    /** Up to [count] of the chat's newest messages, newest first. */
    private suspend fun newest(chatId: String, count: Int): List<StoredMessage> {
        // A Refresh with a null key and loadSize count reads the first page, newest first. An
        // error or invalid result gives an empty list.
        val page = store.messagesPagingSource(chatId).load(PagingSource.LoadParams.Refresh(null, count, false))
        return (page as? PagingSource.LoadResult.Page)?.data.orEmpty()
    }

    /**
     * Stores each event as a kind string with fields a, b and list. eventOf must read back the
     * same kind strings, or the event is lost on read.
     */
    private fun recordOf(e: SystemEvent): EventRecord = when (e) {
        is SystemEvent.KeyChanged -> EventRecord("key_changed", e.userId, e.nickname)
        is SystemEvent.GroupCreated -> EventRecord("group_created", e.byNickname, e.name)
        is SystemEvent.GroupRenamed -> EventRecord("group_renamed", e.byNickname, e.name)
        is SystemEvent.MembersAdded -> EventRecord("members_added", e.byNickname, list = e.nicknames)
        is SystemEvent.MemberRemoved -> EventRecord("member_removed", e.byNickname, e.nickname)
        is SystemEvent.MemberLeft -> EventRecord("member_left", e.nickname)
        is SystemEvent.GroupPhotoChanged -> EventRecord("photo_changed", e.byNickname)
        SystemEvent.YouWereRemoved -> EventRecord("you_were_removed")
        is SystemEvent.AdminGranted -> EventRecord("admin_granted", e.nickname)
    }

    /**
     * An unknown kind gives null, which toMessage renders as Deleted and the preview leaves
     * without an event.
     */
    private fun eventOf(r: EventRecord): SystemEvent? = when (r.kind) {
        "key_changed" -> SystemEvent.KeyChanged(r.a, r.b)
        "group_created" -> SystemEvent.GroupCreated(r.a, r.b)
        "group_renamed" -> SystemEvent.GroupRenamed(r.a, r.b)
        "members_added" -> SystemEvent.MembersAdded(r.a, r.list)
        "member_removed" -> SystemEvent.MemberRemoved(r.a, r.b)
        "member_left" -> SystemEvent.MemberLeft(r.a)
        "photo_changed" -> SystemEvent.GroupPhotoChanged(r.a)
        "you_were_removed" -> SystemEvent.YouWereRemoved
        "admin_granted" -> SystemEvent.AdminGranted(r.a)
        else -> null
    }

    private companion object {
        /** Enough rows to reach a whole chat's feed. */
        const val ALL = 1_000_000
    }
}
