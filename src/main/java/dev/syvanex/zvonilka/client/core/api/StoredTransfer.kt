/*
 * Tracks one message blob's upload or download progress; equals compares fileKey by array
 * reference.
 */
package dev.syvanex.zvonilka.client.core.api

data class StoredTransfer(
    val messageId: String,
    val blobId: String,
    val upload: Boolean,
    val state: String,
    val bytesDone: Long,
    val totalBytes: Long,
    val fileKey: ByteArray?,
    val cipherSha256: String?,
    val localPath: String?,
)
