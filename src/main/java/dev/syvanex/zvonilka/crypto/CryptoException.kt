package dev.syvanex.zvonilka.crypto

/**
 * Ошибки крипто-слоя. Все они ожидаемы по смыслу: повреждённый файл,
 * неуспешная расшифровка или подпись. Типизируем, чтобы UI
 * мог показать внятное сообщение вместо падения.
 */
sealed class CryptoException(message: String) : Exception(message) {
    /** Не совпал пароль или файл бэкапа повреждён. */
    class WrongPassword : CryptoException(
        "Неверный пароль или повреждённый файл",
    )

    /** Подпись не сошлась. */
    class BadSignature : CryptoException("Подпись не сходится")

    /** Сообщение предназначено другому получателю. */
    class NotForMe : CryptoException("Сообщение зашифровано не для этого получателя")

    /** Данные обрезаны или неузнаваемы, например чужой файл на входе. */
    class BadFormat(
        what: String,
    ) : CryptoException("Неверный формат: $what")

    /** Данные оборвались раньше ожидаемого. */
    class Truncated : CryptoException("Данные обрезаны")

    /** Данные повреждены или подделаны. */
    class Tampered(
        what: String,
    ) : CryptoException("Данные повреждены или подделаны: $what")
}
