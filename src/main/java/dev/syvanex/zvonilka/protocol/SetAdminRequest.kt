/*
 * Serializable message that carries a single Boolean admin flag.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SetAdminRequest(val isAdmin: Boolean)
