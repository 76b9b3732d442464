package dev.syvanex.zvonilka.client.core.api

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Обновление самого приложения. */
interface AppApi {

    /** Запросить свежий релиз. */
    suspend fun latestRelease(): Outcome<Release?>

    /** Релиз, доступный для установки, или `null`. */
    val updateAvailable: StateFlow<Release?>

    /** Скачать APK релиза в [target], возвращая прогресс. */
    fun download(release: Release, target: File): Flow<Progress>
}
