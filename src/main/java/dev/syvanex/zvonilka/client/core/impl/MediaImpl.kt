/*
 * Sends and receives encrypted media for messages. Sending encrypts a prepared file into a staged
 * ciphertext, stores the message and a transfer row, and runs a resumable chunked upload.
 * Receiving registers a remote transfer, then downloads, verifies and decrypts the blob. The
 * transfer row's state string ("uploading", "uploaded", "remote", "downloading", "ready",
 * "failed", "unavailable") drives the upload and download code and the MediaTransferState shown to
 * observers. Two concurrent maps hold running upload jobs and shared download results per message
 * id, so repeated calls skip or join work instead of duplicating it.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.FileStore
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpResponse
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.PreparedMedia
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.crypto.CryptoException
import dev.syvanex.zvonilka.crypto.StreamCipher
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.BlobDto
import dev.syvanex.zvonilka.protocol.CreateBlobRequest
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson
import dev.syvanex.zvonilka.protocol.toBytes
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * Implements MediaApi on top of Core. Plaintext lives in the MEDIA area named by message id, and
 * ciphertext lives in the CIPHER area as "<id>.up" or "<id>.down".
 */
internal class MediaImpl(private val core: Core) : MediaApi {

    /**
     * Upload jobs keyed by message id. An entry may hold a finished job, which startUpload
     * replaces; cancel and forget remove entries.
     */
    private val uploads = ConcurrentHashMap<String, Job>()
    /**
     * Shared download results keyed by message id. download fills this through compute so that
     * concurrent callers await the same deferred, and removes the entry when it finishes.
     */
    private val downloads = ConcurrentHashMap<String, Deferred<Outcome<Unit>>>()

    /**
     * These are getters, so each access reads core's current store and file store.
     */
    private val store: LocalStore get() = core.store
    private val files: FileStore get() = core.files

    /** The persisted transfer for [messageId], or null when none has started. */
    suspend fun transferOf(messageId: String): StoredTransfer? =
        store.observeTransfer(messageId).first()

    /**
     * Maps every emission of the stored row through state, so a missing row shows up as
     * Unavailable.
     */
    override fun transfer(messageId: String): Flow<MediaTransferState> =
        store.observeTransfer(messageId).map { state(it) }

    /**
     * Returns the file only when localPath is set and names an existing regular file in MEDIA;
     * otherwise it returns null.
     */
    private fun plainFile(t: StoredTransfer): File? =
        t.localPath?.let { files.file(FileArea.MEDIA, it) }?.takeIf { it.isFile }

    /**
     * Unknown state strings, including "unavailable", map to Unavailable. "failed" always reports
     * a Network error, whatever the stored cause was.
     */
    internal fun state(t: StoredTransfer?): MediaTransferState {
        if (t == null) return MediaTransferState.Unavailable
        return when (t.state) {
            "uploading" -> MediaTransferState.Uploading(t.bytesDone, t.totalBytes)
            "uploaded", "ready" -> plainFile(t)?.let { MediaTransferState.Ready(it) }
                // Without a local file an upload cannot be fetched again, while
                // downloaded media falls back to not downloaded.
                ?: if (t.upload) MediaTransferState.Unavailable
                else MediaTransferState.NotDownloaded(t.totalBytes)
            "downloading" -> MediaTransferState.Downloading(t.bytesDone, t.totalBytes)
            "remote" -> MediaTransferState.NotDownloaded(t.totalBytes)
            "failed" -> MediaTransferState.Failed(ZvonError.Network)
            else -> MediaTransferState.Unavailable
        }
    }

