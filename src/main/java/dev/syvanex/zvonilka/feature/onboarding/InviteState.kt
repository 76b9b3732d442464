package dev.syvanex.zvonilka.feature.onboarding

/**
 * A non-null token marks an invite the server accepted; busy blocks repeat submits while one runs.
 */
data class InviteState(
    val text: String = "",
    val error: UiText? = null,
    val busy: Boolean = false,
    val token: String? = null,
)
