package dev.syvanex.zvonilka.feature.media

import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.MediaKind
import kotlin.math.min

/**
 * The size ceilings for outgoing media, checked before any encoding starts and
 * again on the prepared file.
 */
internal object MediaLimits {
    // Audio bitrate assumed for a compressed video, in bits per second.
    const val AUDIO_BITRATE_ESTIMATE = 128_000

    /**
     * A photo that isn't sent as original is expected to weigh no more than this once prepared;
     * smaller sources count at their own size.
     */
    private const val PHOTO_COMPRESSED_ESTIMATE = 8_000_000L

    /**
     * What a video is expected to weigh once compressed: audio at 128 kbps plus
     * video at 2 Mbps over its duration. A video already smaller than this
     * goes out as-is, hence the min.
     */
    fun estimateCompressedVideoBytes(
        durationMs: Long,
        sourceBytes: Long,
    ): Long = min(sourceBytes, (AUDIO_BITRATE_ESTIMATE + VideoTranscode.VIDEO_BITRATE) * durationMs / 8 / 1000)

    /** Null when the source fits. */
    fun check(
        kind: MediaKind,
        original: Boolean,
        sourceBytes: Long,
        durationMs: Long?,
        freeBytes: Long,
    ): MediaProblem? {
        // Originals are capped at 1 GiB.
        if (original && sourceBytes > Limits.MEDIA_ORIGINAL_MAX_BYTES) {
            return MediaProblem.FileTooLarge
        }
        // Expected size of what will be written: originals as-is, videos by bitrate over duration,
        // photos by the cap. A video with no duration counts as zero bytes here, so only
        // checkPrepared can reject it.
        val output =
            when {
                original -> sourceBytes
                // For example, 60 s at 2.128 Mbps gives 2,128,000 × 60,000 / 8 / 1000 = 15,960,000
                // bytes.
                kind == MediaKind.VIDEO -> estimateCompressedVideoBytes(durationMs ?: 0, sourceBytes)
                else -> min(sourceBytes, PHOTO_COMPRESSED_ESTIMATE)
            }
        // Compressed videos are capped at 200 MiB.
        if (!original && kind == MediaKind.VIDEO && output > Limits.MEDIA_COMPRESSED_VIDEO_MAX_BYTES) {
            return MediaProblem.VideoTooLarge
        }
        // Require room for twice the expected output.
        if (freeBytes < 2 * output) return MediaProblem.NoSpace
        return null
    }

    /** The same ceilings, applied to the delivered file rather than the pick. */
    fun checkPrepared(
        kind: MediaKind,
        original: Boolean,
        bytes: Long,
    ): MediaProblem? =
        when {
            original && bytes > Limits.MEDIA_ORIGINAL_MAX_BYTES -> MediaProblem.FileTooLarge
            // Photos have no prepared ceiling here; only their pre-check estimate is capped.
            !original && kind == MediaKind.VIDEO && bytes > Limits.MEDIA_COMPRESSED_VIDEO_MAX_BYTES -> MediaProblem.VideoTooLarge
            else -> null
        }
}
