package dev.syvanex.zvonilka.client.core.api

import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.InviteInvalidReason

/**
 * Нормализованные ошибки клиента.
 */
sealed interface ZvonError {

    /** Нет сети / сервер недоступен. */
    data object Network : ZvonError

    /** Нет сохранённой сессии, а операция требует её. */
    data object NotLoggedIn : ZvonError

    // ───────── форма регистрации / ника ─────────
    data class Validation(val field: FormField, val message: String) : ZvonError
    /**
     * Unlike Validation, these cases name no FormField and carry no message text.
     */
    data object NicknameTaken : ZvonError
    data object LoginTaken : ZvonError
    data object InvalidCredentials : ZvonError

    /**
     * This case carries untilMs, unlike the other credential errors. Being a data class, two
     * LoginLocked values are equal only when untilMs matches.
     */
    data class LoginLocked(val untilMs: Long) : ZvonError
    data object AccountBlocked : ZvonError
    /** Пользователь на звонке — нельзя запустить или принять вызов. */
    data object UserBusy : ZvonError
    /** В комнате занято максимальное число участников. */
    data object CallFull : ZvonError

    // ───────── инвайт-ссылка ─────────
    data class InviteInvalid(val reason: InviteInvalidReason) : ZvonError
    /** Невалидная ссылка приглашения. */
    data object LinkInvalid : ZvonError

    // ───────── сообщения ─────────
    data object NotFound : ZvonError
    data object Forbidden : ZvonError
    /**
     * The limit travels with the error as a Long, so sizes beyond the Int range still fit.
     */
    data class TooLarge(val maxBytes: Long) : ZvonError
    data object StorageFull : ZvonError

    // ───────── участники / роли ─────────
    data object NotAMember : ZvonError
    data object LastAdmin : ZvonError

    // ───────── прочее ─────────
    /** Любая ошибка протокола/сервера, которую UI не различает. */
    data class Unknown(val message: String) : ZvonError

    /** Резервная копия относится к другому аккаунту. */
    data object BackupOtherAccount : ZvonError
    /** Неверный пароль резервной копии. */
    data object BackupWrongPassword : ZvonError

    /** Сообщение вне окна редактирования. */
    data object EditWindowExpired : ZvonError
}
