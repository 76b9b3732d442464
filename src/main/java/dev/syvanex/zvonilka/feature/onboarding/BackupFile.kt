package dev.syvanex.zvonilka.feature.onboarding

/** Файл резервной копии. */
data class BackupFile(
    val name: String,
    val sizeBytes: Long?,
    /** Время создания, если известно. */
    val createdAtMs: Long? = null,
)
