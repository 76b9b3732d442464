/*
 * Implements ChatsApi in memory on top of the client's shared world state flow. Read methods map
 * that flow to summaries, typing lists or paged feeds, and write methods change it through update
 * so every collector sees the new snapshot. Most mutating calls run inside client.guarded and
 * report refused requests as Outcome.Err, checking membership, authorship, time windows and text
 * validity before anything is written. New messages get their id, timestamp, author and status
 * from client helpers and are stored with addMessage. Media upload progress lives in a separate
 * transfers map keyed by message id.
 */
package dev.syvanex.zvonilka.client.core.fake

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.ChatsApi
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessageHit
import dev.syvanex.zvonilka.client.core.api.MessageId
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.SearchResults
import dev.syvanex.zvonilka.client.core.api.UserId
import dev.syvanex.zvonilka.client.core.api.ZvonError

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

// ── Вкладка «Чаты» ─────────────────────────────────────────────────────────

internal class FakeChatsApi(private val client: FakeZvonClient) : ChatsApi {

    /**
     * Emits again whenever the world changes, but distinctUntilChanged drops emissions where some
     * other part of the world changed and the summaries still compare equal.
     */
    override val chats: Flow<List<ChatSummary>> =
        client.world.map { w -> w.chats.map { it.summary } }.distinctUntilChanged()

    /**
     * Emits null when no chat has this id, for example after deleteChat removes it, so collectors
     * must handle a chat that vanishes.
     */
    override fun chat(chatId: ChatId): Flow<ChatSummary?> =
        client.world.map { w -> w.chats.firstOrNull { it.summary.chatId == chatId }?.summary }.distinctUntilChanged()

    /**
     * Each distinct feed snapshot starts a fresh Pager, and flatMapLatest cancels the previous
     * pager's flow so only the newest list is paged. When the chat is missing, feedOf receives
     * null. pageSize does not limit how much loads, because listSource returns everything at once.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun messages(chatId: ChatId): Flow<PagingData<Message>> =
        client.world.map { w -> client.feedOf(w.chats.firstOrNull { it.summary.chatId == chatId }) }
            .distinctUntilChanged()
            .flatMapLatest { items -> Pager(PagingConfig(pageSize = 50)) { listSource(items) }.flow }

    // Вся лента отдаётся одной страницей.
    fun listSource(items: List<Message>): PagingSource<Int, Message> = object : PagingSource<Int, Message>() {
        // Returning null makes a refresh start from a null key, which does no harm because load
        // ignores its params.
        override fun getRefreshKey(state: PagingState<Int, Message>): Int? = null

        // Null prev and next keys tell Paging that nothing lies before or after this page, so no
        // further loads are requested.
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Message> =
            LoadResult.Page(items, prevKey = null, nextKey = null)
    }

    /**
     * A missing chat yields an empty list rather than null.
     */
    override fun typingIn(chatId: ChatId): Flow<List<String>> =
        chat(chatId).map { it?.typing.orEmpty() }.distinctUntilChanged()

    /**
     * A chat is added only when chatOf finds none for the id that ChatId.dm gives, so repeat calls
     * for the same user return that id without adding a second chat.
     */
    override suspend fun openDm(userId: UserId): ChatId {
        val chatId = ChatId.dm(userId)
        if (client.chatOf(chatId) == null) {
            // The new chat starts with no messages.
            val summary = ChatSummary(chatId, client.nick(userId), null, null, 0, null, emptyList(), client.now())
            client.world.update { it.copy(chats = it.chats + FakeChat(summary, emptyList())) }
        }
        return chatId
    }

    override suspend fun sendText(chatId: ChatId, text: String, replyTo: MessageId?): Outcome<MessageId> =
        client.guarded {
            val chat = client.chatOf(chatId) ?: return@guarded Outcome.Err(ZvonError.NotFound)
            // Отказ проверяем до записи сообщения.
            if (!chat.summary.isMember) return@guarded Outcome.Err(ZvonError.NotAMember)
            // Validation runs after the chat checks, so an unknown chat reports NotFound even when
            // the text is also invalid.
            val bad = client.validateText(text)
            if (bad != null) return@guarded Outcome.Err(bad)
            // Authored by the current user with its initial status from outgoingStatus.
            // replyPreview turns the optional replyTo id into the preview stored on the message.
            val msg = Message(
                id = client.newId(), chatId = chatId, author = client.author(client.me().userId),
                outgoing = true, sentAtMs = client.stamp(), status = client.outgoingStatus(),
                body = MessageBody.Text(text), replyTo = client.replyPreview(replyTo),
            )
            client.addMessage(chatId, msg)
            Outcome.Ok(msg.id)
        }

