/*
 * Serializable avatar entry: a blob id, key bytes, a sha256 string and a file.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.protocol.Bytes
import dev.syvanex.zvonilka.protocol.BytesSerializer
import kotlinx.serialization.Serializable

/**
 * Only key needs BytesSerializer; the other fields are plain strings.
 */
@Serializable
internal data class AvatarRecord(
    val blobId: String,
    @Serializable(BytesSerializer::class)
    val key: Bytes,
    val sha256: String,
    val file: String,
)
