/*
 * One group member's user id, role string and join time in milliseconds.
 */
package dev.syvanex.zvonilka.client.core.api

data class StoredGroupMember(
    val userId: String,
    val role: String,
    val joinedAtMs: Long,
)
