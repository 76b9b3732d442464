package dev.syvanex.zvonilka.feature.settings.vm

/** Фазы создания полной резервной копии. */
sealed interface BackupPhase {
    /** Ввод пароля шифрования. */
    data object Form : BackupPhase

    /** Идёт сохранение. */
    data class Saving(
        val percent: Int,
        val writtenBytes: Long,
        val fileName: String,
    ) : BackupPhase

    /** Файл записан. */
    data class Done(
        val fileName: String,
        val sizeBytes: Long,
    ) : BackupPhase

    /**
     * Failure phase: holds only the SettingsProblem, without the file name or byte counts that
     * Saving and Done carry.
     */
    data class Failed(
        val problem: SettingsProblem,
    ) : BackupPhase
}
