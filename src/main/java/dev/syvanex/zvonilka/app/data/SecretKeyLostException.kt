/*
 * Narrower unreadable-secret error, so handlers for SecretUnreadableException also catch it.
 */
package dev.syvanex.zvonilka.app.data

class SecretKeyLostException(
    message: String,
    cause: Throwable? = null,
) : SecretUnreadableException(message, cause)
