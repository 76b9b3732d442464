/*
 * Serializable message that carries a single login string, with kotlinx.serialization handling
 * encoding and decoding.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(val login: String)
