/*
 * Holds a message's media metadata as a value whose equality and hash compare the thumbnail bytes
 * by content rather than by array reference.
 */
package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.MediaKind

/**
 * Media meta of a message. Equality compares [thumbnailJpeg] by content.
 */
public class MessageMedia(
    public val kind: MediaKind,
    public val mime: String,
    public val width: Int,
    public val height: Int,
    public val durationMs: Long?,
    public val sizeBytes: Long,
    public val thumbnailJpeg: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is MessageMedia &&
            kind == other.kind && mime == other.mime && width == other.width &&
            height == other.height && durationMs == other.durationMs &&
            sizeBytes == other.sizeBytes &&
            thumbnailJpeg.contentEquals(other.thumbnailJpeg)

    /**
     * Mixes only kind, size and thumbnail content; all three also take part in equals, so equal
     * instances always hash equally.
     */
    override fun hashCode(): Int = (kind.hashCode() * 31 + sizeBytes.hashCode()) * 31 +
        thumbnailJpeg.contentHashCode()

    /**
     * Leaves out duration and thumbnail bytes; a 640 by 480 item prints its size as "640x480".
     */
    override fun toString(): String = "MessageMedia($kind, $mime, ${width}x$height, $sizeBytes B)"
}
