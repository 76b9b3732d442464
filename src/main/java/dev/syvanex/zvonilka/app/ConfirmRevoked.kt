package dev.syvanex.zvonilka.app

import androidx.navigation.NavHostController

import dev.syvanex.zvonilka.client.core.api.SessionState
import dev.syvanex.zvonilka.client.core.impl.ZvonClientImpl
import dev.syvanex.zvonilka.core.ui.nav.Routes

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
