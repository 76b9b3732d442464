/*
 * Suspends for left milliseconds, then stops ringing callId; cancelling first skips the stop.
 */
package dev.syvanex.zvonilka.client.core.impl

import kotlinx.coroutines.delay

internal suspend fun CallsImpl.stopRingingAfter(left: Long, callId: String) {
    delay(left)
    stopRinging(callId)
}
