/*
 * Immutable group record with avatar fields, members and millisecond timestamps.
 */
package dev.syvanex.zvonilka.client.core.api

/**
 * Generated equals compares avatarKey by array reference, not content.
 */
data class StoredGroup(
    val groupId: String,
    val name: String,
    val avatarBlobId: String?,
    val avatarKey: ByteArray?,
    val avatarSha256: String?,
    val avatarPath: String?,
    val members: List<StoredGroupMember>,
    val isMember: Boolean,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
