package dev.syvanex.zvonilka.feature.settings.vm

/** Состояние экрана «Полная резервная копия». */
data class BackupState(
    val includeMedia: Boolean = false,
    /** Размер медиа в байтах. */
    val mediaBytes: Long? = null,
    val password: String = "",
    val repeat: String = "",
    val passwordError: String? = null,
    val repeatError: String? = null,
    val phase: BackupPhase = BackupPhase.Form,
)
