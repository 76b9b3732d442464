package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BlobDto(val blobId: String, val complete: Boolean, val chunksDone: Int)
