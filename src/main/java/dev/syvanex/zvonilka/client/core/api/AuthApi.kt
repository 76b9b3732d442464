/*
 * Declares the account flows: invite check and registration, login, password change, link-based
 * reset, starting a fresh account and logout; every call but logout wraps its result in an
 * Outcome.
 */
package dev.syvanex.zvonilka.client.core.api

import kotlinx.coroutines.flow.StateFlow

interface AuthApi {
    /** Надо ли попросить пароль вместо тихого открытия. */
    val needsRestore: StateFlow<Boolean>

    suspend fun checkInvite(token: String): Outcome<InviteCheck>

    suspend fun register(inviteToken: String, login: String, password: String, nickname: String): Outcome<Me>

    suspend fun login(login: String, password: String): Outcome<LoginResult>

    /** Новая учётка взамен утраченной. */
    suspend fun startFresh(): Outcome<Unit>

    suspend fun changePassword(oldPassword: String, newPassword: String): Outcome<Unit>

    suspend fun checkResetLink(token: String): Outcome<String>

    suspend fun resetPassword(token: String, newPassword: String): Outcome<String>

    /**
     * Returns nothing, so callers get no Outcome to check after logout.
     */
    suspend fun logout()
}
