package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpResponse
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.crypto.CryptoException
import dev.syvanex.zvonilka.crypto.StreamCipher
import dev.syvanex.zvonilka.protocol.ApiPaths
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class MediaImpl(private val core: Core) : MediaApi {

    /**
     * Download + decrypt one message's blob, resuming a partial cipher file with a range request.
     * On cancellation or network failure the transfer falls back to "remote".
     */
    private suspend fun downloadNow(messageId: String): Outcome<Unit> {
        val t = transferOf(messageId) ?: return Outcome.Err(ZvonError.NotFound)
        if (plainFile(t) != null && (t.state == "ready" || t.state == "uploaded")) return Outcome.Ok(Unit)
        if (t.state == "unavailable") return Outcome.Err(ZvonError.NotFound)
        val key = t.fileKey ?: return Outcome.Err(ZvonError.NotFound)
        val part = getFiles().file(FileArea.CIPHER, "$messageId.down")
        try {
            var offset = if (part.isFile) part.length() else 0L
            getStore().upsertTransfer(t.copy(state = "downloading", transferredBytes = offset))
            val headers = if (offset > 0) mapOf("range" to "bytes=$offset-") else emptyMap()
            core.transport.openStream(core.http.request(HttpMethod.GET, ApiPaths.blob(t.blobId), headers = headers)).use { s ->
                when (s.status) {
                    200, 206 -> {
                        val resumed = s.status == 206
                        // A 200 means the server sent the whole blob despite any range, so
                        // counting restarts at zero and the partial file is overwritten rather
                        // than appended to.
                        if (!resumed) offset = 0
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
                                    // The record is reloaded before each update so that fields
                                    // changed elsewhere during the download are not overwritten
                                    // with the stale copy.
                                    transferOf(messageId)?.let { getStore().upsertTransfer(it.copy(transferredBytes = offset)) }
                                }
                            }
                        }
                    }
                    // Range not satisfiable: the cipher file is already complete.
                    416 -> Unit
                    403, 404 -> {
                        part.delete()
                        return unavailable(messageId)
                    }
                    else -> {
                        getStore().upsertTransfer(t.copy(state = "remote"))
                        return Outcome.Err(core.http.error(HttpResponse(s.status, s.headers, s.body.readBytes())))
                    }
                }
            }
            // The whole cipher file is hashed, resumed bytes included, so a bad earlier segment is
            // caught and the download restarts from scratch.
            if (t.cipherSha256 != null && sha256Hex(part) != t.cipherSha256) {
                part.delete()
                return unavailable(messageId)
            }
            // Decrypting into a separate file and then moving it means the final media name only
            // ever holds a complete plaintext.
            val plain = getFiles().file(FileArea.MEDIA, "$messageId.part")
            FileInputStream(part).buffered().use { fin -> FileOutputStream(plain).buffered().use { fout -> StreamCipher.decrypt(fin, fout, key) } }
            moveFile(plain, getFiles().file(FileArea.MEDIA, messageId))
            part.delete()
            getStore().upsertTransfer(t.copy(state = "ready", transferredBytes = t.totalBytes, fileId = messageId))
            core.http.unit(HttpMethod.POST, ApiPaths.blobDownloaded(t.blobId))
            return Outcome.Ok(Unit)
        } catch (e: CancellationException) {
            // A cancelled coroutine cannot run suspending calls normally, so the state reset runs
            // in NonCancellable before the cancellation is rethrown.
            withContext(NonCancellable) {
                transferOf(messageId)?.let { getStore().upsertTransfer(it.copy(state = "remote")) }
            }
            throw e
        } catch (e: IOException) {
            // The partial cipher file is kept here, so the next attempt resumes from its length
            // with a range request.
            transferOf(messageId)?.let { getStore().upsertTransfer(it.copy(state = "remote")) }
            return Outcome.Err(ZvonError.Network)
        } catch (e: CryptoException) {
            // A failed decrypt also drops the cipher file, so a retry never reuses the same bytes.
            part.delete()
            return unavailable(messageId)
        }
    }
}
