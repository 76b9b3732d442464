package dev.syvanex.zvonilka.client.core.api

/** Release manifest for the in-app updater. */
data class Release(
    val versionCode: Int,
    val versionName: String,
    /** Size in bytes. */
    val sizeBytes: Long,
    /** SHA-256 of the download. */
    val sha256: String,
    val notes: String,
    val downloadUrl: String,
)
