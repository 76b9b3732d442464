package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.Payload
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

class MediaImpl(private val core: Core) : MediaApi {

    /** Recipients of a chat's blob: the peer of a direct chat, or all group members, except me. */
    private suspend fun blobRecipients(chatId: String): List<String> {
        val me = core.record?.userId
        val parsed = ChatId(chatId)
        val group = parsed.groupId
        val all =
            if (group != null) {
                // An unknown group yields no recipients.
                getStore().group(group)?.members?.map { it.userId } ?: emptyList()
            } else {
                listOfNotNull(parsed.peerUserId)
            }
        // If no record is loaded, me is null and no one is filtered out.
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
        val chunkSize = 4194304
        // Ceiling division, so a short tail gets its own chunk: 10 MiB gives 3 chunks (4, 4, 2
        // MiB). An empty file gives 0 chunks and returns Ok without any request.
        val total = ((size + chunkSize - 1) / chunkSize).toInt()
        try {
            RandomAccessFile(file, "r").use { raf ->
                for (i in from until total) {
                    // Widened to Long before multiplying so offsets past 2 GiB don't overflow Int.
                    val offset = i.toLong() * chunkSize
                    val length = minOf(chunkSize.toLong(), size - offset).toInt()
                    val buf = ByteArray(length)
                    raf.seek(offset)
                    raf.readFully(buf)
                    val request =
                        core.http.request(
                            HttpMethod.PUT,
                            ApiPaths.blobChunk(blobId, i),
                            body = buf,
                            contentType = "application/octet-stream",
                        )
                    val response = core.http.raw(request)
                    // Stops at the first non-2xx chunk; chunks before it stay sent.
                    if (response.status !in 200..299) {
                        return Outcome.Err(core.http.error(response))
                    }
                    // Reports the end offset of this chunk, so the count includes chunks before
                    // from that were skipped.
                    progress((offset + length))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming an error result.
            throw e
        } catch (e: IOException) {
            return Outcome.Err(ZvonError.Network)
        }
        return Outcome.Ok(Unit)
    }

    /** Put in the local store as an incoming transfer with nothing received yet. */
    suspend fun registerIncoming(p: Payload.Media) {
        getStore().upsertTransfer(
            StoredTransfer(
                messageId = p.messageId,
                blobId = p.blobId,
                isOutgoing = false,
                localPath = "remote",
                uploadedChunks = 0L,
                totalSize = p.size,
                fileKey = p.fileKey.toByteArray(),
                cipherSha256 = p.cipherSha256,
                localFileUri = null,
            ),
        )
    }

}
