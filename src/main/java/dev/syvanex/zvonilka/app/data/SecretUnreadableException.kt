/*
 * Open base error for unreadable secrets, catchable as GeneralSecurityException.
 */
package dev.syvanex.zvonilka.app.data

import java.security.GeneralSecurityException

open class SecretUnreadableException(
    message: String,
    cause: Throwable? = null,
) : GeneralSecurityException(message, cause)
