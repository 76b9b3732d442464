package dev.syvanex.zvonilka.client.core.api

import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Every operation is addressed by message id, so each message has at most one attachment transfer.
 */
interface MediaApi {
    /** Наблюдаемое состояние передачи вложения сообщения. */
    fun transfer(messageId: String): Flow<MediaTransferState>

    /** Скачать вложение сообщения. */
    suspend fun download(messageId: String): Outcome<Unit>

    /** Отменить передачу вложения сообщения. */
    suspend fun cancel(messageId: String)

    /** Локальный файл вложения; null — файла нет. */
    suspend fun localFile(messageId: String): File?
}
