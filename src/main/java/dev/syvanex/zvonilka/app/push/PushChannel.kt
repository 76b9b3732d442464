package dev.syvanex.zvonilka.app.push

/** Какой канал доставки сейчас активен. */
enum class PushChannel {
    /** FCM-токен получен — доставка через Firebase. */
    FCM,

    /** FCM настроен, но токена ещё нет — ждём. */
    WAITING_FOR_TOKEN,

    /** Резервный канал через foreground-сервис. */
    FALLBACK,
}
