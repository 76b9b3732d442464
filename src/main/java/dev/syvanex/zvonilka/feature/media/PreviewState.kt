package dev.syvanex.zvonilka.feature.media

import dev.syvanex.zvonilka.core.ui.camera.CameraProblem
import dev.syvanex.zvonilka.protocol.MediaKind

data class PreviewState(
    val items: List<PreviewItem> = emptyList(),
    val index: Int = 0,
    val original: Boolean = false,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val done: Boolean = false,
    val failed: Boolean = false,
    /** Free space passed to the size check. */
    val freeBytes: Long = Long.MAX_VALUE,
    /** Problems already known for items, keyed by item key. */
    val rejected: Map<String, MediaProblem> = emptyMap(),
    /** Camera problem, if any. */
    val cameraProblem: CameraProblem? = null,
) {
    /**
     * Null when items is empty or index is out of range, which makes problem null too.
     */
    val current: PreviewItem? get() = items.getOrNull(index)

    /** The problem preventing the item from being sent, if any. */
    val problem: MediaProblem? get() = current?.let(::problemOf)

    fun problemOf(item: PreviewItem): MediaProblem? {
        // Unreadable is checked first, so it overrides any stored rejection or size check for that
        // item.
        val info = item.info ?: return MediaProblem.Unreadable
        // A stored rejection takes precedence over the live limit check, which is recomputed with
        // the current original flag and free space.
        return rejected[item.key]
            ?: MediaLimits.check(info.kind, original, info.sizeBytes, info.durationMs, freeBytes)
    }

    /**
     * Only photos can be cropped, and never while a send is in progress.
     */
    val canCrop: Boolean get() = current?.info?.kind == MediaKind.PHOTO && !sending

    /** Sendable when there are items, nothing is loading or sending, and no item has a problem. */
    val canSend: Boolean
        get() = items.isNotEmpty() && !loading && !sending && items.none { problemOf(it) != null }
}
