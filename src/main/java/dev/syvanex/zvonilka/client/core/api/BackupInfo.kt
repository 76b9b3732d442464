package dev.syvanex.zvonilka.client.core.api

/** Шапка файла бэкапа. */
data class BackupInfo(
    val userId: String,
    val createdAtMs: Long,
    /** Совпадает ли владелец файла с учёткой, под которой вошли. */
    val belongsToMe: Boolean,
)