  // Sends a media message: validates the caption, checks the session and write permission,
  // stores an encrypted copy, records the message and transfer, and queues the upload job.
  // The prepared source file is always deleted afterwards.
  suspend fun send(
    chatId: String,
    media: PreparedMedia,
    caption: String?,
    replyTo: String?,
    forwardedFrom: String?,
  ): Outcome<String> {
    // The source is taken before the try so the finally block deletes it on every exit, including
    // early validation returns.
    val src = media.file
    try {
      // A blank caption becomes null, so it is neither validated nor stored as text.
      val text = caption?.takeIf { it.isNotBlank() }
      text?.let { Validator.messageText(it)?.let { e -> return Outcome.Err(e.toError()) } }
      val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
      core.chats.canWrite(chatId)?.let { return Outcome.Err(it) }

      // One stamp serves as the message time and the chat touch time, and it is also the input for
      // the message id.
      val at = core.stamp()
      val messageId = uuid7(at)
      // The plaintext is kept under the bare message id, which is what the transfer's localPath
      // points to below.
      val plain = files.file(FileArea.MEDIA, messageId)
      moveFile(src, plain)

      // Each message gets a fresh key. The ciphertext is staged as "<id>.up", the name uploadOnce
      // and uploadLoop expect.
      val key = StreamCipher.newKey()
      val cipherFile = files.file(FileArea.CIPHER, "$messageId.up")
      plain.inputStream().buffered().use { inp ->
        cipherFile.outputStream().buffered().use { out -> StreamCipher.encrypt(inp, out, key) }
      }
      // The hash and length are taken from the ciphertext, not the plaintext; the download side
      // checks the received cipher file against this hash.
      val sha = cipherFile.sha256Hex()
      // MediaRecord is built positionally, so the argument order must match its constructor.
      val record = MediaRecord(
        media.kind,
        "",
        key.toBytes(),
        sha,
        cipherFile.length(),
        media.mime,
        media.width,
        media.height,
        media.durationMs,
        media.thumbnailJpeg.toBytes(),
      )
      // The message is stored as PENDING before any network work starts.
      store.upsertMessage(
        StoredMessage(
          messageId,
          chatId,
          me.userId,
          true,
          null,
          at,
          MessageStatus.PENDING.name,
          Kinds.MEDIA,
          text,
          encode(BodyRecord(Kinds.MEDIA, text, media = record)),
          replyTo,
          forwardedFrom,
          false,
        )
      )
      // The empty blobId makes the first uploadOnce create a new blob. totalBytes counts
      // ciphertext bytes.
      store.upsertTransfer(
        StoredTransfer(
          messageId = messageId,
          blobId = "",
          upload = true,
          state = "uploading",
          bytesDone = 0L,
          totalBytes = cipherFile.length(),
          fileKey = key,
          cipherSha256 = sha,
          localPath = messageId,
        )
      )
      core.chats.touch(chatId, at)
      // The message job is queued before the upload starts; uploadLoop kicks the outbox once the
      // blob is uploaded.
      core.enqueue(JobRecord("message"), chatId, messageId)
      startUpload(messageId)
      return Outcome.Ok(messageId)
    } catch (e: IOException) {
      return Outcome.Err(ZvonError.StorageFull)
    } finally {
      src.delete()
    }
  }

    /** Re-post a message with its attachment to [target]. */
    suspend fun forward(
        target: String,
        m: StoredMessage,
        author: String,
    ): Outcome<String> {
        // Forwarding needs the local plaintext and a media record in the body; without either it
        // returns NotFound.
        val local = localFile(m.id) ?: return Outcome.Err(ZvonError.NotFound)
        val media = decodeBody(m.body).media ?: return Outcome.Err(ZvonError.NotFound)
        // Send a separate copy of the local file.
        val copy = files.newTempFile(".fwd")
        try {
            local.copyTo(copy, overwrite = true)
        } catch (_: IOException) {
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
            thumbnailJpeg = media.thumbnail.toByteArray(),
            original = true,
        )
        // The caption is reused, the reply is cleared, and author is passed as forwardedFrom.
        return send(target, prepared, m.text, null, author)
    }

    // -- upload side ---------------------------------------------------------

    /** Start the upload loop for [messageId] unless one already runs. */
    fun startUpload(messageId: String) {
        val job = uploads[messageId]
        // An active job means a loop already runs for this id. A finished or cancelled job is
        // replaced by a new launch.
        if (job != null && job.isActive) return
        uploads[messageId] =
            core.scope.launch { uploadLoop(messageId) }
    }

    /** Requeue a failed upload. */
    suspend fun restartUpload(messageId: String) {
        // Only failed uploads restart. The state goes back to "uploading" first, because
        // uploadLoop exits unless it sees that state.
        val t = transferOf(messageId) ?: return
        if (!t.upload || t.state != "failed") return
        store.upsertTransfer(t.copy(state = "uploading"))
        startUpload(messageId)
    }

    /** Re-arm every persisted upload that was mid-flight. */
    suspend fun resumeUploads() {
        // Outbox items without a message id are skipped. Only transfers that are uploads still in
        // "uploading" are relaunched.
        for (item in store.outbox()) {
            val id = item.messageId ?: continue
            val t = transferOf(id)
            if (t != null && t.upload && t.state == "uploading") startUpload(id)
        }
    }

