/*
 * Routes an incoming call signal event to the given session's own signal handler.
 */
package dev.syvanex.zvonilka.feature.calls.engine

import dev.syvanex.zvonilka.client.core.api.CallSignalEvent

internal suspend fun CallEngine.handleSignal(s: CallEngine.Session, ev: CallSignalEvent) {
    s.onSignal(ev)
}
