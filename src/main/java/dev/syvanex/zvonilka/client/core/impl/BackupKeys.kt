/*
 * Serializable pairing of a user id with identity bytes and an optional avatar.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.protocol.Bytes
import dev.syvanex.zvonilka.protocol.BytesSerializer
import kotlinx.serialization.Serializable

/**
 * avatar defaults to null, so input missing that field still decodes.
 */
@Serializable
internal data class BackupKeys(
    val userId: String,
    @Serializable(BytesSerializer::class)
    val identity: Bytes,
    val avatar: String? = null,
)