    /** Upload until done or failed, retrying network errors. */
    private suspend fun uploadLoop(messageId: String) {
        // Counts network failures; each one picks the delay through options.retry, and the first
        // retry uses retry(0).
        var attempt = 0
        while (true) {
            // The row is re-read on each pass, so a cancel or failure written elsewhere ends the
            // loop.
            val t = transferOf(messageId) ?: return
            if (!t.upload || t.state != "uploading") return
            when (val r = uploadOnce(t)) {
                is Outcome.Ok -> {
                    // Re-read after success so the blobId and bytesDone written during uploadOnce
                    // are kept, rather than being overwritten by the stale t.
                    val done = transferOf(messageId) ?: return
                    store.upsertTransfer(done.copy(state = "uploaded",
                        totalBytes = done.totalBytes))
                    // Reclaim the staged ciphertext.
                    files.delete(FileArea.CIPHER, "$messageId.up")
                    core.outbox.kick()
                    return
                }
                is Outcome.Err -> {
                    // Non-network errors are final: the row becomes "failed" and the chat is told.
                    // Network errors mark the client offline and retry with no attempt limit until
                    // the job is cancelled.
                    if (r.error != ZvonError.Network) {
                        store.upsertTransfer(t.copy(state = "failed"))
                        core.chats.onSendFailed(messageId)
                        return
                    }
                    core.markOffline()
                    val wait = core.options.retry(attempt++)
                    delay(wait)
                }
            }
        }
    }

    /** One upload attempt, resumable: a known blob's status says where to continue. */
    private suspend fun uploadOnce(t: StoredTransfer): Outcome<Unit> {
        // A missing staged ciphertext yields NotFound, which uploadLoop treats as final.
        val cipher = files.file(FileArea.CIPHER, "${t.messageId}.up")
        if (!cipher.isFile) return Outcome.Err(ZvonError.NotFound)
        return try {
            var blobId = t.blobId
            var from = 0
            when {
                blobId.isNotEmpty() -> {
                    // Resume point: the number of chunks the server already has.
                    val r = core.http.raw(core.http.request(HttpMethod.GET, ApiPaths.blobStatus(blobId)))
                    // A complete blob returns Ok without sending anything. Otherwise upload
                    // resumes at chunksDone; for example, 2 chunks done means chunk 2 is sent
                    // next.
                    if (r.status in 200..299) {
                        val status = protocolJson.decodeFromString<BlobDto>(r.body.decodeToString())
                        if (status.complete) return Outcome.Ok(Unit)
                        from = status.chunksDone
                    } else if (r.status == 404) {
                        // Because from stays 0 here, the new blob below is uploaded from its first
                        // chunk. Other statuses return the mapped error, and uploadLoop retries it
                        // only when that error is Network.
                        blobId = ""  // unknown to the server: start over with a fresh blob
                    } else return Outcome.Err(core.http.error(r))
                }
            }
            if (blobId.isEmpty()) {
                // The message row supplies the chat id needed to work out the blob's recipients.
                val message = store.message(t.messageId) ?: return Outcome.Err(ZvonError.NotFound)
                val created = core.http.raw(core.http.request(
                    HttpMethod.POST, "/api/v1/blobs",
                    protocolJson.encodeToString(CreateBlobRequest(
                        size = cipher.length(),
                        recipientUserIds = blobRecipients(message.chatId),
                    )),
                ))
                if (created.status !in 200..299) return Outcome.Err(core.http.error(created))
                blobId = protocolJson.decodeFromString<BlobDto>(created.body.decodeToString()).blobId
                // The new blob id is stored at once with bytesDone reset, so a later attempt
                // checks this blob's status instead of creating another one.
                store.upsertTransfer(t.copy(blobId = blobId, bytesDone = 0L))
            }
            // The progress callback re-reads the row before writing bytesDone, so other fields
            // written meanwhile are kept.
            putChunks(blobId, cipher, from) { done ->
                transferOf(t.messageId)?.let { store.upsertTransfer(it.copy(bytesDone = done)) }
            }
        } catch (e: IOException) {
            // An IOException becomes Network so that uploadLoop retries it.
            Outcome.Err(ZvonError.Network)
        }
    }

    /** Recipients of a chat's blob: the peer of a direct chat, or all group members, except me. */
    private suspend fun blobRecipients(chatId: String): List<String> {
        // With no session, me is null and the filter removes nothing. A group with no stored
        // record yields no recipients.
        val me = core.record?.userId
        val parsed = ChatId(chatId)
        val group = parsed.groupId
        val all =
            if (group != null) {
                store.group(group)?.members?.map { it.userId } ?: emptyList()
            } else {
                listOfNotNull(parsed.peerUserId)
            }
        return all.filter { it != me }
    }

