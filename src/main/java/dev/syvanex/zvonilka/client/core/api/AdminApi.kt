/*
 * Declares suspending admin operations on the instance's users and invites; each call wraps its
 * result, whether a list, a link or Unit, in an Outcome.
 */
package dev.syvanex.zvonilka.client.core.api

/** Управление пользователями: админские операции. */
interface AdminApi {

    suspend fun users(): Outcome<List<AdminUser>>

    /**
     * The admin flag is the new value: true grants, false revokes.
     */
    suspend fun setAdmin(userId: String, admin: Boolean): Outcome<Unit>

    suspend fun block(userId: String): Outcome<Unit>

    suspend fun unblock(userId: String): Outcome<Unit>

    suspend fun delete(userId: String): Outcome<Unit>

    /** Ссылка сброса пароля пользователя. */
    suspend fun resetLink(userId: String): Outcome<ResetLink>

    suspend fun invites(): Outcome<List<InviteInfo>>

    suspend fun revokeInvite(inviteId: String): Outcome<Unit>
}