    override suspend fun sendMedia(
        chatId: ChatId, media: PreparedMedia, caption: String?, replyTo: MessageId?,
    ): Outcome<MessageId> = client.guarded {
        val chat = client.chatOf(chatId) ?: return@guarded Outcome.Err(ZvonError.NotFound)
        if (!chat.summary.isMember) return@guarded Outcome.Err(ZvonError.NotAMember)
        // The length of the prepared file is used both in the media metadata and as the upload
        // total below.
        val size = media.file.length()
        val body = MessageBody.Media(
            media = MessageMedia(media.kind, media.mime, media.width, media.height, media.durationMs, size, media.thumbnailJpeg),
            caption = caption,
        )
        // Captured once so the message and its transfer state are decided by the same status.
        val status = client.outgoingStatus()
        val msg = Message(
            id = client.newId(), chatId = chatId, author = client.author(client.me().userId),
            outgoing = true, sentAtMs = client.stamp(), status = status,
            body = body, replyTo = client.replyPreview(replyTo),
        )
        client.addMessage(chatId, msg)
        // Отправленное сразу готово (байты уже в подготовленном файле), иначе заливка начинается с нуля.
        client.setTransfer(
            msg.id,
            if (status == MessageStatus.SENT)
                MediaTransferState.Ready(media.file)
            else
                MediaTransferState.Uploading(0, size),
        )
        Outcome.Ok(msg.id)
    }

    override suspend fun retry(messageId: MessageId): Outcome<Unit> = client.guarded {
        val m = client.findMessage(messageId)
        // Only FAILED messages can be retried. A message in any other state reports NotFound, just
        // like a missing one.
        if (m == null || m.status != MessageStatus.FAILED) return@guarded Outcome.Err(ZvonError.NotFound)
        // Only the status is reset; the id and sentAtMs stay the same.
        client.updateMessage(messageId) { it.copy(status = client.outgoingStatus()) }
        Outcome.Ok(Unit)
    }

    override suspend fun edit(messageId: MessageId, newText: String): Outcome<Unit> = client.guarded {
        val m = client.findMessage(messageId) ?: return@guarded Outcome.Err(ZvonError.NotFound)
        // Only the user's own text messages can be edited, so media captions cannot be changed
        // through this method.
        if (!m.outgoing || m.body !is MessageBody.Text) return@guarded Outcome.Err(ZvonError.Forbidden)
        if (!m.canEdit(client.now())) return@guarded Outcome.Err(ZvonError.EditWindowExpired)
        val bad = client.validateText(newText)
        if (bad != null) return@guarded Outcome.Err(bad)
        // The edited flag lets the UI mark the change; the time window checked above is based on
        // the message, not on the edit.
        client.updateMessage(messageId) { it.copy(body = MessageBody.Text(newText), edited = true) }
        Outcome.Ok(Unit)
    }

    /**
     * Removes the ids from every chat in one update. Unknown ids are ignored, and the call returns
     * Ok even when nothing matched. Chats without a match keep their current instance.
     */
    override suspend fun deleteForMe(messageIds: List<MessageId>): Outcome<Unit> = client.guarded {
        client.world.update { w ->
            w.copy(chats = w.chats.map { c ->
                if (c.messages.any { it.id in messageIds }) c.withMessages(c.messages.filter { it.id !in messageIds }) else c
            })
        }
        Outcome.Ok(Unit)
    }

    override suspend fun deleteForAll(messageId: MessageId): Outcome<Unit> = client.guarded {
        val m = client.findMessage(messageId) ?: return@guarded Outcome.Err(ZvonError.NotFound)
        if (!m.outgoing) return@guarded Outcome.Err(ZvonError.Forbidden)
        if (!m.canDeleteForAll(client.now())) return@guarded Outcome.Err(ZvonError.EditWindowExpired)
        // The message stays in the feed as a Deleted placeholder, and its reply and forward links
        // are cleared so no quoted content remains.
        client.updateMessage(messageId) {
            it.copy(body = MessageBody.Deleted, replyTo = null, forwardedFrom = null)
        }
        Outcome.Ok(Unit)
    }

    /**
     * Blank or whitespace-only queries return the empty result without touching the world.
     */
    override fun search(query: String): Flow<SearchResults> {
        val q = query.trim()
        if (q.isEmpty()) return flowOf(SearchResults.EMPTY)
        // Built on the world flow, so results follow later changes, unlike the one-shot
        // searchInChat.
        return FakeZvonClientChatsSearchFlow(client.world, q).distinctUntilChanged()
    }

