/*
 * Maps each admin action onto an HTTP request through core.http and turns JSON responses into
 * client API types. Reads use core.http.call with a lambda that decodes the response body. Actions
 * with no result use core.http.unit. Paths come from ApiPaths, except the two list endpoints,
 * which use literal strings. Only users() reads shared state: it reads core.record to mark the
 * signed-in user.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.AdminApi
import dev.syvanex.zvonilka.client.core.api.AdminUser
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.InviteInfo
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ResetLink
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.AdminUsersResponse
import dev.syvanex.zvonilka.protocol.InvitesResponse
import dev.syvanex.zvonilka.protocol.ResetLinkResponse
import dev.syvanex.zvonilka.protocol.SetAdminRequest
import dev.syvanex.zvonilka.protocol.protocolJson

/** Admin surface: roster, password reset, block/unblock, delete, role, invites. */
internal class AdminImpl(
    private val core: Core,
) : AdminApi {
    /**
     * The Outcome comes from core.http.call, and the list mapping runs inside the lambda given to
     * it, where the body bytes are turned into text and parsed with protocolJson.
     */
    override suspend fun users(): Outcome<List<AdminUser>> =
        core.http.call(
            HttpMethod.GET,
            "/api/v1/admin/users",
        ) { r ->
            val meId = core.record?.userId
            // meId is read once per response, before mapping; if core.record is null (no signed-in
            // record), meId is null, so isMe stays false for every user, because userId is never
            // null here.
            protocolJson.decodeFromString(AdminUsersResponse.serializer(), r.body.decodeToString())
                .users.map {
                    // The seven fields are passed by position, so their order must match the
                    // AdminUser constructor; only isMe is named.
                    AdminUser(
                        it.userId,
                        it.login,
                        it.nickname,
                        it.isAdmin,
                        it.status,
                        it.invitedByNickname,
                        it.createdAtMs,
                        isMe = it.userId == meId,
                    )
                }
        }

    override suspend fun resetLink(userId: String): Outcome<ResetLink> =
        core.http.call(
            HttpMethod.POST,
            ApiPaths.adminReset(userId),
        ) {
            // The response has its own protocol type, and only url and expiresAtMs are copied into
            // ResetLink.
            protocolJson.decodeFromString(ResetLinkResponse.serializer(), it.body.decodeToString())
                .let { r -> ResetLink(r.url, r.expiresAtMs) }
        }

    /**
     * block and unblock both POST with no body and differ only in the path that ApiPaths builds
     * from the user id.
     */
    override suspend fun block(userId: String): Outcome<Unit> = core.http.unit(HttpMethod.POST, ApiPaths.adminBlock(userId))

    override suspend fun unblock(userId: String): Outcome<Unit> = core.http.unit(HttpMethod.POST, ApiPaths.adminUnblock(userId))

    /**
     * Removal uses DELETE on the user's own admin path, while role changes go to a separate
     * ApiPaths.adminRole path.
     */
    override suspend fun delete(userId: String): Outcome<Unit> = core.http.unit(HttpMethod.DELETE, ApiPaths.adminUser(userId))

    /**
     * The same PUT both grants and removes admin, chosen by the admin flag, which is serialized as
     * the SetAdminRequest JSON body.
     */
    override suspend fun setAdmin(
        userId: String,
        admin: Boolean,
    ): Outcome<Unit> =
        core.http.unit(
            HttpMethod.PUT,
            ApiPaths.adminRole(userId),
            protocolJson.encodeToString(SetAdminRequest.serializer(), SetAdminRequest(admin)),
        )

    override suspend fun invites(): Outcome<List<InviteInfo>> =
        core.http.call(
            HttpMethod.GET,
            "/api/v1/admin/invites",
        ) {
            // An empty invites array gives an empty list, and each invite keeps four fields passed
            // by position in InviteInfo's constructor order.
            protocolJson.decodeFromString(InvitesResponse.serializer(), it.body.decodeToString())
                .invites
                .map { i -> InviteInfo(i.inviteId, i.createdByNickname, i.createdAtMs, i.expiresAtMs) }
        }

    override suspend fun revokeInvite(inviteId: String): Outcome<Unit> =
        core.http.unit(HttpMethod.DELETE, ApiPaths.adminInvite(inviteId))
}
