@file:JvmName("DeepLinksKt")

package dev.syvanex.zvonilka.feature.onboarding

import dev.syvanex.zvonilka.core.ui.nav.Routes

/**
 * Маршрут для ссылки: приглашение → регистрация с токеном,
 * сброс → ввод нового пароля.
 */
val DeepLink.route: Any
    get() = when (this) {
        is DeepLink.Invite -> Routes.Register(token)
        is DeepLink.Reset -> Routes.NewPassword(token)
    }
