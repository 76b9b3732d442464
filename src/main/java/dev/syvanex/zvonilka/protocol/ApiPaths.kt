/*
 * Builds the REST, websocket and page paths as strings: fixed routes are constants, and routes
 * that carry an id or token are functions that interpolate it. All API routes start with PREFIX,
 * so changing it moves them together. The server-hosted pages and files at the end are rooted at
 * "/" instead.
 */
package dev.syvanex.zvonilka.protocol

/** Canonical REST paths. */
object ApiPaths {
    const val PREFIX = "/api/v1"

    // auth + me
    const val REGISTER = "$PREFIX/auth/register"
    const val LOGIN = "$PREFIX/auth/login"
    const val LOGOUT = "$PREFIX/auth/logout"
    const val PASSWORD = "$PREFIX/auth/password"
    const val RESET = "$PREFIX/auth/reset"
    /**
     * Reset tokens are checked under the /resets/ segment, which differs from the auth/reset path
     * used by RESET.
     */
    fun resetCheck(token: String) = "$PREFIX/resets/$token"
    const val ME = "$PREFIX/me"
    const val NICKNAME = "$PREFIX/me/nickname"
    const val KEYS = "$PREFIX/me/keys"
    const val PUSH = "$PREFIX/me/push"

    // directory
    const val USERS = "$PREFIX/users"

    // invitations
    const val INVITES = "$PREFIX/invites"
    /**
     * Shares the INVITES base, so the token is one segment deeper: inviteCheck("abc") gives
     * /api/v1/invites/abc.
     */
    fun inviteCheck(token: String) = "$PREFIX/invites/$token"

    // messaging (REST)
    const val MESSAGES = "$PREFIX/messages"
    const val ACK = "$PREFIX/messages/ack"
    const val PENDING = "$PREFIX/messages/pending"

    // groups
    const val GROUPS = "$PREFIX/groups"
    fun group(id: String) = "$PREFIX/groups/$id"
    fun groupMembers(id: String) = "$PREFIX/groups/$id/members"
    fun groupMember(id: String, userId: String) = "$PREFIX/groups/$id/members/$userId"
    /**
     * Arguments are interpolated as given, with no encoding, so ids must already be path-safe;
     * groupMemberRole("g1", "u2") yields /api/v1/groups/g1/members/u2/role.
     */
    fun groupMemberRole(id: String, userId: String) = "$PREFIX/groups/$id/members/$userId/role"
    fun groupLeave(id: String) = "$PREFIX/groups/$id/leave"

    // calls
    const val CALLS = "$PREFIX/calls"
    const val TURN = "$PREFIX/turn"
    fun call(id: String) = "$PREFIX/calls/$id"
    fun callInvite(id: String) = "$PREFIX/calls/$id/invite"
    fun callJoin(id: String) = "$PREFIX/calls/$id/join"
    fun callLeave(id: String) = "$PREFIX/calls/$id/leave"

    // encrypted attachments
    const val BLOBS = "$PREFIX/blobs"
    fun blob(id: String) = "$PREFIX/blobs/$id"
    fun blobStatus(id: String) = "$PREFIX/blobs/$id/status"
    /**
     * The Int index is written in decimal: blobChunk("b", 3) gives /api/v1/blobs/b/chunks/3.
     */
    fun blobChunk(id: String, index: Int) = "$PREFIX/blobs/$id/chunks/$index"
    fun blobDownloaded(id: String) = "$PREFIX/blobs/$id/downloaded"

    // admin
    const val ADMIN_INVITES = "$PREFIX/admin/invites"
    const val ADMIN_USERS = "$PREFIX/admin/users"
    fun adminUser(id: String) = "$PREFIX/admin/users/$id"
    fun adminReset(id: String) = "$PREFIX/admin/users/$id/reset"
    fun adminBlock(id: String) = "$PREFIX/admin/users/$id/block"
    fun adminUnblock(id: String) = "$PREFIX/admin/users/$id/unblock"
    fun adminRole(id: String) = "$PREFIX/admin/users/$id/admin"
    fun adminInvite(id: String) = "$PREFIX/admin/invites/$id"

    // app updates
    const val APP_LATEST = "$PREFIX/app/latest"

    // websocket
    const val WS = "$PREFIX/ws"

    // server-hosted pages + files
    fun invitePage(token: String) = "/i/$token"
    /**
     * These pages and files do not use PREFIX and sit directly under the server root.
     */
    fun resetPage(token: String) = "/r/$token"
    const val APK_DOWNLOAD = "/download/zvonilka.apk"
    const val ASSET_LINKS = "/.well-known/assetlinks.json"
}
