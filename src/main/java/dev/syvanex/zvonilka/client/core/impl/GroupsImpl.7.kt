package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.protocol.GroupsResponse
import dev.syvanex.zvonilka.protocol.protocolJson
import kotlinx.coroutines.flow.first
import java.util.concurrent.ConcurrentHashMap

internal class GroupsImpl(private val core: Core) : GroupsApi {

    /** Group ids being left by this client; no removal line is shown for them. */
    private val leaving = ConcurrentHashMap.newKeySet<String>()

    /**
     * The current user is no longer a member of a group. Drop the user from the stored
     * member list, mark the group inert and surface a system line unless this client
     * is leaving the group itself.
     */
    suspend fun onRemoved(groupId: String) {
        // Without a signed-in record there is no user id to filter out of the members.
        val me = core.record ?: return
        val current = store.group(groupId) ?: return
        // Makes repeated removals a no-op, so refresh and a removal event for the same group store
        // and announce it only once.
        if (!current.isMember) return // already inert
        store.upsertGroup(
            current.copy(
                members = current.members.filterNot { it.userId == me.userId },
                isMember = false,
                updatedAt = core.now(),
            ),
        )
        // Leaving is initiated by this client, so the removal line is suppressed for groups in
        // leaving; server-driven removals still show it.
        if (groupId !in leaving) {
            core.chats.systemLine(ChatId.group(groupId), SystemEvent.YouWereRemoved)
        }
    }

    // ---- reconciliation ----

    /** Pull authoritative group state; local groups the server no longer lists are treated as removed. */
    suspend fun refresh() {
        if (core.record == null) return
        val resp = core.http.call(HttpMethod.GET, "/api/v1/groups") {
            protocolJson.decodeFromString(GroupsResponse.serializer(), it.body.decodeToString())
        } as? Outcome.Ok ?: return
        // A missing groups list returns before reconciling, so local groups are never marked
        // removed on an empty body.
        val groups = resp.value?.groups ?: return
        for (g in groups) onGroup(g)
        val serverIds = groups.map { it.groupId }.toSet()
        val localGroups = store.observeGroups().first()
        for (local in localGroups) {
            // Runs after every server group has been applied, so a local group is treated as
            // removed only when the server list omits its id; a group the server still lists keeps
            // its membership.
            if (local.isMember && local.groupId !in serverIds) onRemoved(local.groupId)
        }
    }
}