    /** Upload chunks [from, last) over HTTP PUT; [progress] reports uploaded bytes so far. */
    suspend fun putChunks(
        blobId: String,
        file: File,
        from: Int,
        progress: suspend (Long) -> Unit,
    ): Outcome<Unit> {
        val size = file.length()
        // 4 MiB per chunk
        val chunkSize = Limits.BLOB_CHUNK_SIZE
        // Ceiling division: a size of 10 MiB with 4 MiB chunks gives (10+4-1)/4 = 3 chunks. An
        // empty file gives 0, so no request is sent and the result is Ok.
        val total = ((size + chunkSize - 1) / chunkSize).toInt()
        try {
            RandomAccessFile(file, "r").use { raf ->
                for (i in from until total) {
                    val offset = i.toLong() * chunkSize
                    // Only the last chunk is shorter; in the example above, chunk 2 starts at 8
                    // MiB and is 2 MiB long.
                    val length = minOf(chunkSize.toLong(), size - offset).toInt()
                    // Each chunk is read whole into a fresh buffer, so memory use per request is
                    // up to one chunk.
                    val buf = ByteArray(length)
                    raf.seek(offset)
                    raf.readFully(buf)
                    val request =
                        core.http.request(
                            HttpMethod.PUT,
                            ApiPaths.blobChunk(blobId, i),
                            bytes = buf,
                            contentType = "application/octet-stream",
                        )
                    val response = core.http.raw(request)
                    if (response.status !in 200..299) {
                        return Outcome.Err(core.http.error(response))
                    }
                    // Reports the byte end of the chunk just sent; for example, chunk 1 of 4 MiB
                    // chunks reports 8 MiB.
                    progress(offset + length)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown explicitly so it always reaches the caller.
            throw e
        } catch (e: IOException) {
            return Outcome.Err(ZvonError.Network)
        }
        return Outcome.Ok(Unit)
    }

    /** Put in the local store as an incoming transfer with nothing received yet. */
    suspend fun registerIncoming(p: Payload.Media) {
        // State "remote" with a null localPath maps to NotDownloaded with the payload's size. The
        // key and hash come from the payload for later decryption and checking.
        store.upsertTransfer(
            StoredTransfer(
                messageId = p.messageId,
                blobId = p.blobId,
                upload = false,
                state = "remote",
                bytesDone = 0L,
                totalBytes = p.size,
                fileKey = p.fileKey.toByteArray(),
                cipherSha256 = p.cipherSha256,
                localPath = null,
            ),
        )
    }

    /**
     * Downloads the media file for a message. Joins a running download for the same id.
     * [messageId] the downloaded message's id.
     * @return an outcome instead of the downloaded file data.
     */
    override suspend fun download(
        messageId: String,
    ): Outcome<Unit> {
        // compute is atomic per key. It reuses an active deferred, or else starts a DownloadJob in
        // core.scope, so the work is not tied to the first caller's coroutine.
        val job = downloads.compute(messageId) { _, old ->
            old?.takeIf(Deferred<*>::isActive) ?: core.scope.async { DownloadJob(this@MediaImpl, messageId)(this) }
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

    /**
     * Download + decrypt one message's blob, resuming a partial cipher file with a range request.
     * On cancellation or network failure the transfer falls back to "remote".
     */
    internal suspend fun downloadNow(messageId: String): Outcome<Unit> {
        val t = transferOf(messageId) ?: return Outcome.Err(ZvonError.NotFound)
        // Media that is already present returns at once without any network call.
        if (plainFile(t) != null && (t.state == "ready" || t.state == "uploaded")) return Outcome.Ok(Unit)
        if (t.state == "unavailable") return Outcome.Err(ZvonError.NotFound)
        // Without a file key the blob cannot be decrypted, so it is reported as NotFound.
        val key = t.fileKey ?: return Outcome.Err(ZvonError.NotFound)
        val part = files.file(FileArea.CIPHER, "$messageId.down")
        try {
            // A leftover partial file is resumed; for example, a 1024-byte part sends
            // "bytes=1024-".
            var offset = if (part.isFile) part.length() else 0L
            store.upsertTransfer(t.copy(state = "downloading", bytesDone = offset))
            val headers = if (offset > 0) mapOf("range" to "bytes=$offset-") else emptyMap()
            core.transport.openStream(core.http.request(HttpMethod.GET, ApiPaths.blob(t.blobId), headers = headers)).use { s ->
                when (s.status) {
                    200, 206 -> {
                        val resumed = s.status == 206
                        // A 200 reply carries the whole blob, so the offset is reset and the part
                        // file is opened without append, which truncates it.
                        if (!resumed) offset = 0
                        // since holds the last persisted offset; a new write happens each time at
                        // least 512 KiB more has arrived since then.
                        var since = offset
                        val buf = ByteArray(64 * 1024)
                        FileOutputStream(part, resumed).use { out ->
                            while (true) {
                                val n = s.body.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                offset += n
                                // Persist progress every 512 KiB.
                                if (offset - since >= 512L * 1024) {
                                    since = offset
                                    transferOf(messageId)?.let { store.upsertTransfer(it.copy(bytesDone = offset)) }
                                }
                            }
                        }
                    }
                    // Range not satisfiable: the cipher file is already complete.
                    416 -> Unit
                    403, 404 -> {
                        // A forbidden or missing blob will not become available, so the partial
                        // file is dropped and the transfer is marked unavailable.
                        part.delete()
                        return unavailable(messageId)
                    }
                    else -> {
                        // Any other status returns the transfer to "remote" and maps the error
                        // from the body read in full.
                        store.upsertTransfer(t.copy(state = "remote"))
                        return Outcome.Err(core.http.error(HttpResponse(s.status, s.headers, s.body.readBytes())))
                    }
                }
            }
            // The whole ciphertext is hashed and compared; a mismatch discards it. When no hash is
            // stored, this check is skipped.
            if (t.cipherSha256 != null && sha256Hex(part) != t.cipherSha256) {
                part.delete()
                return unavailable(messageId)
            }
            // Decrypting into "<id>.part" and then moving it means the id-named file only appears
            // after a complete decryption.
            val plain = files.file(FileArea.MEDIA, "$messageId.part")
            FileInputStream(part).buffered().use { fin -> FileOutputStream(plain).buffered().use { fout -> StreamCipher.decrypt(fin, fout, key) } }
            moveFile(plain, files.file(FileArea.MEDIA, messageId))
            part.delete()
            // Built from t, which was read before the download; the row now points at the
            // plaintext under the message id.
            store.upsertTransfer(t.copy(state = "ready", bytesDone = t.totalBytes, localPath = messageId))
            // The server is told about the download only after the local row is "ready".
            core.http.unit(HttpMethod.POST, ApiPaths.blobDownloaded(t.blobId))
            return Outcome.Ok(Unit)
        } catch (e: CancellationException) {
            // NonCancellable lets the store write run in a cancelled coroutine before the
            // cancellation is rethrown.
            withContext(NonCancellable) {
                transferOf(messageId)?.let { store.upsertTransfer(it.copy(state = "remote")) }
            }
            throw e
        } catch (e: IOException) {
            // The partial cipher file is kept, so the next attempt resumes with a range request.
            transferOf(messageId)?.let { store.upsertTransfer(it.copy(state = "remote")) }
            return Outcome.Err(ZvonError.Network)
        } catch (e: CryptoException) {
            // A decryption failure means the data cannot be used, so the ciphertext is deleted and
            // the transfer is marked unavailable.
            part.delete()
            return unavailable(messageId)
        }
    }

    // Marks the stored transfer (if any) as unavailable and reports it as not found.
    private suspend fun unavailable(messageId: String): Outcome<Unit> {
        // With no row, nothing is written, but the result is still NotFound.
        transferOf(messageId)
            ?.copy(state = "unavailable")
            ?.let { store.upsertTransfer(it) }
        return Outcome.Err(ZvonError.NotFound)
    }

    override suspend fun cancel(messageId: String) {
        // The download entry is only cancelled here; download's finally block removes it.
        downloads[messageId]?.cancel()
        // Without a tracked upload job, the method returns before touching the transfer row.
        val job = uploads.remove(messageId) ?: return
        job.cancel()
        val t = transferOf(messageId) ?: return
        // An upload still in "uploading" becomes "failed", which is the state restartUpload
        // requires.
        if (t.upload && t.state == "uploading") {
            store.upsertTransfer(t.copy(state = "failed"))
            core.chats.onSendFailed(messageId)
        }
    }

    /**
     * Null when there is no transfer row or its file is missing.
     */
    override suspend fun localFile(messageId: String): File? =
        transferOf(messageId)?.let { plainFile(it) }

    // Cancels any running upload or download and removes the local plaintext,
    // the up/down ciphertext files and the stored transfer row.
    suspend fun forget(messageId: String) {
        // Jobs are cancelled before their files are deleted.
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
        // Only our own uploads that have received a blob id have a server blob to delete.
        if (t.upload && t.blobId.isNotEmpty()) core.directory.deleteBlob(t.blobId)
    }
}
