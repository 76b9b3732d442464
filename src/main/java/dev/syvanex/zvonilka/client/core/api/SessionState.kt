/*
 * Sealed, so a when expression over session states is exhaustive once it handles logged out,
 * revoked and logged in.
 */
package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.RevokeReason

sealed interface SessionState {
    data object LoggedOut : SessionState

    /** The session was revoked for [reason]. */
    data class Revoked(val reason: RevokeReason) : SessionState

    data class LoggedIn(val me: Me) : SessionState
}
