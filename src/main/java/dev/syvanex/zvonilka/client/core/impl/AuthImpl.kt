/*
 * Runs the account flows against the server's auth endpoints and turns each decoded response into
 * an Outcome, updating session state held in Core. Requests go through core.http with a lambda
 * that decodes the JSON body. Local Validator checks run first and return an error without a
 * request. Every successful sign-in follows the same order: signIn, then identity keys, then the
 * needsRestore flag, then afterLogin. The needsRestore flag links login to startFresh: login
 * leaves it true when the account has earlier keys this device lacks.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.InviteCheck
import dev.syvanex.zvonilka.client.core.api.LoginResult
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.crypto.IdentityKeys
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.AuthResponse
import dev.syvanex.zvonilka.protocol.ChangePasswordRequest
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.InviteCheckResponse
import dev.syvanex.zvonilka.protocol.InviteInvalidReason
import dev.syvanex.zvonilka.protocol.LoginRequest
import dev.syvanex.zvonilka.protocol.RegisterRequest
import dev.syvanex.zvonilka.protocol.ResetCheckResponse
import dev.syvanex.zvonilka.protocol.ResetPasswordRequest
import dev.syvanex.zvonilka.protocol.ResetPasswordResponse
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Account registration, login, password reset and logout. Login ends either with published keys
 *  ([LoginResult.needsRestore] false) or waiting for the account's earlier keys to be restored. */
internal class AuthImpl(private val core: Core) : AuthApi {

    /**
     * A read-only view of Core's flag. Login sets it true; register, startFresh and a completed
     * login set it false.
     */
    override val needsRestore: StateFlow<Boolean> = core.needsRestore.asStateFlow()

    override suspend fun checkInvite(token: String): Outcome<InviteCheck> {
        // The token is trimmed, so whitespace around a pasted token does not change the looked-up
        // path.
        val r = core.http.call(HttpMethod.GET, ApiPaths.inviteCheck(token.trim()), null, false) {
            protocolJson.decodeFromString<InviteCheckResponse>(it.body.decodeToString())
        }
        // A valid answer with missing fields still succeeds: a null nickname becomes an empty
        // string and a null expiry becomes 0L. An invalid answer without a reason is reported as
        // NOT_FOUND.
        return when (r) {
            is Outcome.Err -> r
            is Outcome.Ok ->
                if (r.value.valid) Outcome.Ok(InviteCheck(inviterNickname = r.value.inviterNickname.orEmpty(), expiresAtMs = r.value.expiresAtMs ?: 0L))
                else Outcome.Err(ZvonError.InviteInvalid(r.value.reason ?: InviteInvalidReason.NOT_FOUND))
        }
    }

    override suspend fun register(
        inviteToken: String,
        login: String,
        password: String,
        nickname: String,
    ): Outcome<Me> {
        // Rejected locally, before any network call.
        (Validator.login(login) ?: Validator.password(password) ?: Validator.nickname(nickname))?.let {
            // The elvis chain reports only the first failing check, in the order login, password,
            // nickname.
            return Outcome.Err(it.toError())
        }

        // Keys are made before the request so their public part can travel in RegisterRequest.
        // They are stored locally only after the server accepts.
        val keys = IdentityKeys.generate()
        val r = core.http.call(
            HttpMethod.POST,
            "/api/v1/auth/register",
            protocolJson.encodeToString(
                RegisterRequest(
                    inviteToken = inviteToken.trim(),
                    login = Validator.normalizeLogin(login),
                    password = password,
                    nickname = Validator.normalizeName(nickname),
                    keys = keys.publicDto(),
                ),
            ),
            false,
        ) { protocolJson.decodeFromString<AuthResponse>(it.body.decodeToString()) }
        // On failure the new keys are discarded and no session state has changed.
        if (r is Outcome.Err) return r
        val auth = (r as Outcome.Ok<AuthResponse>).value
        core.signIn(auth)
        core.setIdentity(keys)
        core.setNeedsRestore(false)
        core.afterLogin()
        // The !! assumes signIn has set the record. A null here throws instead of returning an
        // Err.
        return Outcome.Ok(core.record!!.toMe())
    }

