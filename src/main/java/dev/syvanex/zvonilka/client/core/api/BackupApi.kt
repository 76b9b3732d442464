package dev.syvanex.zvonilka.client.core.api

import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Файловый бэкап учётки. */
interface BackupApi {

    /**
     * Выгрузить учётку в [out], возвращая прогресс. Файл шифруется [password].
     * [includeMedia] — класть ли файлы вложений.
     */
    fun export(out: OutputStream, password: String, includeMedia: Boolean): Flow<Progress>

    /** Разобрать шапку файла бэкапа. */
    suspend fun inspect(input: InputStream): Outcome<BackupInfo>

    /** Загрузить бэкап в текущее устройство, возвращая прогресс. */
    fun import(input: InputStream, password: String): Flow<Progress>

    /** Время последнего бэкапа, мс от эпохи. */
    val lastBackupAtMs: StateFlow<Long?>
}
