package dev.syvanex.zvonilka.client.core.api

import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Group chats: info, membership and admin operations.
 */
interface GroupsApi {
    /** Full group info for the info screen. */
    fun info(groupId: String): Flow<GroupInfo?>

    /** Rename the group. */
    suspend fun rename(groupId: String, name: String): Outcome<Unit>

    /** Promote or demote another member's admin role. */
    suspend fun setAdmin(groupId: String, userId: String, admin: Boolean): Outcome<Unit>

    /** Remove a member. */
    suspend fun removeMember(groupId: String, userId: String): Outcome<Unit>

    /** Leave the group. */
    suspend fun leave(groupId: String): Outcome<Unit>

    /** Set the avatar from [jpeg], null = remove. */
    suspend fun setAvatar(groupId: String, jpeg: File?): Outcome<Unit>

    /** Create a group with [memberUserIds] and an optional avatar. Returns the new groupId. */
    suspend fun create(name: String, memberUserIds: List<String>, avatarJpeg: File? = null): Outcome<String>

    /** Add users by id. */
    suspend fun addMembers(groupId: String, userIds: List<String>): Outcome<Unit>
}
