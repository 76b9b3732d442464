/*
 * Implements LocalStore on a Room database by converting the stored model types to entities and
 * back, and by sealing any key-value entry whose key starts with SECRET_PREFIX through
 * SecretCipher. Every cipher call goes through keystoreRetry, which retries transient failures and
 * reports a stalled keystore through keystoreUnavailable. An encrypted canary entry tells apart a
 * lost key from a single damaged entry. A confirmed loss deletes all secrets under a mutex, sets
 * the SECRETS_LOST marker that secretsLost reports, and calls forgetKey. snapshot exports every
 * table as JSON, and restore replaces the contents while keeping this device's canary.
 */
package dev.syvanex.zvonilka.app.data

import android.util.Log
import androidx.paging.PagingSource
import androidx.room.withTransaction
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.OutboxItem
import dev.syvanex.zvonilka.client.core.api.StoredCall
import dev.syvanex.zvonilka.client.core.api.StoredChat
import dev.syvanex.zvonilka.client.core.api.StoredGroup
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.StoredUser
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * retryDelaysMs gives the waits between fast retries, and its size is the number of fast retries;
 * slowRetryMs is the longest wait of each later retry.
 */
class RoomLocalStore(
    private val db: ZvonDatabase,
    private val secrets: SecretCipher,
    private val retryDelaysMs: List<Long> = listOf(100, 400, 1_500),
    private val slowRetryMs: Long = 5_000,
) : LocalStore {
    private val dao = db.dao()

    private val lossLock = Mutex()

    /**
     * Emits true while the SECRETS_LOST row exists; distinctUntilChanged drops repeats of the same
     * value when the row is re-observed.
     */
    val secretsLost: Flow<Boolean> =
        dao.observeValue(SECRETS_LOST).map { it != null }.distinctUntilChanged()
    /**
     * Set to true once the fast retries are used up, and set back to false by the next successful
     * cipher call in keystoreRetry.
     */
    private val unavailable = MutableStateFlow(false)

    /**
     * A counter whose only use is that a change ends a slow-retry wait early.
     */
    private val retryKick = MutableStateFlow(0)

    val keystoreUnavailable: StateFlow<Boolean> = unavailable.asStateFlow()

    suspend fun clearSecretsLost() {
        dao.deleteValue(SECRETS_LOST)
    }

    /**
     * Any keystoreRetry in slow mode sees the counter differ from its captured value and retries
     * at once instead of waiting out slowRetryMs.
     */
    fun retryKeystoreNow() = retryKick.update { it + 1 }

    private fun isSecret(key: String) = key.startsWith(SECRET_PREFIX)

    private suspend fun encode(
        key: String,
        value: String,
    ): ByteArray {
        // Non-secret values are stored as plain UTF-8 bytes.
        val plain = value.encodeToByteArray()
        if (!isSecret(key)) return plain
        // True when no secret entries exist yet; it is passed to encrypt as its flag and decides
        // below whether a canary is written.
        val first = dao.secretCount() == 0
        val sealed = try {
            keystoreRetry { secrets.encrypt(plain, first) }
        } catch (error: SecretUnreadableException) {
            // Reaching the retry means onSecretsLost has deleted the secrets, so encrypt is called
            // again with the flag set as for a first secret.
            if (!keyLostConfirmed(error)) throw error
            onSecretsLost(error)
            keystoreRetry { secrets.encrypt(plain, true) }
        }
        // The canary is written after sealing, so it is sealed under the same key as this value;
        // the missing-canary case covers the canary removed by onSecretsLost.
        if (first || dao.value(CANARY) == null) {
            dao.putValue(KvEntity(CANARY, keystoreRetry { secrets.encrypt(CANARY_PLAIN, false) }))
        }
        return sealed
    }

    internal suspend fun decode(
        key: String,
        raw: ByteArray?,
    ): String? {
        // A missing row gives null; an unreadable secret also gives null, whether only this entry
        // is damaged or all secrets were wiped as a side effect.
        if (raw == null) return null
        if (!isSecret(key)) return raw.decodeToString()
        return try {
            keystoreRetry { secrets.decrypt(raw) }.decodeToString()
        } catch (error: SecretUnreadableException) {
            if (keyLostConfirmed(error)) {
                onSecretsLost(error)
            } else {
                Log.e(
                    TAG,
                    "$key испорчен и не читается; ключ цел (канарейка читается), остальные secret.* не тронуты",
                    error,
                )
            }
            null
        }
    }

    // A readable canary means the key survived and only the one entry is damaged.
    private suspend fun keyLostConfirmed(error: SecretUnreadableException): Boolean {
        // With no canary to test, the exception subtype alone decides.
        val canary = dao.value(CANARY)
        return if (canary == null) {
            error is SecretKeyLostException
        } else {
            try {
                // Only decryptability counts; the decrypted canary bytes are never compared with
                // CANARY_PLAIN.
                keystoreRetry { secrets.decrypt(canary) }
                false
            } catch (unreadable: SecretUnreadableException) {
                true
            }
        }
    }

    /**
     * With the defaults, failures wait 100, 400 and 1500 ms. From the fourth failure on,
     * unavailable is set and each retry waits up to 5000 ms or until retryKick changes. Transient
     * errors are retried without limit, so only SecretUnreadableException, cancellation or success
     * leave the loop.
     */
    private suspend fun <T> keystoreRetry(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                val result = block()
                if (unavailable.value) unavailable.value = false
                return result
            } catch (authoritative: SecretUnreadableException) {
                throw authoritative
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "Keystore: временный сбой, попытка ${attempt + 1}",
                    error,
                )
                if (attempt < retryDelaysMs.size) {
                    delay(retryDelaysMs[attempt])
                } else {
                    unavailable.value = true
                    // The value is captured before waiting, so a retryKeystoreNow call during the
                    // wait is seen as a change.
                    val seen = retryKick.value
                    withTimeoutOrNull(slowRetryMs) { retryKick.first { it != seen } }
                }
                attempt++
            }
        }
    }

    /**
     * The lock serialises concurrent detections so the wipe and forgetKey run one at a time. A
     * second caller confirms the loss again under the lock, so a new key and canary made after
     * the first wipe are kept.
     */
    private suspend fun onSecretsLost(error: SecretUnreadableException) {
        lossLock.withLock {
            if (!keyLostConfirmed(error)) return@withLock
            Log.w(
                TAG,
                "ключ secret.* утрачен — нужен вход и восстановление из бэкапа",
                error,
            )
            // A single transaction removes the secrets and the canary and sets the marker
            // together, so observers never see only part of the change.
            db.withTransaction {
                dao.deleteSecrets()
                dao.deleteValue(CANARY)
                dao.putValue(KvEntity(SECRETS_LOST, byteArrayOf(1)))
            }
            // Runs after the transaction commits, still under the lock, so a concurrent encode
            // cannot seal a new value before the old key is dropped.
            keystoreRetry { secrets.forgetKey() }
        }
    }

    /**
     * Used by restore to drop secret entries that this device's key cannot decrypt.
     */
    private suspend fun readableHere(raw: ByteArray): Boolean =
        try {
            keystoreRetry { secrets.decrypt(raw) }
            true
        } catch (alien: SecretUnreadableException) {
            false
        }

    /**
     * Returns the stored bytes as they are, still sealed for secret keys.
     */
    suspend fun rawValue(key: String): ByteArray? {
        return dao.value(key)
    }

    override suspend fun getValue(key: String): String? = decode(key, dao.value(key))

    override suspend fun putValue(
        key: String,
        value: String?,
    ) {
        // A null value deletes the entry instead of storing it.
        if (value == null) dao.deleteValue(key) else dao.putValue(KvEntity(key, encode(key, value)))
    }

    override fun observeValue(key: String): Flow<String?> =
        dao
            .observeValue(key)
            .map { row -> decode(key, row) }
            .distinctUntilChanged()

    override fun observeUsers(): Flow<List<StoredUser>> = dao.observeUsers().map { rows -> rows.map { it.toStored() } }

    override suspend fun user(userId: String): StoredUser? = dao.user(userId)?.toStored()

    override suspend fun upsertUsers(users: List<StoredUser>) = dao.upsertUsers(users.map { it.toEntity() })

    override fun observeGroups(): Flow<List<StoredGroup>> = dao.observeGroups().map { rows -> rows.map { it.toStored() } }

    override suspend fun group(groupId: String): StoredGroup? = dao.group(groupId)?.toStored()

    override suspend fun upsertGroup(group: StoredGroup) = dao.upsertGroups(listOf(group.toEntity()))

    override suspend fun deleteGroup(groupId: String) = dao.deleteGroup(groupId)

    override fun observeChats(): Flow<List<StoredChat>> = dao.observeChats().map { rows -> rows.map { it.toStored() } }

    override suspend fun chat(chatId: String): StoredChat? = dao.chat(chatId)?.toStored()

    override suspend fun upsertChat(chat: StoredChat) = dao.upsertChats(listOf(chat.toEntity()))

    override suspend fun deleteChat(chatId: String) = dao.deleteChat(chatId)

    override fun messagesPagingSource(chatId: String): PagingSource<Int, StoredMessage> = dao.feed(chatId)

    override fun observeMessage(id: String): Flow<StoredMessage?> = dao.observeMessage(id).map { it?.toStored() }

    override suspend fun message(id: String): StoredMessage? = dao.message(id)?.toStored()

    override suspend fun lastMessage(chatId: String): StoredMessage? = dao.lastMessage(chatId)?.toStored()

    override suspend fun searchMessages(
        chatId: String,
        query: String,
    ): List<StoredMessage> {
        // The query is lowercased by searchKey, and an empty or null query returns no results
        // without touching the database.
        val raw = searchKey(query) ?: return emptyList()
        // The backslash is doubled first so the backslashes added next for % and _ are not doubled
        // too; for example, 5%_a becomes 5\%\_a.
        val escaped =
            raw
                .replace(
                    "\\",
                    "\\\\",
                ).replace("%", "\\%")
                .replace("_", "\\_")
        return dao.search(chatId, escaped).map { it.toStored() }
    }

    override suspend fun messagePosition(
        chatId: String,
        messageId: String,
    ): Int? = dao.feedIds(chatId).indexOf(messageId).takeIf { it >= 0 }

    override suspend fun upsertMessage(message: StoredMessage) = dao.upsertMessages(listOf(message.toEntity()))

    override suspend fun deleteMessages(ids: List<String>) {
        // Each delete call gets at most 500 ids; for example, 1200 ids become calls with 500, 500
        // and 200.
        ids.chunked(500).forEach { dao.deleteMessages(it) }
    }

    override suspend fun clearChat(chatId: String) = dao.clearChat(chatId)

    /**
     * Enqueueing and updating both upsert, so an item with the same id replaces the earlier one.
     */
    override suspend fun enqueueOutbox(item: OutboxItem) = dao.upsertOutbox(listOf(item.toEntity()))

    override suspend fun outbox(): List<OutboxItem> = dao.outbox().map { it.toStored() }

    override suspend fun updateOutbox(item: OutboxItem) = dao.upsertOutbox(listOf(item.toEntity()))

    override suspend fun removeOutbox(id: String) = dao.removeOutbox(id)

    override fun observeTransfer(messageId: String): Flow<StoredTransfer?> =
        dao.observeTransfer(messageId).map { it?.toStored() }

    override suspend fun upsertTransfer(transfer: StoredTransfer) = dao.upsertTransfers(listOf(transfer.toEntity()))

    override suspend fun deleteTransfer(messageId: String) = dao.deleteTransfer(messageId)

    override fun observeCallLog(): Flow<List<StoredCall>> = dao.observeCalls().map { rows -> rows.map { it.toStored() } }

    override suspend fun upsertCall(call: StoredCall) = dao.upsertCalls(listOf(call.toEntity()))

    override suspend fun <T> transaction(block: suspend () -> T): T = db.withTransaction { block() }

    override suspend fun snapshot(out: OutputStream) {
        // All tables are read in one transaction so the export is consistent; key-value bytes are
        // base64-encoded, so secret entries stay sealed in the snapshot.
        val body =
            db.withTransaction {
                JSONObject()
                    .put("version", 1)
                    .put("kv", JSONArray(dao.allValues().map { JSONObject().put("k", it.k).put("v", b64(it.v)) }))
                    .put("users", JSONArray(dao.allUsers().map { it.toJson() }))
                    .put("groups", JSONArray(dao.allGroups().map { it.toJson() }))
                    .put("chats", JSONArray(dao.allChats().map { it.toJson() }))
                    .put("messages", JSONArray(dao.allMessages().map { it.toJson() }))
                    .put("outbox", JSONArray(dao.outbox().map { it.toJson() }))
                    .put("transfers", JSONArray(dao.allTransfers().map { it.toJson() }))
                    .put("calls", JSONArray(dao.allCalls().map { it.toJson() }))
            }
        // The JSON is written as UTF-8 after the transaction ends.
        out.write(body.toString().encodeToByteArray())
        out.flush()
    }

    override suspend fun restore(input: InputStream) {
        // The whole stream is read and parsed before the transaction, so malformed JSON throws
        // before anything is cleared.
        val snapshot = JSONObject(input.readBytes().decodeToString())
        // This device's canary is saved before clearing and put back, and the snapshot's canary is
        // skipped, so the canary keeps matching the local key.
        val ownCanary = dao.value(CANARY)
        db.withTransaction {
            clearAll()
            ownCanary?.let { dao.putValue(KvEntity(CANARY, it)) }
            val entries = snapshot.rows("kv")
            for (row in entries) {
                val key = row.getString("k")
                // The non-null assertion throws if a value does not decode, which aborts the
                // transaction.
                val value = unb64(row.getString("v"))!!
                if (key == CANARY) continue
                // Secrets sealed under another key are skipped; non-secret entries are copied
                // unchecked.
                if (isSecret(key) && !readableHere(value)) continue
                dao.putValue(KvEntity(key, value))
            }
            dao.upsertUsers(snapshot.rows("users").map { userFromJson(it) })
            dao.upsertGroups(snapshot.rows("groups").map { groupFromJson(it) })
            dao.upsertChats(snapshot.rows("chats").map { chatFromJson(it) })
            dao.upsertMessages(snapshot.rows("messages").map { messageFromJson(it) })
            dao.upsertOutbox(snapshot.rows("outbox").map { outboxFromJson(it) })
            dao.upsertTransfers(snapshot.rows("transfers").map { transferFromJson(it) })
            dao.upsertCalls(snapshot.rows("calls").map { callFromJson(it) })
        }
    }

    /**
     * Every table is cleared in one transaction, so a failure leaves the data as it was.
     */
    override suspend fun wipe() = db.withTransaction { clearAll() }

    private suspend fun clearAll() {
        dao.clearValues()
        dao.clearUsers()
        dao.clearGroups()
        dao.clearChats()
        dao.clearMessages()
        dao.clearOutbox()
        dao.clearTransfers()
        dao.clearCalls()
    }

    companion object {
        const val SECRET_PREFIX: String = "secret."
        private const val TAG = "ZvStore"

        const val CANARY = "store.keyCanary"

        /**
         * A fixed plaintext whose encrypted form is stored as CANARY.
         */
        private val CANARY_PLAIN = "zvonilka.canary.v1".encodeToByteArray()

        const val SECRETS_LOST = "store.secretsLost"

        /**
         * Lowercases the text with Kotlin's locale-independent lowercase() and maps null or empty
         * to null; for example, "Hi" gives "hi" and "" gives null.
         */
        fun searchKey(text: String?): String? = text?.lowercase()?.takeIf(String::isNotEmpty)
    }
}
