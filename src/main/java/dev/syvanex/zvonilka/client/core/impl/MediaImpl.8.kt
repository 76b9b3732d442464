package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

internal class MediaImpl(
    private val core: Core,
) : MediaApi {
    private val uploads = ConcurrentHashMap<String, Job>()              // messageId -> job
    private val downloads = ConcurrentHashMap<String, Deferred<Outcome<Unit>>>()

    // Marks the stored transfer (if any) as unavailable and reports it as not found.
    private suspend fun unavailable(messageId: String): Outcome<Unit> {
        // With no stored transfer nothing is written, but NotFound is still returned.
        transferOf(messageId)
            ?.copy(state = "unavailable")
            ?.let { store.upsertTransfer(it) }
        return Outcome.Err(ZvonError.NotFound)
    }

    override suspend fun cancel(messageId: String) {
        downloads[messageId]?.cancel()
        // Without a tracked upload job the stored transfer is left untouched, even when a download
        // was just cancelled above.
        val job = uploads.remove(messageId) ?: return
        job.cancel()
        val t = transferOf(messageId) ?: return
        // Only an upload still in progress is marked failed; a finished or already failed transfer
        // keeps its state, and the chat is notified only on this change.
        if (t.upload && t.state == "uploading") {
            store.upsertTransfer(t.copy(state = "failed"))
            core.chats.onSendFailed(messageId)
        }
    }

    override suspend fun localFile(messageId: String): File? =
        transferOf(messageId)?.let { plainFile(it) }

    // Cancels any running upload or download and removes the local plaintext,
    // the up/down ciphertext files and the stored transfer row.
    suspend fun forget(messageId: String) {
        uploads.remove(messageId)?.cancel()
        downloads.remove(messageId)?.cancel()
        files.delete(FileArea.MEDIA, messageId)
        files.delete(FileArea.CIPHER, "$messageId.up")
        files.delete(FileArea.CIPHER, "$messageId.down")
        store.deleteTransfer(messageId)
    }

    // Deletes the server blob of our own upload, if it has one.
    suspend fun dropRemote(messageId: String) {
        val t = transferOf(messageId) ?: return
        // Never deletes the blob of a download; an empty blobId is skipped.
        if (t.upload && t.blobId.isNotEmpty()) core.directory.deleteBlob(t.blobId)
    }
}
