/*
 * Blob creation request; when decoded, missing recipients become an empty list and a missing
 * permanent flag becomes false.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CreateBlobRequest(
    val size: Long,
    val recipientUserIds: List<String> = emptyList(),
    val permanent: Boolean = false,
)
