package dev.syvanex.zvonilka.feature.media

import android.net.Uri

/**
 * Adapts [MediaPreparer], which works on [Uri]s, to the VM's [MediaWork]
 * seam, which works on strings.
 */
fun MediaPreparer.asWork(): MediaWork = object : MediaWork {
    // Each call parses the string afresh, so callers must pass a string form of a Uri.
    override suspend fun probe(contentUri: String) = this@asWork.probe(Uri.parse(contentUri))
    override fun freeBytes() = this@asWork.freeBytes()
    override suspend fun prepare(contentUri: String, original: Boolean): PrepareResult =
        this@asWork.prepare(Uri.parse(contentUri), original)
    // The rendered Uri goes back as its string form so the VM never handles Uri.
    override suspend fun renderCrop(contentUri: String, crop: CropSpec): String =
        this@asWork.renderCrop(Uri.parse(contentUri), crop).toString()
    // Keys are parsed as Uris, so they must be strings this adapter produced.
    override fun discard(key: String) = this@asWork.discard(Uri.parse(key))
}
