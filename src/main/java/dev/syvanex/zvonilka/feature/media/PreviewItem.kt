package dev.syvanex.zvonilka.feature.media

import dev.syvanex.zvonilka.protocol.MediaKind

/**
 * One selected file. [info] is null when the file could not be read — that item carries
 * [MediaProblem.Unreadable] and blocks sending.
 */
data class PreviewItem(
    val key: String,
    val info: MediaInfo?,
    val caption: String = "",
    val crop: CropSpec? = null,
    val croppedKey: String? = null,
) {
    /**
     * Falls back to the original key until a cropped copy exists, so the cropped file wins once
     * made.
     */
    val shownKey: String get() = croppedKey ?: key
    val isVideo: Boolean get() = info?.kind == MediaKind.VIDEO
}
