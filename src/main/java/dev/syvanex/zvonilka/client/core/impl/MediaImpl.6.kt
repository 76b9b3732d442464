package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class MediaImpl(private val core: Core, db: Db?) : MediaApi {
    /** Per message id: the running download. A second request for the same id joins this instead of downloading twice; a new id stores a different entry and runs alongside ([download]). */
    private val downloads = ConcurrentHashMap<String, Deferred<Outcome<Unit>>>()

    /**
     * Downloads the media file for a message. Joins a running download for the same id.
     * [messageId] the downloaded message's id.
     * @return an outcome instead of the downloaded file data.
     */
    override suspend fun download(
        messageId: String,
    ): Outcome<Unit> {
        // compute runs atomically per key, so concurrent callers for one id never both start a
        // job. A finished or cancelled entry is replaced, so a retry downloads again. The job runs
        // in core's scope, so one caller leaving does not cancel it for others.
        val job = downloads.compute(messageId) { _, old ->
            old?.takeIf(Deferred<*>::isActive) ?: core.scope.async {
                // Session and generation are read once at start; callers joining later share that
                // result.
                core.media.download(
                    sessionGen = core.sessionGen(),
                    session = core.session(),
                    messageId = messageId,
                ).mapError(Core::toError)
            }
        }!!
        return try {
            job.await()
        } catch (ce: CancellationException) {
            // If the caller itself was cancelled, the cancellation goes further; otherwise the shared job was cancelled and is reported as an error.
            coroutineContext.ensureActive()
            Outcome.Err(ZvonError.Unknown("Скачивание отменено"))
        } finally {
            downloads.remove(messageId, job) // Removes only our own entry, never a newer job stored for the same id.
        }
    }
}
