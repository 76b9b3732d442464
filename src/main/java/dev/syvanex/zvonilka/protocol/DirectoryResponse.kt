/*
 * Serializable reply carrying an etag string alongside a list of UserDto entries.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryResponse(val etag: String, val users: List<UserDto>)
