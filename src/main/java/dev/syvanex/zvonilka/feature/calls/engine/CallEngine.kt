package dev.syvanex.zvonilka.feature.calls.engine

import kotlinx.coroutines.delay

/**
 * Срабатывает через [ms] в очереди движка. Защита от протухшего таймера:
 * если [s] больше не текущая сессия, действие пропускается.
 */
private suspend fun CallEngine.fireAfter(ms: Long, s: CallEngine.Session, onFire: suspend (CallEngine.Session) -> Unit) {
    delay(ms)
    // The session is re-checked inside the engine queue, so a timer left over from an ended or
    // replaced session does nothing.
    post { if (session == s) onFire(s) }
}
