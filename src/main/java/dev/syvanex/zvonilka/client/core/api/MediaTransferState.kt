/*
 * Models an attachment's local transfer as exactly one of six states: not yet fetched,
 * downloading, uploading, a ready local file, failed with an error, or unavailable.
 */
package dev.syvanex.zvonilka.client.core.api

import java.io.File

/** Прогресс/состояние локальной загрузки или выгрузки вложения. */
sealed interface MediaTransferState {
    data class NotDownloaded(val sizeBytes: Long) : MediaTransferState
    data class Downloading(val bytesDone: Long, val totalBytes: Long) : MediaTransferState
    data class Uploading(val bytesDone: Long, val totalBytes: Long) : MediaTransferState
    data class Ready(val file: File) : MediaTransferState
    data class Failed(val error: ZvonError) : MediaTransferState
    data object Unavailable : MediaTransferState
}
