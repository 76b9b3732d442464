package dev.syvanex.zvonilka.feature.onboarding

/**
 * A non-null token presumably marks an accepted invite; busy blocks repeat submits while one runs.
 */
data class InviteState(
    val text: String = "",
    val error: UiText? = null,
    val busy: Boolean = false,
    val token: String? = null,
)
