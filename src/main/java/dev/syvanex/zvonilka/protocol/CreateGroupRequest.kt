/*
 * Serializable request that creates a group from the listed member user ids.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequest(val memberUserIds: List<String>)
