package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.MediaKind

import java.io.File

/**
 * A media file prepared for sending: the file on disk, its meta
 * (width/height/duration/thumbnail), mime, kind and whether [file] is the
 * original file.
 */
public class PreparedMedia(
    public val file: File,
    public val kind: MediaKind,
    public val mime: String,
    public val width: Int,
    public val height: Int,
    public val durationMs: Long?,
    public val thumbnailJpeg: ByteArray,
    public val original: Boolean,
)
