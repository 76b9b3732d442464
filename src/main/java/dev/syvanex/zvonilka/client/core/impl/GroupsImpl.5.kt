package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpResponse
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.protocolJson
import java.util.concurrent.ConcurrentHashMap

internal class GroupsImpl internal constructor(
    private val core: Core,
    private val leaving: ConcurrentHashMap.KeySetView<String, Boolean>,
) : GroupsApi {

    override suspend fun leave(groupId: String): Outcome<Unit> {
        // Without a session nothing is marked or sent.
        val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
        // Marks the group as being left until the request and local update are done.
        leaving.add(groupId)
        // On a failed request the group is unmarked before the error is returned, so a later leave
        // can retry.
        when (
            val r = core.http.unit(HttpMethod.POST, ApiPaths.groupLeave(groupId))
        ) {
            is Outcome.Err -> { leaving.remove(groupId); return r }
            is Outcome.Ok -> Unit
        }
        // Drops only the current user from the stored member list and clears isMember; if the
        // group isn't stored locally, nothing is updated but the call still succeeds.
        getStore().group(groupId)?.let { g ->
            getStore().upsertGroup(g.copy(members = g.members.filterNot { it.userId == me.userId }, isMember = false))
        }
        leaving.remove(groupId)
        return Outcome.Ok(Unit)
    }

    /** Fetches a group from the server if it isn't stored locally. */
    suspend fun ensure(groupId: String) {
        // A stored copy wins, so this never refreshes an existing group.
        if (getStore().group(groupId) != null) return
        val r = core.http.call<GroupDto?>(
            HttpMethod.GET,
            ApiPaths.group(groupId),
            decode = ::decodeGroup,
        )
        // Errors and a null body are ignored; only a decoded group reaches onGroup.
        if (r is Outcome.Ok) r.value?.let { onGroup(it) }
    }

    private fun decodeGroup(res: HttpResponse): GroupDto =
        protocolJson.decodeFromString(GroupDto.serializer(), res.body.decodeToString())
}
