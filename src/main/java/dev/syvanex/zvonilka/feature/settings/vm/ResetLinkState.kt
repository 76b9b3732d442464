package dev.syvanex.zvonilka.feature.settings.vm

import dev.syvanex.zvonilka.client.core.api.ResetLink

/**
 * Состояние экрана «Ссылка для входа». [nickname] — ник владельца. [link] null, пока ссылка не
 * получена. [loading] — идёт запрос.
 */
data class ResetLinkState(
    val nickname: String? = null,
    val link: ResetLink? = null,
    val loading: Boolean = true,
    val problem: SettingsProblem? = null,
)
