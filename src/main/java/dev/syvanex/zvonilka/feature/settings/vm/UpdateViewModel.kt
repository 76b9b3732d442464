package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.Release
import dev.syvanex.zvonilka.client.core.api.ZvonClient

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * UI-логика [UpdatePhase]: проверка → скачивание → верификация → установка. ViewModel ведёт фазу и
 * отдаёт [Ready.apk][UpdatePhase.Ready] установщику [ApkInstaller].
 *
 * Диспетчер [io] внедряется; по умолчанию — [Dispatchers.IO] для скачивания и подсчёта SHA-256.
 */
internal class UpdateViewModel(
    private val client: ZvonClient,
    private val downloadDir: File,
    private val installer: ApkInstaller,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /** Текущая проверка или скачивание. */
    private var job: Job? = null

    private val _phase = MutableStateFlow<UpdatePhase>(UpdatePhase.Idle)
    val phase: StateFlow<UpdatePhase> = _phase.asStateFlow()

    /**
     * Проверить вручную: [UpdatePhase.Checking], затем [UpdatePhase.Available], [UpdatePhase.UpToDate]
     * или [UpdatePhase.Failed] без релиза. Предыдущая задача отменяется.
     */
    fun check() {
        // Cancelling first means only one check or download writes to the phase at a time. This
        // relies on every call running on the same main-thread scope.
        job?.cancel()
        job = viewModelScope.launch {
            _phase.value = UpdatePhase.Checking
            _phase.value = when (val result = client.app.latestRelease()) {
                is Outcome.Ok -> result.value?.let { UpdatePhase.Available(it) } ?: UpdatePhase.UpToDate
                is Outcome.Err -> UpdatePhase.Failed(null, toProblem(result.error))
            }
        }
    }

    /**
     * При открытии экрана обновления показывает уже известный клиенту релиз сразу, а не прогоняет ручную проверку поверх.
     * Когда известного обновления нет, вместо этого зовётся [check]. No-op вне [Idle][UpdatePhase.Idle],
     * чтобы повторный заход не сбросил уже идущую проверку или скачивание.
     */
    fun openAvailable() {
        // Checking, Downloading, Ready or Failed phases are left untouched. Only Idle may be
        // replaced by the known release or by a fresh check.
        if (_phase.value != UpdatePhase.Idle) return
        val known = client.app.updateAvailable.value
        if (known != null) _phase.value = UpdatePhase.Available(known) else check()
    }

    /**
     * Скачать объявленный релиз: из [Available][UpdatePhase.Available] или повторно из
     * [Failed][UpdatePhase.Failed] с известным релизом. Файл сверяется по SHA-256; при ошибке или отмене
     * частично скачанный файл удаляется.
     */
    fun download() {
        // A Failed phase from check() carries no release, so retrying a download is only
        // possible after a failed download.
        val release = when (val p = _phase.value) {
            is UpdatePhase.Available -> p.release
            is UpdatePhase.Failed -> p.release ?: return
            else -> return
        }
        job?.cancel()
        job = viewModelScope.launch {
            val apk = File(downloadDir, "zvonilka-${release.versionCode}.apk")
            // Progress starts at 0 of the declared size. A Running event with a null total falls
            // back to release.sizeBytes.
            _phase.value = UpdatePhase.Downloading(release, 0L, release.sizeBytes)
            // A CancellationException from the download or hash step is
            // caught below, and its deletion runs under NonCancellable so
            // the cleanup is not skipped in an already-cancelled
            // coroutine.
            val problem = try {
                withContext(io) {
                    downloadDir.mkdirs()
                    // Without this delete, a file from an earlier attempt with the same
                    // versionCode could pass the isFile check if the new download never writes.
                    apk.delete() // свежая попытка, не «дозаписать» частичный payload
                    var failed: SettingsProblem? = null
                    var done = false
                    client.app.download(release, apk).collect { p ->
                        when (p) {
                            // Written only while not cancelled, atomically with the check, so
                            // cancel()'s Idle stays.
                            is Progress.Running -> _phase.update {
                                if (isActive) UpdatePhase.Downloading(release, p.done, p.total ?: release.sizeBytes) else it
                            }
                            Progress.Done -> done = true
                            is Progress.Failed -> failed = toProblem(p.error)
                        }
                    }
                    // A Failed progress event takes priority over Done. Without Done, or with no
                    // file on disk, the result is FAILED even when the flow ended without an
                    // error.
                    failed
                        ?: if (done && apk.isFile) {
                            // Сверка с объявленным SHA-256 без учёта регистра.
                            if (sha256Hex(apk).equals(release.sha256, ignoreCase = true)) {
                                null
                            } else {
                                SettingsProblem.CORRUPTED
                            }
                        } else {
                            SettingsProblem.FAILED
                        }
                }
            } catch (cancelled: CancellationException) {
                // Частичный файл удаляется и при отмене, затем отмена пробрасывается дальше.
                withContext(NonCancellable + io) { apk.delete() }
                // Rethrowing keeps cancellation cooperative. Swallowing it would let the code
                // after the try set Failed or Ready on a job that was cancelled.
                throw cancelled
            } catch (e: IOException) {
                // Полный диск отличаем от сетевой ошибки.
                withContext(NonCancellable + io) { apk.delete() }
                _phase.value = UpdatePhase.Failed(
                    release,
                    if (e.isNoSpace()) SettingsProblem.STORAGE_FULL else SettingsProblem.NETWORK,
                )
                return@launch
            }
            if (problem != null) {
                // Битый или неполный файл не оставляем на диске.
                withContext(NonCancellable + io) { apk.delete() }
                _phase.value = UpdatePhase.Failed(release, problem)
            } else {
                _phase.value = UpdatePhase.Ready(release, apk)
            }
        }
    }

    /** Передать готовый [Ready.apk][UpdatePhase.Ready] установщику; вне [Ready][UpdatePhase.Ready] — no-op. */
    fun install() {
        // Installation does not re-check the hash. It trusts that Ready is set only after the
        // SHA-256 comparison matched.
        val ready = _phase.value as? UpdatePhase.Ready ?: return
        installer.install(ready.apk)
    }

    /**
     * This cancels and resets to Idle at once. The cancelled download's cleanup still runs, but it
     * never writes a phase after this.
     */
    fun cancel() {
        job?.cancel()
        _phase.value = UpdatePhase.Idle
    }

    /** Вернуть фазу в [Idle][UpdatePhase.Idle], не отменяя текущую задачу. */
    fun dismiss() {
        // The job keeps running and can later overwrite Idle with Downloading, Ready or Failed.
        _phase.value = UpdatePhase.Idle
    }
}
