package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.Validator

import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The backup screen: asks for the password twice, writes the archive to a target chosen by
 * the platform, and reports progress from the export events and the bytes written.
 */
class BackupViewModel(
    private val client: ZvonClient,
    /**
     * Estimated size of the media, kept on the state as `mediaBytes`. Null means "this
     * platform cannot say".
     */
    estimateMediaBytes: suspend () -> Long? = { null },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val today: () -> LocalDate = { LocalDate.now() },
) : ViewModel() {

    private val _state = MutableStateFlow(BackupState())
    val state: StateFlow<BackupState> = _state.asStateFlow()

    /** Fetched once, when the screen is created. */
    init {
        viewModelScope.launch {
            // An unreadable size degrades to null, never a thrown phase.
            val bytes =
                try {
                    estimateMediaBytes()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that clearing the view model stops the estimate
                    // instead of storing null.
                    throw e
                } catch (_: Exception) {
                    null
                }
            _state.update { it.copy(mediaBytes = bytes) }
        }
    }

    /** A readable name such as `zvonilka-backup-2026-07-04.zvb`. */
    val suggestedFileName: String get() = "zvonilka-backup-${today()}.$EXTENSION"

    fun setIncludeMedia(value: Boolean) {
        _state.update { it.copy(includeMedia = value) }
    }

    fun onPassword(value: String) {
        // Editing a field clears its stale error until the next validation.
        _state.update { it.copy(password = value, passwordError = null) }
    }

    fun onRepeat(value: String) {
        _state.update { it.copy(repeat = value, repeatError = null) }
    }

    fun validate(): Boolean {
        val s = _state.value
        val passwordError = Validator.password(s.password, FormField.BACKUP_PASSWORD)?.message
        val repeatError =
            if (passwordError != null) {
                // The repeat is checked only when the password itself passes, so at most one of
                // the two errors is shown.
                null
            } else {
                Validator.passwordRepeat(s.password, s.repeat)?.message
            }
        _state.update { it.copy(passwordError = passwordError, repeatError = repeatError) }
        return passwordError == null && repeatError == null
    }

    /**
     * The running export, if any; see [start].
     *
     * **Whatever happens to the stream, an uncommitted target is aborted.**
     */
    private var job: Job? = null

    fun start(target: BackupTarget) {
        // A second start while saving is ignored. Validation runs first so that field errors
        // appear before anything is opened.
        if (_state.value.phase is BackupPhase.Saving || !validate()) return
        val s = _state.value
        // This counter is shared with the counting stream, which calls publish as bytes go out.
        val written = AtomicLong(0)
        // The bar is a high-water mark: it never moves backwards. The byte count underneath
        // stays honest.
        val percent = AtomicInteger(0)

        fun publish() = _state.update {
            it.copy(
                phase = BackupPhase.Saving(
                    percent = percent.get(),
                    writtenBytes = written.get(),
                    fileName = target.displayName,
                ),
            )
        }
        // Publishing Saving right away makes a repeated start return early, even before the first
        // event arrives.
        publish()

        job = viewModelScope.launch {
            var committed = false
            try {
                // The failure is handed out of the IO context so state changes happen after the
                // stream is closed.
                val failure = withContext(io) {
                    var failure: SettingsProblem? = null
                    // The use block closes the stream before the failure is returned, so commit
                    // never sees an open temp file.
                    CountingStream(target.openTemp(), written, ::publish).use { out ->
                        var done = false
                        client.backup.export(out, s.password, s.includeMedia).collect { event ->
                            when (event) {
                                is Progress.Running -> {
                                    val total = event.total?.takeIf { it > 0 }
                                    // Percent is done*100 divided by total, clamped to 0..100; for
                                    // example 250 of 1000 gives 25. An unknown or zero total shows
                                    // 0 instead of dividing by zero.
                                    val raw = total?.let { ((event.done * 100) / it).toInt().coerceIn(0, 100) } ?: 0
                                    // Keeps the larger of the old and new percent, so an event
                                    // reporting less progress never moves the bar back.
                                    percent.accumulateAndGet(raw) { a, b -> maxOf(a, b) }
                                    publish()
                                }
                                Progress.Done -> done = true
                                is Progress.Failed -> failure = toProblem(event.error)
                            }
                        }
                        // A flow that ends without Done is a truncated backup.
                        if (failure == null && !done) failure = SettingsProblem.FAILED
                    }
                    failure
                }
                if (failure != null) {
                    _state.update { it.copy(phase = BackupPhase.Failed(failure)) }
                } else {
                    // Commit runs only after a complete export with no failure.
                    withContext(io) { target.commit() }
                    // This is set only after commit returns, so a commit that throws still leads
                    // to an abort.
                    committed = true
                    // The password is cleared once the backup is written.
                    _state.update {
                        // The displayed size is the count of bytes written through the stream.
                        it.copy(password = "", repeat = "", phase = BackupPhase.Done(target.displayName, written.get()))
                    }
                }
            } catch (e: CancellationException) {
                // After cancelling, the user returns to the form. Rethrowing keeps the coroutine
                // cancelled.
                _state.update { it.copy(phase = BackupPhase.Form) }
                throw e
            } catch (e: IOException) {
                _state.update {
                    it.copy(phase = BackupPhase.Failed(if (e.isNoSpace()) SettingsProblem.STORAGE_FULL else SettingsProblem.FAILED))
                }
            } catch (_: Exception) {
                // Only a generic problem is shown, never the exception's message.
                _state.update { it.copy(phase = BackupPhase.Failed(SettingsProblem.FAILED)) }
            } finally {
                // A committed backup is not aborted.
                if (!committed) withContext(NonCancellable + io) { runCatching { target.abort() } }
            }
        }
    }

    fun cancel() {
        // Cancelling lands in the cancellation branch, which restores the form, and the
        // uncommitted target is then aborted.
        job?.cancel()
    }

    fun dismissFailure() {
        _state.update { it.copy(phase = BackupPhase.Form) }
    }

    companion object {
        const val EXTENSION = "zvb"
        const val MIME = "application/octet-stream"
    }
}
