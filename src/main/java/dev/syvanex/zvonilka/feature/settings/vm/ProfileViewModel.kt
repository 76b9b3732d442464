/*
 * Keeps the profile editor's nickname and avatar state in one StateFlow. The init block feeds it
 * from the directory's `me` stream, and user actions update it too. Nickname edits stay local
 * until save() validates them, normalizes them and sends them. Server errors then go either under
 * the nickname field or into the shared one-shot problem. Avatar uploads and camera failures write
 * to that same problem field, and the UI clears it through problemShown().
 */
package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.errorOrNull
import dev.syvanex.zvonilka.core.ui.camera.CameraProblem
import dev.syvanex.zvonilka.protocol.Validator
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Редактор профиля: ник и аватар. Данные идут через [ZvonClient.directory].
 */
internal class ProfileViewModel(
    private val client: ZvonClient,
) : ViewModel() {
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    // Ник из последнего эмита `me`; null — эмитов ещё не было, тогда ник подставляется в форму.
    private var currentNickname: String? = null

    init {
        viewModelScope.launch {
            client.directory.me.collect { me ->
                val first = currentNickname == null
                // Updated on every emission, but only read to tell the first emission from later
                // ones.
                currentNickname = me.nickname
                _state.update {
                    it.copy(
                        userId = me.userId,
                        login = me.login,
                        avatarFile = me.avatarFile,
                        // Ник подставляем только на первом эмите, чтобы не затирать правку пользователя.
                        nickname = if (first) me.nickname else it.nickname,
                    )
                }
            }
        }
    }

    /**
     * Clearing saved, nicknameError and problem keeps old feedback from showing beside the newly
     * edited text.
     */
    fun onNicknameChange(value: String) =
        _state.update { it.copy(nickname = value, nicknameError = null, saved = false, problem = null) }

    /** Сохраняет новый ник. Ошибка ника — под полем, прочие — в [ProfileState.problem]. */
    fun save() {
        // The snapshot is what gets sent, so typing after save() starts does not change the
        // request.
        val current = _state.value
        // Returns early while an earlier save is still marked as in flight.
        if (current.saving) return
        // A local validation failure shows its message under the field and never reaches the
        // server.
        Validator.nickname(current.nickname)?.let { checkFailure ->
            _state.update { it.copy(nicknameError = checkFailure.message, saved = false) }
            return
        }
        viewModelScope.launch {
            // Earlier errors are cleared before the request, so only this attempt's outcome is
            // shown.
            _state.update { it.copy(saving = true, nicknameError = null, problem = null) }
            // A null errorOrNull means the update succeeded.
            val error =
                client.directory
                    .updateNickname(Validator.normalizeName(current.nickname))
                    .errorOrNull
            _state.update {
                // NicknameTaken shows fixed text under the field, and Validation shows the
                // server's message there. Any other error becomes a one-shot problem through
                // toProblem().
                when (error) {
                    null -> it.copy(saving = false, saved = true)

                    ZvonError.NicknameTaken ->
                        it.copy(
                            saving = false,
                            nicknameError = "Такой ник уже есть",
                        )

                    is ZvonError.Validation ->
                        it.copy(
                            saving = false,
                            nicknameError = error.message,
                        )

                    else ->
                        it.copy(
                            saving = false,
                            problem = error.toProblem(),
                        )
                }
            }
        }
    }

    /** Загружает JPEG на сервер как новый аватар. */
    fun setAvatar(jpeg: File) {
        viewModelScope.launch {
            // Clears any old problem so that a stale message is not shown during the upload.
            _state.update { it.copy(avatarBusy = true, problem = null) }
            val result = client.directory.updateAvatar(jpeg)
            _state.update {
                // On success the problem stays null; on failure the error is mapped through
                // toProblem().
                it.copy(
                    avatarBusy = false,
                    problem = result.errorOrNull?.toProblem(),
                )
            }
        }
    }

    /** Не удалось получить снимок для аватара. */
    fun avatarFailed() = _state.update { it.copy(problem = SettingsProblem.FAILED) }

    /** Доступ к камере запрещён. */
    fun cameraDenied() = cameraFailed(CameraProblem.PermissionDenied)

    /**
     * Камера не стартовала. [CameraProblem.NoCameraApp] → «приложение камеры недоступно»; иначе →
     * «камера запрещена».
     */
    fun cameraFailed(problem: CameraProblem) =
        _state.update {
            // Only NoCameraApp maps differently. PermissionDenied, which cameraDenied() passes in,
            // and every other value give CAMERA_DENIED.
            it.copy(
                problem =
                    if (problem == CameraProblem.NoCameraApp) {
                        SettingsProblem.NO_CAMERA_APP
                    } else {
                        SettingsProblem.CAMERA_DENIED
                    },
            )
        }

    /** Сбросить показанную разовую проблему. */
    fun problemShown() = _state.update { it.copy(problem = null) }
}
