package dev.syvanex.zvonilka.protocol

/** Form rules shared by the client and the server, built on [Limits]; null means valid. */
object Validator {
    fun normalizeLogin(s: String): String = s.trim().lowercase()

    fun normalizeName(s: String): String = s.trim().replace(Regex("\\s+"), " ")

    fun login(s: String): Violation? =
        if (Limits.LOGIN_REGEX.matches(normalizeLogin(s))) null
        else Violation(FormField.LOGIN, "Логин: ${Limits.LOGIN_MIN}–${Limits.LOGIN_MAX} символа, латиница, цифры, «_», «.» или «-»")

    fun password(s: String, field: FormField = FormField.PASSWORD): Violation? =
        if (s.length >= Limits.PASSWORD_MIN) null
        else Violation(field, "Пароль — не короче ${Limits.PASSWORD_MIN} символов")

    fun passwordRepeat(password: String, repeat: String): Violation? =
        if (password == repeat) null else Violation(FormField.PASSWORD_REPEAT, "Пароли не совпадают")

    fun nickname(s: String): Violation? {
        val name = normalizeName(s)
        return when {
            name.isEmpty() -> Violation(FormField.NICKNAME, "Введите ник")
            name.length > Limits.NICKNAME_MAX -> Violation(FormField.NICKNAME, "Ник — не длиннее ${Limits.NICKNAME_MAX} символов")
            else -> null
        }
    }

    fun groupName(s: String): Violation? {
        val name = normalizeName(s)
        return when {
            name.isEmpty() -> Violation(FormField.GROUP_NAME, "Введите название группы")
            name.length > Limits.GROUP_NAME_MAX -> Violation(FormField.GROUP_NAME, "Название — не длиннее ${Limits.GROUP_NAME_MAX} символов")
            else -> null
        }
    }

    fun messageText(s: String): Violation? = when {
        s.isBlank() -> Violation(FormField.TEXT, "Пустое сообщение")
        s.length > Limits.MESSAGE_MAX_CHARS -> Violation(FormField.TEXT, "Сообщение — не длиннее ${Limits.MESSAGE_MAX_CHARS} символов")
        else -> null
    }

    /** The composer shows its counter over the last tenth of the allowed length. */
    fun showCounter(length: Int): Boolean = length > Limits.MESSAGE_MAX_CHARS * 9 / 10
}
