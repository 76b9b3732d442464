package dev.syvanex.zvonilka.feature.onboarding

data class LoginState(
    val login: String = "",
    val password: String = "",
    /** Generic wrong-credentials marker. */
    val invalidCredentials: Boolean = false,
    /** Minutes left on the login lockout. */
    val lockMinutesLeft: Int? = null,
    val banner: UiText? = null,
    val busy: Boolean = false,
    val next: LoginNext? = null,
) {
    /**
     * Blocked while a request runs, during lockout, or once navigation is decided.
     */
    val canSubmit: Boolean get() = !busy && lockMinutesLeft == null && next == null
}
