package dev.syvanex.zvonilka.feature.onboarding

import android.net.Uri
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.Links
import dev.syvanex.zvonilka.core.ui.nav.Routes

/**
 * Разбирает ссылки приглашения и сброса пароля через [Links].
 *
 * Перед разбором хост сервера из [ClientConfig.baseUrl], со схемой или без,
 * приводится к самому `baseUrl`. Этот объект только извлекает токен и роутит.
 */
object DeepLinks {

    fun parse(uri: Uri, config: ClientConfig = ClientConfig()): DeepLink? = parse(uri.toString(), config)

    /**
     * Text is normalized once and both token lookups use the same string; if it holds both, Invite
     * wins.
     */
    fun parse(text: String, config: ClientConfig = ClientConfig()): DeepLink? {
        val links = Links(config)
        val normalized = normalize(text, config)
        // Приоритет приглашению.
        links.inviteToken(normalized)?.let { return DeepLink.Invite(it) }
        links.resetToken(normalized)?.let { return DeepLink.Reset(it) }
        return null
    }

    /** Токен приглашения из произвольного текста (см. [Links.inviteToken]). */
    fun inviteToken(text: String, config: ClientConfig = ClientConfig()): String? =
        Links(config).inviteToken(normalize(text, config))

    fun normalize(text: String, config: ClientConfig = ClientConfig()): String {
        val clean = text.trim()
        // A trailing slash is dropped so the base does not gain a double slash when substituted.
        val base = config.baseUrl.trimEnd('/')
        // Without a scheme in baseUrl, substringAfter returns the whole string, so host equals
        // base.
        val host = base.substringAfter("://")
        // Хост сервера перед `/`, не являющийся хвостом другого имени.
        val alias = Regex("(?<![A-Za-z0-9.-])(?:https?://)?${Regex.escape(host)}(?=/)", RegexOption.IGNORE_CASE)
        // escapeReplacement keeps any "$" or "\" in base from being read as group references.
        return clean.replace(alias, Regex.escapeReplacement(base))
    }
}

/** Ссылка, которую открывает приложение: приглашение или сброс пароля. */
sealed interface DeepLink {
    data class Invite(val token: String) : DeepLink
    data class Reset(val token: String) : DeepLink
}

/**
 * Маршрут для ссылки: приглашение → регистрация с токеном,
 * сброс → ввод нового пароля.
 */
val DeepLink.route: Any
    get() = when (this) {
        is DeepLink.Invite -> Routes.Register(token)
        is DeepLink.Reset -> Routes.NewPassword(token)
    }