    override suspend fun login(login: String, password: String): Outcome<LoginResult> {
        // The login is normalized the same way as in register, so both requests send the same form
        // of the name.
        val r = core.http.call(
            HttpMethod.POST,
            "/api/v1/auth/login",
            protocolJson.encodeToString(LoginRequest(Validator.normalizeLogin(login), password)),
            false,
        ) { protocolJson.decodeFromString<AuthResponse>(it.body.decodeToString()) }
        // The server refuses a blocked account's login as FORBIDDEN.
        if (r is Outcome.Err) return if (r.error == ZvonError.Forbidden) Outcome.Err(ZvonError.AccountBlocked) else r
        // The Err branch returned above, so r can only be Ok here.
        val auth = (r as Outcome.Ok<AuthResponse>).value
        core.signIn(auth)

        // Example: a device with stored keys reuses them. A new device on an account with
        // previousKeys stops for restore. A new device on an account without them generates keys.
        val local = core.identity
        val keys = when {
            // This device already holds keys.
            local != null -> local
            // The account has earlier keys this device lacks. No new ones are made here: the caller
            // has to restore them or start fresh first.
            auth.previousKeys != null -> {
                // Nothing is published and afterLogin is not run. The session stays signed in but
                // incomplete until startFresh or a restore.
                core.setNeedsRestore(true)
                return Outcome.Ok(LoginResult(core.record!!.toMe(), needsRestore = true))
            }
            // No earlier keys: make and store new ones.
            else -> IdentityKeys.generate().also { core.setIdentity(it) }
        }

        // A failed publish returns before needsRestore and afterLogin are touched.
        when (val published = core.publishKeys(keys)) {
            is Outcome.Err -> return published
            is Outcome.Ok -> Unit
        }
        core.setNeedsRestore(false)
        core.afterLogin()
        return Outcome.Ok(LoginResult(core.record!!.toMe(), needsRestore = false))
    }

    override suspend fun startFresh(): Outcome<Unit> {
        // It relies on an existing signed-in record, such as one left by a login that returned
        // needsRestore true.
        if (core.record == null) return Outcome.Err(ZvonError.NotLoggedIn)
        val keys = IdentityKeys.generate()
        when (val published = core.publishKeys(keys)) {
            is Outcome.Err -> return published
            is Outcome.Ok -> Unit
        }
        // Unlike login, keys are stored only after the server accepts them, so a failed publish
        // keeps the earlier local identity.
        core.setIdentity(keys)
        core.setNeedsRestore(false)
        core.afterLogin()
        return Outcome.Ok(Unit)
    }

    override suspend fun checkResetLink(token: String): Outcome<String> {
        val r = core.http.call(HttpMethod.GET, ApiPaths.resetCheck(token.trim()), null, false) {
            protocolJson.decodeFromString<ResetCheckResponse>(it.body.decodeToString())
        }
        return when (r) {
            is Outcome.Err -> r
            is Outcome.Ok -> {
                val login = r.value.login
                // A false valid flag and a missing login both count as LinkInvalid.
                if (login == null || !r.value.valid) Outcome.Err(ZvonError.LinkInvalid) else Outcome.Ok(login)
            }
        }
    }

    override suspend fun resetPassword(token: String, newPassword: String): Outcome<String> {
        // The error is tied to FormField.NEW_PASSWORD instead of the validator's default field.
        Validator.password(newPassword, FormField.NEW_PASSWORD)?.let { return Outcome.Err(it.toError()) }
        // On success the result is the login named in the server's response.
        return core.http.call(
            HttpMethod.POST,
            "/api/v1/auth/reset",
            protocolJson.encodeToString(ResetPasswordRequest(token = token.trim(), newPassword = newPassword)),
            false,
        ) { protocolJson.decodeFromString<ResetPasswordResponse>(it.body.decodeToString()).login }
    }

    override suspend fun changePassword(oldPassword: String, newPassword: String): Outcome<Unit> {
        Validator.password(newPassword, FormField.NEW_PASSWORD)?.let { return Outcome.Err(it.toError()) }
        // Only the new password is validated locally. The old one is sent as given.
        return core.http.unit(
            HttpMethod.POST,
            "/api/v1/auth/password",
            protocolJson.encodeToString(ChangePasswordRequest(oldPassword = oldPassword, newPassword = newPassword)),
        )
    }

    override suspend fun logout() {
        // The server's answer is ignored; the local wipe happens regardless.
        if (core.record != null) {
            // The request is sent only when a session record exists.
            core.http.unit(HttpMethod.POST, "/api/v1/auth/logout")
        }
        // The wipe also runs when no record exists.
        core.wipe()
    }
}
