package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.crypto.KdfParams

/**
 * Настройки реализации клиента.
 *
 * @param retryBaseMs/[retryMaxMs] — экспоненциальный backoff повтора.
 * @param socketRetryBaseMs/[socketRetryMaxMs] — backoff переподключения сокета.
 * @param backupKdf — KDF для бэкапа ключей.
 * @param pageSize — размер страницы.
 */
class ImplOptions(
    val retryBaseMs: Long = 1_000,
    val retryMaxMs: Long = 60_000,
    val socketRetryBaseMs: Long = 1_000,
    val socketRetryMaxMs: Long = 30_000,
    val backupKdf: KdfParams = KdfParams.DEFAULT,
    val pageSize: Int = 50,
) {
    /** Задержка повтора с номера попытки (0,1,2…), ограниченная [retryMaxMs]. */
    internal fun retry(attempt: Int): Long =
        (retryBaseMs shl attempt.coerceIn(0, 16)).coerceAtMost(retryMaxMs)

    /**
     * Same rule as retry: with defaults, attempts 0..5 give 1000, 2000, 4000, 8000, 16000, then
     * 30000. Negative attempts act as 0; the shift is capped at 16 so large counts cannot
     * overflow.
     */
    internal fun socketRetry(attempt: Int): Long =
        (socketRetryBaseMs shl attempt.coerceIn(0, 16)).coerceAtMost(socketRetryMaxMs)
}
