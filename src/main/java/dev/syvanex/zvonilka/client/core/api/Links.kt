package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.ApiPaths

/**
 * Ссылки и коды-токены. Клиент парсит любую из двух форм: голый код или ссылку
 * поверх базового адреса из [ClientConfig]. Пути ссылок берутся из `ApiPaths`.
 */
class Links(config: ClientConfig) {
    /**
     * Trailing slashes are dropped, so a base given with or without one produces the same links
     * and the same prefix for parsing.
     */
    private val base = config.baseUrl.trimEnd('/')

    /** Ссылка на приглашение. */
    fun inviteUrl(token: String) = base + ApiPaths.invitePage(token)

    /** Ссылка на сброс пароля. */
    fun resetUrl(token: String) = base + ApiPaths.resetPage(token)

    /** Извлечь код приглашения из ссылки/голого кода; `null`, если не похоже ни на одно. */
    fun inviteToken(text: String): String? = parse(text, ApiPaths.invitePage(""))

    /** Извлечь код сброса из ссылки/голого кода; `null`, если не похоже ни на одно. */
    fun resetToken(text: String): String? = parse(text, ApiPaths.resetPage(""))

    private fun parse(text: String, pathPrefix: String): String? {
        val t = text.trim()
        // A bare code is accepted whole; only text that is not a bare code is searched for a link.
        if (TOKEN.matches(t)) return t
        // The lookahead rejects a code longer than MAX instead of cutting it. With 129 token
        // characters after the prefix the result is null, not the first 128.
        val link = Regex(
            Regex.escape(base + pathPrefix) + "($TOKEN_CHARS{$MIN,$MAX})(?!$TOKEN_CHARS)",
            RegexOption.IGNORE_CASE,
        )
        // find, not matches: the link may sit inside surrounding text, and only the code group is
        // returned.
        return link.find(t)?.groupValues?.get(1)
    }

    private companion object {
        const val TOKEN_CHARS = "[A-Za-z0-9_-]"
        const val MIN = 16
        const val MAX = 128
        val TOKEN = Regex("^$TOKEN_CHARS{$MIN,$MAX}$")
    }
}
