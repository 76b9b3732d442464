package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.OutboxItem
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.SendEnvelopeResponse
import dev.syvanex.zvonilka.protocol.protocolJson

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Очередь исходящего: сохранённое лежит в хранилище до доставки на сервер. Один вотчер;
 * оффлайн здесь подаётся не как фатальный разрыв, а как решение «спать до повода».
 *
 * Охранник повтора — [Core.needsRestore] напрямую: пока он помечен, проход ничего не шлёт.
 */
internal class Outbox(private val core: Core) {
    private val mutex = Mutex()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var failures = 0

    /** Разбудить вотчер: появилось сохранённое или пришёл повод пробовать дальше. */
    fun kick() {
        wake.trySend(Unit)
    }

    /**
     * Вотчер в [Core.scope]: засыпает на [wake] либо на паузу из [ImplOptions.retry].
     * Ошибка прохода логируется и не останавливает вотчер.
     */
    fun start() {
        core.scope.launch {
            while (true) {
                val pause =
                    try {
                        drain()
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        logDrop("очередь", e)
                        // A thrown pass waits retry(0) and leaves failures unchanged, so repeated
                        // exceptions never lengthen the pause.
                        core.options.retry(0)
                    }
                if (pause == null) {
                    wake.receive() // нечего слать — спать до kick(), не опрашивать
                } else {
                    // Whichever comes first ends the wait: a kick or the pause. Because wake is
                    // CONFLATED, any number of kicks during a pass collapse into one pending
                    // wake-up.
                    withTimeoutOrNull(pause) { wake.receive() }
                }
            }
        }
    }

    /**
     * Один проход по портфелю; возвращает паузу до следующего захода (мс) либо null = спать до kick.
     * Неготовый чат блокируется до конца прохода и даёт паузу [ImplOptions.retry] (2) — не backoff,
     * [failures] при этом не растёт. mutex держится весь проход, поэтому kick во время хода
     * не запускает второй параллельный проход.
     */
    private suspend fun drain(): Long? =
        mutex.withLock {
            // Без записи аккаунта, при ожидании восстановления или без identity слать нечего.
            if (core.record == null || core.needsRestore.value || core.identity == null) return@withLock null
            val blocked = HashSet<String>()
            var deadline: Long? = null
            // Items go oldest first, with id breaking ties on equal createdAtMs, so a chat's
            // messages leave in creation order and every pass visits them in the same order.
            for (item in core.store.outbox().sortedWith(compareBy({ it.createdAtMs }, { it.id }))) {
                // An item with no chat is keyed by its own id, so a NOT_READY item without a chat
                // blocks only itself.
                val key = item.chatId ?: "job:${item.id}"
                if (key in blocked) continue // чат уже не готов в этом проходе — его письма не обгонять
                when (send(item)) {
                    Result.SENT, Result.DROPPED -> core.store.removeOutbox(item.id)
                    // Чат ещё не готов: ничего не роняем и не шлём больше ничего из этого чата
                    // до следующего прохода, чтобы не нарушить порядок.
                    Result.NOT_READY -> {
                        blocked += key
                        deadline = core.options.retry(2) // не вечно: повторить после паузы
                    }
                    Result.OFFLINE -> {
                        core.store.updateOutbox(item.copy(attempts = item.attempts + 1, nextAttemptAtMs = core.now()))
                        core.markOffline()
                        // The pass stops at the first OFFLINE item and skips the rest. The pause
                        // comes from the current failures count, and then the count goes up, so
                        // the first offline pass asks retry(0), the next retry(1), and so on.
                        return@withLock core.options.retry(failures++) // backoff, следующий прогон со штрафом
                    }
                }
            }
            // Reset only when a pass ends without going offline. A pass where some chats were not
            // ready still counts as a success for backoff.
            failures = 0
            deadline // null — всё разослано; иначе пауза до повтора неготовых
        }

    /**
     * Попытка доставки одного элемента. OFFLINE — сеть недоступна, повторить позже;
     * NOT_READY — повторить после паузы; SENT и DROPPED — элемент убирается из очереди.
     */
    private suspend fun send(item: OutboxItem): Result {
        // A job record that cannot be decoded can never succeed, so it is dropped rather than
        // retried forever.
        val job = runCatching { protocolJson.decodeFromString<JobRecord>(item.job) }.getOrNull() ?: return Result.DROPPED
        val payload: Payload =
            try {
                if (job.kind == "message") {
                    val messageId = item.messageId ?: return Result.DROPPED
                    core.chats.buildPayload(messageId) ?: return Result.DROPPED
                } else {
                    // остальные виды несут готовый payload
                    val p = job.payload ?: return Result.DROPPED
                    protocolJson.decodeFromString<Payload>(p)
                }
            } catch (_: NotReady) {
                return Result.NOT_READY
            }
        val target = payload.conversation
        // null — получатели ещё не известны
        val recipients = core.recipients(target, job.to) ?: return Result.NOT_READY
        val envelope =
            try {
                core.seal(payload, job.delivery, recipients)
            } catch (_: RetryLater) {
                // RetryLater while sealing is treated like a network outage: the item is kept, its
                // attempts counter grows, and the whole pass backs off.
                return Result.OFFLINE
            }
        val http = core.http
        val resp =
            try {
                val r =
                    http.request(
                        HttpMethod.POST,
                        "/api/v1/messages",
                        protocolJson.encodeToString(Envelope.serializer(), envelope),
                    )
                http.raw(r)
            } catch (_: IOException) {
                return Result.OFFLINE
            }
        if (resp.status !in 200..299) {
            // Only network and login errors keep the item. Any other non-2xx status drops it for
            // good, and a message also gets onSendFailed.
            return when (http.error(resp)) { // сеть или нет входа — оффлайн, повторить позже
                ZvonError.NotLoggedIn, ZvonError.Network -> Result.OFFLINE
                else -> {
                    // This needs messageId to be non-null. For the "message" kind that was already
                    // checked above, because a null messageId returns DROPPED before the request
                    // is sent.
                    if (job.kind == "message") core.chats.onSendFailed(item.messageId!!)
                    Result.DROPPED
                } // элемент отбрасывается, остальные идут дальше
            }
        }

        core.markReachable() // успешный ответ — снова онлайн
        if (job.kind == "message") {
            // A body that does not parse throws here after the server has already accepted the
            // envelope. Start catches the exception, the item stays in the store, and the envelope
            // can be sent again on the next pass.
            val serverTs = protocolJson.decodeFromString<SendEnvelopeResponse>(resp.body.decodeToString()).serverTs
            core.chats.onSent(item.messageId!!, serverTs, recipients.map { it.userId })
        }
        return Result.SENT
    }

    private enum class Result { SENT, DROPPED, NOT_READY, OFFLINE }
}
