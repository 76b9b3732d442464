/*
 * Sealed set of four connection states. Only Unreachable carries data, its sinceMs value.
 */
package dev.syvanex.zvonilka.client.core.api

sealed interface ConnectionState {
    data object Online : ConnectionState
    data object Connecting : ConnectionState
    data class Unreachable(val sinceMs: Long) : ConnectionState
    data object Offline : ConnectionState
}
