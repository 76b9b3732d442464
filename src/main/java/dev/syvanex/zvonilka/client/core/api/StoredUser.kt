/*
 * Holds one user record with nullable key and avatar fields; its generated equals compares the
 * ByteArray fields by reference.
 */
package dev.syvanex.zvonilka.client.core.api

data class StoredUser(
    val userId: String,
    val nickname: String,
    val isAdmin: Boolean,
    val status: String,
    val deviceId: String?,
    val x25519: ByteArray?,
    val ed25519: ByteArray?,
    val avatarBlobId: String?,
    val avatarKey: ByteArray?,
    val avatarSha256: String?,
    val avatarPath: String?,
    val updatedAtMs: Long,
)
