package dev.syvanex.zvonilka.app

import androidx.navigation.NavHostController

import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.core.ui.nav.Routes
import dev.syvanex.zvonilka.protocol.RevokeReason

internal suspend fun confirmRevokedSession(
    revoked: SessionState.Revoked,
    toWelcome: () -> Unit,
    client: ZvonClientImpl,
    nav: NavHostController,
) {
    // Passes logout, a login navigation that clears the whole back stack, and the welcome callback
    // to confirmRevoked.
    confirmRevoked(
        revoked.reason,
        { client.auth.logout() },
        { nav.navigate(Routes.Login) { popUpTo(nav.graph.id) { inclusive = true } } },
        toWelcome,
    )
}

/**
 * After the user acknowledged a revoked session: the local account is cleared, then a session ended
 * by a new login or a password reset leads to the login, a blocked or deleted account to the start.
 */
internal suspend fun confirmRevoked(
    reason: RevokeReason,
    logout: suspend () -> Unit,
    toLogin: () -> Unit,
    toWelcome: () -> Unit,
) {
    logout()
    when (reason) {
        RevokeReason.REPLACED, RevokeReason.PASSWORD_RESET -> toLogin()
        RevokeReason.BLOCKED, RevokeReason.DELETED -> toWelcome()
    }
}
