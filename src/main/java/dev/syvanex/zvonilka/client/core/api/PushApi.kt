package dev.syvanex.zvonilka.client.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * App-lifecycle push control: FCM token registration, the fallback toggle,
 * the lock-screen message-text toggle, and wake handling.
 */
public interface PushApi {
    /** Hands over the current FCM token. */
    public suspend fun setFcmToken(token: String?)

    /** Persists the fallback opt-in flag. */
    public suspend fun setFallback(enabled: Boolean)

    /** Fallback opt-in state. */
    public val fallbackEnabled: StateFlow<Boolean>

    /** Lock-screen message-text toggle. */
    public suspend fun setShowMessageText(enabled: Boolean)

    /**
     * Lock-screen message-text state, changed through setShowMessageText.
     */
    public val showMessageText: StateFlow<Boolean>

    /** Handles a push wake-up; [inline] is the optional payload carried by the push. */
    public suspend fun onWake(inline: ByteArray?)
}
