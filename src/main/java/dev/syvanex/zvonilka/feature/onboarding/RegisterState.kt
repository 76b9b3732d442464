/*
 * An immutable snapshot of the registration form: field text, an optional avatar file, errors
 * keyed by FormField, a banner, and busy and finished flags.
 */
package dev.syvanex.zvonilka.feature.onboarding

import dev.syvanex.zvonilka.protocol.FormField
import java.io.File

data class RegisterState(
    val login: String = "",
    val password: String = "",
    val repeat: String = "",
    val nickname: String = "",
    val avatar: File? = null,
    val inviterNickname: String? = null,
    val errors: Map<FormField, UiText> = emptyMap(),
    val banner: UiText? = null,
    val busy: Boolean = false,
    val finished: Boolean = false,
)
