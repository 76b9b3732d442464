/*
 * Describes one release as serializable fields: version code and name, size in bytes, sha256
 * string, notes, download URL and creation time in milliseconds.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseDto(
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String,
    val downloadUrl: String,
    val createdAtMs: Long,
)
