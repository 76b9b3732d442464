package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

/** Form fields that a validation error can refer to. */
@Serializable
public enum class FormField {
    /**
     * Constants are serialized by name, so renaming one breaks clients that refer to it.
     */
    LOGIN,
    PASSWORD,

    /** The register form's repeated password. */
    PASSWORD_REPEAT,
    NEW_PASSWORD,
    NICKNAME,
    GROUP_NAME,
    INVITE,
    TEXT,
    BACKUP_PASSWORD,
}
