package dev.syvanex.zvonilka.feature.settings.vm

import java.io.OutputStream

/** Назначение полной резервной копии. */
interface BackupTarget {
    /** Имя файла в месте назначения. */
    val displayName: String

    /** Открывает поток временного файла для записи. */
    fun openTemp(): OutputStream

    /** Переносит записанное во временный файл в место назначения. */
    fun commit()

    /** Отменяет перенос. */
    fun abort()
}
