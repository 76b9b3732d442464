package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/**
 * Public key bundle: an X25519 key for key agreement and an Ed25519 key for
 * signing.
 */
@Serializable
data class PublicKeysDto(val x25519: Bytes, val ed25519: Bytes)
