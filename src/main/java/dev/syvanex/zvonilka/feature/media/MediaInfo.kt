package dev.syvanex.zvonilka.feature.media

import dev.syvanex.zvonilka.protocol.MediaKind

/** What we know about a picked source before deciding how to deliver it. */
data class MediaInfo(
    val kind: MediaKind,
    val mime: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long?,
)
