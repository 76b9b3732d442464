package dev.syvanex.zvonilka.protocol

import kotlin.text.Regex

object Limits {
    const val LOGIN_MIN = 3
    const val LOGIN_MAX = 32
    /**
     * Pattern encodes LOGIN_MIN..LOGIN_MAX as {3,32}; changing either constant requires editing
     * this too.
     */
    val LOGIN_REGEX = Regex("^[a-z0-9_.-]{3,32}$")
    const val NICKNAME_MAX = 32
    const val PASSWORD_MIN = 8
    const val MESSAGE_MAX_CHARS = 10_000
    const val EDIT_WINDOW_MS = 86_400_000L    // редактирование/удаление «для всех» — 24 ч.
    const val RESET_TTL_MS = 86_400_000L      // TTL кода восстановления.
    const val LOGIN_MAX_FAILURES = 5          // после N подряд → блок входа.
    const val LOGIN_LOCK_MS = 900_000L        // блок входа с login — 15 мин.
    /**
     * 30 × 86_400_000 ms exceeds the Int range, hence Long.
     */
    const val ENVELOPE_TTL_MS = 2_592_000_000L // TTL конверта офлайн — 30 дней.
    const val GROUP_NAME_MAX = 64             // длина названия группы.
    const val INVITE_TTL_MS = 259_200_000L    // TTL одноразового инвайт-кода — 72 ч.
    const val WS_PING_INTERVAL_MS = 240_000L  // интервал самопинга WS — 4 мин.
    const val FCM_TOKEN_WAIT_MS = 60_000L     // таймаут ожидания FCM-токена до CONNECT — 60 с.
    const val CALL_RING_TIMEOUT_MS = 45_000L  // серверный таймаут вызова (без ответа) — 45 с.
    const val UNREACHABLE_AFTER_MS = 120_000L // через сколько получатель считается недоступным — 120 с.
    const val CALL_RECONNECT_TIMEOUT_MS = 30_000L // окно авто-переподключения звонка — 30 с.
    const val CALL_MAX_PARTICIPANTS = 4       // макс. участников звонка.
    /**
     * In seconds, unlike the millisecond durations here; 3600 s is one hour.
     */
    const val TURN_CREDENTIAL_TTL_S = 3600L   // TTL эфемерных TURN-кредов — 1 ч.
    const val PUSH_INLINE_MAX_BYTES = 3584    // макс. размер данных, встраиваемых прямо в пуш
    const val THUMBNAIL_MAX_BYTES = 8192      // ~8 КБ
    /**
     * Binary units: 1024³ bytes here, and 200 × 1024² = 209_715_200 below.
     */
    const val MEDIA_ORIGINAL_MAX_BYTES = 1_073_741_824L // оригинал ≤ 1 ГБ
    const val MEDIA_COMPRESSED_VIDEO_MAX_BYTES = 209_715_200L // сжатое видео ≤ 200 МБ
    /**
     * The trailing L makes the product Long: 5 × 1024 × 1024 = 5_242_880.
     */
    const val AUTO_DOWNLOAD_PHOTO_MAX_BYTES = 5 * 1024 * 1024L      // автозагрузка фото ≤ 5 МБ
    const val AUTO_DOWNLOAD_WIFI_MAX_BYTES = 50 * 1024 * 1024L      // автозагрузка по Wi-Fi ≤ 50 МБ
    const val BLOB_CHUNK_SIZE = 4_194_304     // серверный чанк blob — 4 МиБ
    const val MESSAGE_COUNTER_FROM = 9000     // стартовый счётчик конвертов получателя
}
