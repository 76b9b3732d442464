package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.FileArea
import dev.syvanex.zvonilka.client.core.api.FileStore
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.MediaApi
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.ZvonError
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class MediaImpl(private val core: Core) : MediaApi {

    private val uploads = ConcurrentHashMap<String, Job>()
    private val downloads = ConcurrentHashMap<String, Deferred<Outcome<Unit>>>()

    /**
     * Read through core on every access rather than cached.
     */
    private val store: LocalStore get() = core.store
    private val files: FileStore get() = core.files

    /** The persisted transfer for [messageId], or null when none has started. */
    suspend fun transferOf(messageId: String): StoredTransfer? =
        store.observeTransfer(messageId).first()

    /**
     * The file check runs once per stored emission, so a file removed from disk shows only after
     * the store emits again.
     */
    override fun transfer(messageId: String): Flow<MediaTransferState> =
        store.observeTransfer(messageId).map { state(it) }

    /**
     * Null when no local path is recorded or the path no longer names a regular file, so a deleted
     * or moved file is never reported as ready.
     */
    private fun plainFile(t: StoredTransfer): File? =
        t.localPath?.let { files.file(FileArea.MEDIA, it) }?.takeIf { it.isFile }

    internal fun state(t: StoredTransfer?): MediaTransferState {
        if (t == null) return MediaTransferState.Unavailable
        // Unrecognized state strings map to Unavailable, and "failed" always reports a network
        // error whatever the stored cause.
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
}
