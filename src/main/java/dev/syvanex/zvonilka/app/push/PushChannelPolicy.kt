package dev.syvanex.zvonilka.app.push

/**
 * Выбор канала доставки по текущим входным данным.
 */
object PushChannelPolicy {
    /** Срок ожидания FCM-токена, после которого уходим на резервный канал. */
    const val TOKEN_TIMEOUT_MS = 60_000L

    fun choose(i: PushInputs): PushChannel =
        when {
            // Принудительный резервный канал важнее всего остального.
            i.manualFallback -> PushChannel.FALLBACK
            // Missing credentials or Play Services make FCM impossible, so the token is not
            // awaited.
            !i.fcmConfigured -> PushChannel.FALLBACK
            !i.playServices -> PushChannel.FALLBACK
            // A token wins before the timeout check, so a token arriving late still switches back
            // to FCM.
            i.hasToken -> PushChannel.FCM
            // Токен не приехал за отведённый срок — уходим на резервный канал.
            i.waitedMs >= TOKEN_TIMEOUT_MS -> PushChannel.FALLBACK
            else -> PushChannel.WAITING_FOR_TOKEN
        }
}
