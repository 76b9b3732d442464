package dev.syvanex.zvonilka.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.BackupApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Progress
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.Validator

import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update

/**
 * Логика восстановления бэкапа: выбор файла, инспекция его шапки, ввод пароля и импорт
 * с прогрессом через [BackupApi].
 */
class RestoreViewModel(
  private val backup: BackupApi,
  private val io: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

  /**
   * Лямбда, а не байты — файл открывается заново и для инспекции, и для импорта.
   */
  private var open: (() -> InputStream)? = null

  private val _state = MutableStateFlow(RestoreState())
  val state: StateFlow<RestoreState> = _state.asStateFlow()

  /**
   * Пользователь выбрал файл — сбрасываем ошибки (возможно, это повторный выбор после
   * ошибки) и сразу инспектируем его по [open].
   */
  fun onFilePicked(name: String, sizeBytes: Long?, open: () -> InputStream) {
    // A new file is ignored while an operation runs, so the opener used by an ongoing import is
    // never replaced.
    if (_state.value.running) return
    this.open = open
    _state.update {
      it.copy(
        file = BackupFile(name = name, sizeBytes = sizeBytes),
        passwordError = null,
        otherAccount = false,
        banner = null,
      )
    }
    viewModelScope.launch {
      val info =
        readingFile {
          // Each inspection opens a fresh stream and closes it via use, leaving the opener
          // reusable for import.
          withContext(io) { open().use { backup.inspect(it) } }
        }
      _state.update { s ->
        when (info) {
          is Outcome.Ok ->
            s.copy(
              file = s.file?.copy(createdAtMs = info.value.createdAtMs),
              otherAccount = !info.value.belongsToMe,
            )
          is Outcome.Err -> withError(s, info.error)
          // Inspection read failures set only banner; the file stays selected.
          null -> s.copy(banner = READ_ERROR)
        }
      }
    }
  }

  fun onPassword(v: String) {
    _state.update { it.copy(password = v, passwordError = null) }
  }

  /**
   * Импорт: открывает файл заново по [open] и потоком отдаёт прогресс в состояние.
   * Если сам файл не читается (IO/`SecurityException`), показываем [READ_ERROR].
   * Некорректный пароль отсекается [Validator] до начала импорта.
   */
  fun restore() {
    // The snapshot is taken before launching, so the password passed to import is the one
    // validated here even if onPassword changes it during the run.
    val s = _state.value
    val opener = open ?: return
    if (!s.canRestore) return

    val badPassword = Validator.password(s.password, FormField.BACKUP_PASSWORD)
    if (badPassword != null) {
      _state.update { it.copy(passwordError = UiText.Plain(badPassword.message)) }
      return
    }

    // Progress starts at zero with an unknown total so the UI shows a running state before the
    // first Running event arrives.
    _state.update { it.copy(progress = RestoreProgress(0L, null), passwordError = null, banner = null) }
    viewModelScope.launch {
      val finished =
        readingFile {
          // The opener is called off the main thread, but import is collected here; flowOn(io)
          // moves only the upstream work, while state updates stay on the collector's context.
          val input = withContext(io) { opener() }
          input.use {
            backup.import(it, s.password).flowOn(io).collect { p ->
              when (p) {
                is Progress.Running ->
                  _state.update { cur ->
                    cur.copy(
                      progress = RestoreProgress(p.done, p.total),
                    )
                  }
                Progress.Done ->
                  _state.update { it.copy(progress = null, done = true) }
                is Progress.Failed ->
                  _state.update { withError(it.copy(progress = null), p.error) }
              }
            }
          }
        }
      // A null result means opening or reading the file threw IOException or SecurityException;
      // Failed and Done from the flow are already handled inside the collector.
      if (finished == null) _state.update { it.copy(progress = null, banner = READ_ERROR) }
    }
  }

  private fun withError(
    current: RestoreState,
    e: ZvonError,
  ): RestoreState =
    when (e) {
      // Неверный пароль — показываем текст у поля пароля.
      ZvonError.BackupWrongPassword ->
        current.copy(passwordError = UiText.Res(R.string.onb_restore_wrong_password))
      // Бэкап другого аккаунта — только флаг, без текста ошибки.
      ZvonError.BackupOtherAccount -> current.copy(otherAccount = true)
      else -> current.copy(banner = e.generalText())
    }

  /** Сбои чтения самого файла (IO/`SecurityException`) превращает в null. */
  private inline fun <T> readingFile(block: () -> T): T? =
    try {
      block()
    } catch (_: IOException) {
      null
    } catch (_: SecurityException) {
      null
    }

  companion object {
    private val READ_ERROR = UiText.Res(R.string.onb_restore_read_error)
  }
}
