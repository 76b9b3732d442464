package dev.syvanex.zvonilka.client.core.impl

/** Ключи настроечного KV хранилища. */
internal object StoreKeys {
  /** Per-device данные: сессия, аккаунт, push-токен и настройки пуша. */
  internal val DEVICE_VALUES =
      listOf(
          SESSION,
          ACCOUNT,
          FCM_TOKEN,
          FALLBACK,
          SHOW_TEXT,
      )

  /** Текущая сессия клиента ([SessionRecord]). */
  const val SESSION = "secret.session"

  /** userId владельца аккаунта. */
  const val ACCOUNT = "account.userId"

  /** ETag справочника. */
  const val ETAG = "directory.etag"

  /** Мой аватар. */
  const val MY_AVATAR = "secret.myAvatar"

  /** Префикс секретных ключей. */
  const val SECRET_PREFIX = "secret."

  /** Момент последнего бэкапа в миллисекундах. */
  const val LAST_BACKUP = "backup.lastAtMs"

  /** Аккаунт ждёт восстановления. */
  const val NEEDS_RESTORE = "account.needsRestore"

  /**
   * Builds one key per group, so each group's photo upload is stored separately; for example,
   * groupId "g1" gives "upload.groupPhoto.g1". These keys lack the secret prefix and are not in
   * DEVICE_VALUES, so code working through that list or that prefix does not reach them.
   */
  fun groupPhoto(groupId: String) = "upload.groupPhoto.$groupId"

  /** FCM-токен устройства. */
  const val FCM_TOKEN = "push.fcmToken"

  /** Выбранный адаптер доставки. */
  const val FALLBACK = "push.fallback"

  /** Режим показа текста пуша. */
  const val SHOW_TEXT = "push.showText"

  /** Секрет: ключи идентичности. */
  const val IDENTITY = "secret.identity"
}
