package dev.syvanex.zvonilka.crypto

/** Метаданные бэкапа, видимые без пароля. */
class BackupHeader(val userId: String, val createdAtMs: Long)
