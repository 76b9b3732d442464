/*
 * Serializable request body that carries a single group role value.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SetRoleRequest(val role: GroupRole)
