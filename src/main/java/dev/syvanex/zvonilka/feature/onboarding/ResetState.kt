package dev.syvanex.zvonilka.feature.onboarding

import dev.syvanex.zvonilka.protocol.FormField

/** UI state of the password reset screen; the logic lives in [ResetPasswordViewModel]. */
data class ResetState(
    val password: String = "",
    val repeat: String = "",
    val errors: Map<FormField, UiText> = emptyMap(),
    val banner: UiText? = null,
    val busy: Boolean = false,
    /** Login returned by a successful reset; non-null blocks further submits. */
    val savedLogin: String? = null,
)
