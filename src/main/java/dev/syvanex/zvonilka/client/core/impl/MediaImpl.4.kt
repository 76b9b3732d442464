package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.BlobDto
import dev.syvanex.zvonilka.protocol.CreateBlobRequest
import dev.syvanex.zvonilka.protocol.protocolJson
import kotlinx.serialization.encodeToString
import java.io.IOException

internal class MediaImpl(private val core: Core) : MediaApi {

    /** One upload attempt, resumable: a known blob's status says where to continue. */
    private suspend fun uploadOnce(t: StoredTransfer): Outcome<Unit> {
        val cipher = files.file(FileArea.CIPHER, "${t.messageId}.up")
        // Without the ciphertext file there is nothing to upload.
        if (!cipher.isFile) return Outcome.Err(ZvonError.NotFound)
        return try {
            var blobId = t.blobId
            var from = 0
            when {
                blobId.isNotEmpty() -> {
                    // Resume point: the number of chunks the server already has.
                    val r = core.http.raw(core.http.request(HttpMethod.GET, ApiPaths.blobStatus(blobId)))
                    if (r.status in 200..299) {
                        val status = protocolJson.decodeFromString<BlobDto>(r.body.decodeToString())
                        if (status.complete) return Outcome.Ok(Unit)
                        from = status.chunksDone
                    } else if (r.status == 404) {
                        // from stays 0 here, so the block below creates a blob and uploads every
                        // chunk.
                        blobId = ""  // unknown to the server: start over with a fresh blob
                    } else return Outcome.Err(core.http.error(r))
                }
            }
            if (blobId.isEmpty()) {
                val message = store.message(t.messageId) ?: return Outcome.Err(ZvonError.NotFound)
                val created = core.http.raw(core.http.request(
                    HttpMethod.POST, "/api/v1/blobs",
                    protocolJson.encodeToString(CreateBlobRequest(
                        totalBytes = cipher.length(),
                        recipients = blobRecipients(message.chatId),
                    )),
                ))
                if (created.status !in 200..299) return Outcome.Err(core.http.error(created))
                blobId = protocolJson.decodeFromString<BlobDto>(created.body.decodeToString()).blobId
                // Persisting the new blob id before any chunk is sent lets a later attempt query
                // its status and resume instead of creating another blob.
                store.upsertTransfer(t.copy(blobId = blobId, transferredBytes = 0L))
            }
            // Progress is copied onto the transfer looked up by message id, not onto t, whose
            // blobId may be stale after a fresh blob was created.
            putChunks(blobId, cipher, from) { done ->
                transferOf(t.messageId)?.let { store.upsertTransfer(it.copy(transferredBytes = done)) }
            }
        } catch (e: IOException) {
            // Only I/O failures become Network errors; other exceptions reach the caller.
            Outcome.Err(ZvonError.Network)
        }
    }

}
