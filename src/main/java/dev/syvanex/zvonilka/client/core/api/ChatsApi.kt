/*
 * Declares the chat operations as one interface. Observable data comes back as Flow: paged
 * messages, typing users, the chat list, search results and a single chat. Sending or changing
 * messages and chats are suspend calls, and most of them return Outcome.
 */
package dev.syvanex.zvonilka.client.core.api

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow

interface ChatsApi {
    fun messages(chatId: ChatId): Flow<PagingData<Message>>
    /**
     * Both send calls return Outcome<String>. Callers may leave out replyTo and caption, which
     * then default to null.
     */
    suspend fun sendText(chatId: ChatId, text: String, replyTo: String? = null): Outcome<String>
    suspend fun sendMedia(chatId: ChatId, media: PreparedMedia, caption: String? = null, replyTo: String? = null): Outcome<String>
    suspend fun edit(messageId: String, newText: String): Outcome<Unit>
    suspend fun deleteForAll(messageId: String): Outcome<Unit>
    suspend fun deleteForMe(messageIds: List<String>): Outcome<Unit>
    suspend fun forward(messageIds: List<String>, to: List<ChatId>, comment: String? = null): Outcome<Unit>
    fun typingIn(chatId: ChatId): Flow<List<String>>
    suspend fun typing(chatId: ChatId)
    suspend fun markRead(chatId: ChatId, upToMessageId: String? = null)
    suspend fun searchInChat(chatId: ChatId, query: String): List<MessageHit>
    /**
     * untilMs is nullable, so a caller can pass null instead of a value.
     */
    suspend fun mute(chatId: ChatId, untilMs: Long?): Outcome<Unit>
    suspend fun clearChat(chatId: ChatId): Outcome<Unit>
    suspend fun deleteChat(chatId: ChatId): Outcome<Unit>
    suspend fun retry(messageId: String): Outcome<Unit>
    val chats: Flow<List<ChatSummary>>
    fun search(query: String): Flow<SearchResults>
    fun chat(chatId: ChatId): Flow<ChatSummary?>
    /**
     * Unlike most of the suspend calls that act on chats, this returns a ChatId directly rather
     * than an Outcome.
     */
    suspend fun openDm(userId: String): ChatId
}
