package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.protocol.AddMembersRequest
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.SetRoleRequest
import dev.syvanex.zvonilka.protocol.protocolJson

/**
 * Each call returns an Err unchanged and applies no local update unless the server call succeeds.
 */
class GroupsImpl(private val core: Core) : GroupsApi {

    /**
     * Only addMembers calls sendMeta after applying the returned group; removal and role changes
     * update the local group alone.
     */
    override suspend fun addMembers(groupId: String, userIds: List<String>): Outcome<Unit> =
        when (val r = core.http.call(HttpMethod.POST, ApiPaths.groupMembers(groupId),
            protocolJson.encodeToString(AddMembersRequest.serializer(), AddMembersRequest(userIds))
        ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }) {
            is Outcome.Err -> r
            is Outcome.Ok -> { onGroup(r.value); sendMeta(groupId); Outcome.Ok(Unit) }
        }

    override suspend fun removeMember(groupId: String, userId: String): Outcome<Unit> =
        when (val r = core.http.call(HttpMethod.DELETE, ApiPaths.groupMember(groupId, userId)) {
            // A 204 reply has no body to parse, so the mapper yields null instead of decoding an
            // empty string, which would fail.
            if (it.status == 204) null else protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString())
        }) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                // A 204 response carries no group, so there is nothing to update.
                r.value?.let { onGroup(it) }
                Outcome.Ok(Unit)
            }
        }

    override suspend fun setAdmin(groupId: String, userId: String, admin: Boolean): Outcome<Unit> {
        // The boolean maps onto two roles only, so passing false demotes the user to MEMBER
        // whatever role they held before.
        val role = if (admin) GroupRole.ADMIN else GroupRole.MEMBER
        return when (val r = core.http.call(HttpMethod.PUT, ApiPaths.groupMemberRole(groupId, userId),
            protocolJson.encodeToString(SetRoleRequest.serializer(), SetRoleRequest(role))
        ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }) {
            is Outcome.Err -> r
            is Outcome.Ok -> { onGroup(r.value); Outcome.Ok(Unit) }
        }
    }

}
