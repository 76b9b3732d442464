/*
 * Serializable set of four fixed reasons, which kotlinx.serialization encodes by their constant
 * names by default.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class RevokeReason { REPLACED, PASSWORD_RESET, BLOCKED, DELETED }
