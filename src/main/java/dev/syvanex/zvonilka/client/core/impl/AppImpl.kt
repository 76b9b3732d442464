/*
 * Checks the server for the newest app release and downloads one to disk, checking its SHA-256
 * hash. latestRelease decodes the response, keeps the release only if its versionCode is above the
 * configured build, stores it in the update state and emits an event for it. download is a cold
 * flow that runs on the IO dispatcher. It streams the body into a ".part" file, reports progress,
 * checks the hash and then moves the file to the target. Exceptions become a Failed progress:
 * Network for IOException, Unknown otherwise.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.AppApi
import dev.syvanex.zvonilka.client.core.api.ClientEvent
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.Release
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.map
import dev.syvanex.zvonilka.protocol.ReleaseDto
import dev.syvanex.zvonilka.protocol.protocolJson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Проверка наличия новой версии приложения и её загрузка. */
internal class AppImpl(private val core: Core) : AppApi {

    /**
     * Holds the result of the last successful check, and null when no newer release was found or
     * before any check.
     */
    private val available = MutableStateFlow<Release?>(null)
    override val updateAvailable: StateFlow<Release?> = available.asStateFlow()

    override suspend fun latestRelease(): Outcome<Release?> {
        val result = core.http.call(HttpMethod.GET, "/api/v1/app/latest", auth = false) { resp ->
            // 204 или пустое тело — релиза нет.
            if (resp.status == 204 || resp.body.isEmpty()) null
            else protocolJson.decodeFromString(ReleaseDto.serializer(), resp.body.decodeToString())
        }
            .map { dto ->
                // Сообщаем только о версии новее текущей сборки.
                dto?.takeIf { it.versionCode > core.config.appVersionCode }
                    ?.let { Release(it.versionCode, it.versionName, it.sizeBytes, it.sha256, it.notes, it.downloadUrl) }
            }
        // Only a successful call changes the state, so a failure keeps the previous value. A
        // successful null clears an earlier release.
        if (result is Outcome.Ok) {
            available.value = result.value
            result.value?.let { core.emit(ClientEvent.UpdateAvailable(it)) }
        }
        return result
    }

    /**
     * Each collection starts a new download from the first byte.
     */
    override fun download(release: Release, target: File): Flow<Progress> = flow<Progress> {
        emit(Progress.Running(Progress.Stage.DOWNLOADING, 0, release.sizeBytes))
        // For example, "app.apk" is written as "app.apk.part", so the target appears only after
        // the hash matches.
        val partial = File(target.path + ".part")
        core.transport.openStream(core.http.request(HttpMethod.GET, release.downloadUrl, auth = false)).use { resp ->
            if (resp.status !in 200..299) {
                // Any status outside 2xx ends the flow as NotFound, without writing the partial
                // file.
                emit(Progress.Failed(ZvonError.NotFound))
                return@flow
            }
            partial.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                // With 64 KiB reads, a report is made about every 16 reads.
                var lastReport = 0L
                while (true) {
                    val read = resp.body.read(buf)
                    if (read < 0) break
                    out.write(buf, 0, read)
                    done += read
                    // Прогресс сообщается не чаще, чем раз в мегабайт.
                    if (done - lastReport >= 1024 * 1024) {
                        lastReport = done
                        emit(Progress.Running(Progress.Stage.DOWNLOADING, done, release.sizeBytes))
                    }
                }
            }
        }

        // The reported size is the release's declared size, not the byte count read.
        emit(Progress.Running(Progress.Stage.VERIFYING, release.sizeBytes, release.sizeBytes))
        val digest = sha256Hex(partial)
        // The expected hash is lowercased before comparison. On a mismatch the partial file is
        // deleted.
        if (digest != release.sha256.lowercase()) {
            partial.delete()
            emit(Progress.Failed(ZvonError.Unknown("SHA-256 не сошёлся")))
        } else {
            moveFile(partial, target)
            emit(Progress.Done)
        }
    }.catch { e: Throwable ->
        emit(Progress.Failed(if (e is IOException) ZvonError.Network else ZvonError.Unknown(e.toString())))
    }.flowOn(Dispatchers.IO)
}
