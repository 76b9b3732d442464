package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.ZvonError
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MediaImpl(private val core: Core) : MediaApi {

    private val store get() = core.store
    private val files get() = core.files
    private val uploads = ConcurrentHashMap<String, Job>()

    override suspend fun transferOf(messageId: String) =
        store.transfer(messageId)

    /** Re-post a message with its attachment to [target]. */
    override suspend fun forward(
        target: String,
        m: StoredMessage,
        author: String,
    ): Outcome<String> {
        val local = localFile(m.id) ?: return Outcome.Err(ZvonError.NotFound)
        val media = decodeBody(m.body).media ?: return Outcome.Err(ZvonError.NotFound)
        // Send a separate copy of the local file.
        val copy = files.newTempFile(".fwd")
        try {
            local.copyTo(copy, overwrite = true)
        } catch (_: IOException) {
            // Remove the partial copy so a failed copy leaves no temp file.
            copy.delete()
            return Outcome.Err(ZvonError.StorageFull)
        }
        val prepared = PreparedMedia(
            file = copy,
            kind = media.kind,
            mime = media.mime,
            width = media.width,
            height = media.height,
            durationMs = media.durationMs,
            thumbnail = media.thumbnail.toByteArray(),
            posterJpeg = true,
        )
        return send(target, prepared, m.text, null, author)
    }

    // -- upload side ---------------------------------------------------------

    /** Start the upload loop for [messageId] unless one already runs. */
    fun startUpload(messageId: String) {
        val job = uploads[messageId]
        // A finished job is replaced; only a live one blocks a second loop for the same message.
        if (job != null && job.isActive) return
        uploads[messageId] =
            core.scope.launch { uploadLoop(messageId) }
    }

    /** Requeue a failed upload. */
    suspend fun restartUpload(messageId: String) {
        val t = transferOf(messageId) ?: return
        if (!t.upload || t.state != "failed") return
        // Must come before startUpload, because uploadLoop exits at once unless the state is
        // "uploading".
        store.upsertTransfer(t.copy(state = "uploading"))
        startUpload(messageId)
    }

    /** Re-arm every persisted upload that was mid-flight. */
    suspend fun resumeUploads() {
        for (item in store.outbox()) {
            val id = item.messageId ?: continue
            val t = transferOf(id)
            if (t != null && t.upload && t.state == "uploading") startUpload(id)
        }
    }

    /** Upload until done or failed, retrying network errors. */
    private suspend fun uploadLoop(messageId: String) {
        var attempt = 0
        while (true) {
            val t = transferOf(messageId) ?: return
            // Checked on every pass, so moving the transfer out of "uploading" elsewhere ends the
            // loop at its next retry.
            if (!t.upload || t.state != "uploading") return
            when (val r = uploadOnce(t)) {
                is Outcome.Ok -> {
                    // Re-read rather than reuse t, so fields written while the upload ran are kept
                    // and not overwritten by the stale copy.
                    val done = transferOf(messageId) ?: return
                    store.upsertTransfer(done.copy(state = "uploaded",
                        totalBytes = done.totalBytes))
                    // Reclaim the staged ciphertext.
                    files.delete(FileArea.CIPHER, "$messageId.up")
                    core.outbox.kick()
                    return
                }
                is Outcome.Err -> {
                    // Any other error is final; only restartUpload can requeue a "failed"
                    // transfer.
                    if (r.error != ZvonError.Network) {
                        store.upsertTransfer(t.copy(state = "failed"))
                        core.chats.onSendFailed(messageId)
                        return
                    }
                    core.markOffline()
                    // attempt grows only on network errors and is never reset, so each further
                    // retry gets the next retry step.
                    val wait = core.options.retry(attempt++)
                    delay(wait)
                }
            }
        }
    }

}
