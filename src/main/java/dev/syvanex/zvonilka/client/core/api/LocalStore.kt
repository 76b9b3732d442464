package dev.syvanex.zvonilka.client.core.api

import androidx.paging.PagingSource
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import org.json.JSONException

/** Локальный кэш и исходящая очередь. */
interface LocalStore {
    // ── ключ-значение ──
    fun observeValue(key: String): Flow<String?>

    /**
     * A one-shot read; observeValue follows later changes of the same key.
     */
    suspend fun getValue(key: String): String?

    // ── чаты ─────────────────────────────────────────────────
    fun observeChats(): Flow<List<StoredChat>>

    suspend fun chat(chatId: String): StoredChat?
    suspend fun upsertChat(chat: StoredChat)

    suspend fun deleteChat(chatId: String)

    /** Стереть сообщения чата. */
    suspend fun clearChat(chatId: String)

    suspend fun upsertMessage(message: StoredMessage)

    suspend fun deleteMessages(ids: List<String>)

    /**
     * Pages are keyed by Int positions within one chat's feed.
     */
    fun messagesPagingSource(chatId: String): PagingSource<Int, StoredMessage>

    /** Позиция сообщения в ленте чата; null — сообщение не найдено. */
    suspend fun messagePosition(
        chatId: String,
        messageId: String,
    ): Int?

    fun observeMessage(id: String): Flow<StoredMessage?>

    /**
     * A one-shot read of a single message; observeMessage follows its later changes.
     */
    suspend fun message(id: String): StoredMessage?

    suspend fun lastMessage(chatId: String): StoredMessage?

    // ── пользователи ───────────────────────────────────────────────────────
    fun observeUsers(): Flow<List<StoredUser>>
    suspend fun user(userId: String): StoredUser?
    suspend fun upsertUsers(users: List<StoredUser>)

    // ── группы ────────────────────────────────────────────────────────────
    fun observeGroups(): Flow<List<StoredGroup>>
    suspend fun group(groupId: String): StoredGroup?
    suspend fun upsertGroup(group: StoredGroup)

    suspend fun deleteGroup(groupId: String)

    // ── звонки (история) ──────────────────────────────────────────────────
    fun observeCallLog(): Flow<List<StoredCall>>
    suspend fun upsertCall(call: StoredCall)

    // ── исходящая очередь ─────────────────────────
    suspend fun enqueueOutbox(item: OutboxItem)
    /**
     * Rewrites an item already queued by enqueueOutbox, keeping its id.
     */
    suspend fun updateOutbox(item: OutboxItem)
    /**
     * A one-shot read of the whole queue; items leave it only through removeOutbox.
     */
    suspend fun outbox(): List<OutboxItem>
    suspend fun removeOutbox(id: String)

    // ── передачи вложений ──
    suspend fun upsertTransfer(transfer: StoredTransfer)

    /** Наблюдаемое состояние одной передачи; null — такой передачи нет. */
    fun observeTransfer(messageId: String): Flow<StoredTransfer?>

    /**
     * Transfers are keyed by message id, as in observeTransfer.
     */
    suspend fun deleteTransfer(messageId: String)

    // ── жизненный цикл ────────────────────────────────────────────────────
    suspend fun wipe()

    /** Записать слепок хранилища в [out]. */
    @Throws(IOException::class)
    suspend fun snapshot(out: OutputStream)

    /** Восстановить хранилище из слепка в формате [snapshot]. */
    @Throws(JSONException::class)
    suspend fun restore(input: InputStream)

    /** Выполнить [block] в одной транзакции. */
    suspend fun <T> transaction(block: suspend () -> T): T

    /** Поиск сообщений чата по строке запроса. */
    suspend fun searchMessages(
        chatId: String,
        query: String,
    ): List<StoredMessage>

    /**
     * Pairs with getValue and observeValue: the value stored under the key is what they return.
     */
    suspend fun putValue(key: String, value: String?)
}
