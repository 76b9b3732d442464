/*
 * The call phases: Calling or Ringing, then Connecting, Active or Reconnecting, and finally Ended
 * with its reason.
 */
package dev.syvanex.zvonilka.feature.calls.engine

/** Фаза звонка. */
sealed interface CallPhase {
    data object Calling : CallPhase
    data object Ringing : CallPhase
    data object Connecting : CallPhase
    data object Reconnecting : CallPhase
    data object Active : CallPhase
    data class Ended(val reason: EndReason) : CallPhase
}
