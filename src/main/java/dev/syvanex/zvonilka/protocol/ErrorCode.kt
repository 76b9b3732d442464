/*
 * Lists the application's error codes as a serializable enum; kotlinx.serialization encodes each
 * constant by its name by default, so renaming one changes its serialized form.
 */
package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/** Application error codes. */
@Serializable
public enum class ErrorCode {
    VALIDATION,
    INVITE_INVALID,
    LINK_INVALID,
    LOGIN_TAKEN,
    NICKNAME_TAKEN,
    BAD_CREDENTIALS,
    LOGIN_LOCKED,
    UNAUTHORIZED,
    SESSION_REVOKED,
    FORBIDDEN,
    NOT_FOUND,
    NOT_A_MEMBER,
    LAST_ADMIN,
    CALL_FULL,
    USER_BUSY,
    TOO_LARGE,
    RATE_LIMITED,
    CONFLICT,
    INTERNAL,
}