    /**
     * Messages with no searchable text are skipped but still count toward the index. With feed [A,
     * B, C] where B has no searchable text and both A and C match, the hits get indexes 0 and 2.
     */
    override suspend fun searchInChat(chatId: ChatId, query: String): List<MessageHit> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Индекс в hit — позиция сообщения в ленте чата.
        return client.feedOf(client.chatOf(chatId)).mapIndexedNotNull { index, m ->
            val text = client.searchableText(m) ?: return@mapIndexedNotNull null
            if (!text.contains(q, ignoreCase = true)) return@mapIndexedNotNull null
            MessageHit(m.id, m.author?.nickname, text, m.sentAtMs, index)
        }
    }

    override suspend fun forward(messageIds: List<MessageId>, to: List<ChatId>, comment: String?): Outcome<Unit> =
        client.guarded {
            // Ids that are missing or whose body is neither Text nor Media are dropped without an
            // error.
            val originals = messageIds.mapNotNull { client.findMessage(it) }
                .filter { it.body is MessageBody.Text || it.body is MessageBody.Media }
            // Валидируем целиком до записи: всё или ничего.
            // Пустой комментарий = без комментария.
            val note = comment?.takeIf { it.isNotBlank() }
            val badNote = note?.let { client.validateText(it) }
            // The checks report in a fixed order: no usable originals, then any target that is not
            // a member chat, then an invalid note.
            if (originals.isEmpty()) return@guarded Outcome.Err(ZvonError.NotFound)
            // Comparing with true treats a missing target chat the same as one the user is not a
            // member of.
            if (to.any { t -> client.chatOf(t)?.summary?.isMember != true })
                return@guarded Outcome.Err(ZvonError.NotAMember)
            if (badNote != null) return@guarded Outcome.Err(badNote)
            // Targets form the outer loop. With two targets and three originals, the first chat
            // gets three copies and then the note, and the second chat gets the same.
            to.forEach { target ->
                // Копии идут по времени исходника; заливка оригинала переносится на копию.
                originals.sortedBy { it.sentAtMs }.forEach { original ->
                    val copy = original.copy(
                        id = client.newId(),
                        chatId = target,
                        author = client.author(client.me().userId),
                        outgoing = true,
                        sentAtMs = client.stamp(),
                        status = client.outgoingStatus(),
                        replyTo = null,
                        forwardedFrom = original.forwardedFrom ?: original.author?.nickname,
                        edited = false,
                    )
                    // Copies get fresh stamps, so their order follows the original times while
                    // their own times are new.
                    client.addMessage(target, copy)
                    // The original's current transfer state is read at copy time and assigned to
                    // the copy as it is.
                    client.world.value.transfers[original.id]?.let { client.setTransfer(copy.id, it) }
                }
                // Комментарий — обычным сообщением после пересланных.
                note?.let {
                    client.addMessage(
                        target,
                        Message(client.newId(), target, client.author(client.me().userId), outgoing = true,
                            sentAtMs = client.stamp(), status = client.outgoingStatus(), body = MessageBody.Text(it)),
                    )
                }
            }
            Outcome.Ok(Unit)
        }

    /**
     * upToMessageId is ignored: the whole chat is marked read by setting unreadCount to zero.
     */
    override suspend fun markRead(chatId: ChatId, upToMessageId: MessageId?) {
        client.updateChat(chatId) { it.copy(summary = it.summary.copy(unreadCount = 0)) }
    }

    override suspend fun typing(chatId: ChatId) { /* no-op */ }

    /**
     * The chat stays in the list with an empty feed.
     */
    override suspend fun clearChat(chatId: ChatId): Outcome<Unit> = client.guarded {
        client.updateChat(chatId) { it.withMessages(emptyList()) }
        Outcome.Ok(Unit)
    }

    override suspend fun deleteChat(chatId: ChatId): Outcome<Unit> = client.guarded {
        // Returns Ok even when no chat had this id.
        client.world.update { w -> w.copy(chats = w.chats.filterNot { it.summary.chatId == chatId }) }
        Outcome.Ok(Unit)
    }

    override suspend fun mute(chatId: ChatId, untilMs: Long?): Outcome<Unit> = client.guarded {
        // Unlike clearChat and deleteChat, a missing chat is reported as NotFound.
        if (client.chatOf(chatId) == null) return@guarded Outcome.Err(ZvonError.NotFound)
        // A null untilMs is stored as given.
        client.updateChat(chatId) { it.copy(summary = it.summary.copy(mutedUntilMs = untilMs)) }
        Outcome.Ok(Unit)
    }
}
