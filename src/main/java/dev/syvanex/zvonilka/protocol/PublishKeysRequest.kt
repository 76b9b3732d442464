/*
 * Serializable wrapper that carries one PublicKeysDto bundle under the field name keys.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PublishKeysRequest(val keys: PublicKeysDto)
