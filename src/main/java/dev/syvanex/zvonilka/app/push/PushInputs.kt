package dev.syvanex.zvonilka.app.push

/**
 * All fields are read by PushChannelPolicy.choose; waitedMs is compared against TOKEN_TIMEOUT_MS,
 * e.g. 60000 or more means fallback.
 */
data class PushInputs(
    /** Реквизиты Firebase заданы. */
    val fcmConfigured: Boolean,
    /** Play Services установлены на устройстве. */
    val playServices: Boolean,
    /** FCM-токен уже получен. */
    val hasToken: Boolean,
    /** Сколько миллисекунд FCM-токен уже не приходит. */
    val waitedMs: Long,
    /** Резервный канал включён вручную. */
    val manualFallback: Boolean,
)
