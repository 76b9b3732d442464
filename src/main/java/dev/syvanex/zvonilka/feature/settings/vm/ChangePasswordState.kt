package dev.syvanex.zvonilka.feature.settings.vm

/** Состояние формы смены пароля. */
data class ChangePasswordState(
    val old: String = "",
    val new: String = "",
    val repeat: String = "",
    val oldWrong: Boolean = false,
    val newError: String? = null,
    val repeatError: String? = null,
    val saving: Boolean = false,
    val done: Boolean = false,
    val problem: SettingsProblem? = null,
)
