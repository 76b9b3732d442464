/*
 * Returns the current wall-clock time in epoch milliseconds for the call engine.
 */
package dev.syvanex.zvonilka.feature.calls.engine

internal fun platformNowMs(): Long = System.currentTimeMillis()
