package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.Outcome
import kotlinx.coroutines.CoroutineScope

/**
 * Тело задачи скачивания: загружает вложение сообщения [messageId] через [MediaImpl.downloadNow].
 */
internal class DownloadJob(private val impl: MediaImpl, private val messageId: String) {

    /**
     * Returns the Outcome from downloadNow unchanged, with no retry or wrapping here.
     */
    suspend operator fun invoke(scope: CoroutineScope): Outcome<Unit> = impl.downloadNow(messageId)
}
