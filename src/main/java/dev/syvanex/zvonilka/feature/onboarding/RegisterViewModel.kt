/*
 * Runs the registration form for one invite token. On creation it checks the invite and stores
 * either the inviter's nickname or an invalid-invite banner. The field setters store input and
 * clear the errors that input can affect. submit validates locally before calling register. All
 * state lives in one MutableStateFlow that is exposed read-only and changed only through update,
 * and the busy and finished flags block repeat submissions.
 */
package dev.syvanex.zvonilka.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.DirectoryApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.InviteInvalidReason
import dev.syvanex.zvonilka.protocol.Validator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

class RegisterViewModel(
    private val auth: AuthApi,
    private val directory: DirectoryApi,
    private val inviteToken: String,
) : ViewModel() {
    private val _state = MutableStateFlow(RegisterState())
    val state: StateFlow<RegisterState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            when (val r = auth.checkInvite(inviteToken)) {
                is Outcome.Ok -> _state.update { it.copy(inviterNickname = r.value.inviterNickname) }
                is Outcome.Err -> _state.update {
                    // Only an invalid invite produces a message here; other failures leave
                    // banner null and the form usable.
                    it.copy(banner = if (r.error is ZvonError.InviteInvalid) UiText.Res(R.string.onb_register_invite_invalid) else null)
                }
            }
        }
    }

    fun onLogin(v: String) = _state.update { it.copy(login = v, errors = it.errors - FormField.LOGIN) }
    /**
     * The repeat error is cleared too, because whether the repeat matches depends on the password.
     */
    fun onPassword(v: String) = _state.update {
        it.copy(password = v, errors = it.errors - FormField.PASSWORD - FormField.PASSWORD_REPEAT)
    }

    fun onRepeat(v: String) = _state.update { it.copy(repeat = v, errors = it.errors - FormField.PASSWORD_REPEAT) }
    fun onNickname(v: String) = _state.update { it.copy(nickname = v, errors = it.errors - FormField.NICKNAME) }
    fun onAvatar(file: File?) = _state.update { it.copy(avatar = file) }

    fun submit() {
        val s = _state.value
        // Stops a second tap while a request is running and any submit after a successful
        // registration.
        if (s.busy || s.finished) return
        // Each Validator call returns null when its field is valid, so an empty list means the
        // whole form passes.
        val violations = listOfNotNull(
            Validator.login(s.login),
            Validator.password(s.password),
            Validator.passwordRepeat(s.password, s.repeat),
            Validator.nickname(s.nickname),
        )
        if (violations.isNotEmpty()) {
            // Replaces the whole errors map, so fields that now pass lose their old errors.
            _state.update { it.copy(errors = violations.associate { v -> v.field to UiText.Plain(v.message) }) }
            return
        }
        // busy is set before the coroutine starts, so an immediate second call already hits the
        // guard above.
        _state.update { it.copy(busy = true, banner = null, errors = emptyMap()) }
        viewModelScope.launch {
            // Sends the snapshot s, so edits made after submit are not included in this request.
            when (val r = auth.register(
                inviteToken = inviteToken,
                login = s.login,
                password = s.password,
                nickname = s.nickname,
            )) {
                is Outcome.Err -> _state.update { st -> withError(st.copy(busy = false), r.error) }
                is Outcome.Ok -> {
                    // Аватар — отдельным запросом; его результат не блокирует регистрацию.
                    s.avatar?.let { directory.updateAvatar(it) }
                    // Anything updateAvatar returns is ignored, so finished is set whether or not
                    // the avatar call succeeds.
                    _state.update { it.copy(busy = false, finished = true) }
                }
            }
        }
    }

    /**
     * Field-level errors are merged into the map; invite and other failures go to banner
     * instead.
     */
    private fun withError(state: RegisterState, e: ZvonError): RegisterState = when {
        // Validation, LoginTaken and NicknameTaken each add one field error while keeping the
        // others. For example, LoginTaken plus an existing NICKNAME error leaves both errors set.
        e is ZvonError.Validation ->
            state.copy(errors = state.errors + (e.field to UiText.Plain(e.message)))
        e == ZvonError.LoginTaken ->
            state.copy(errors = state.errors + (FormField.LOGIN to UiText.Plain("Логин занят")))
        e == ZvonError.NicknameTaken ->
            state.copy(errors = state.errors + (FormField.NICKNAME to UiText.Plain("Такой ник уже есть")))
        // An EXPIRED reason gets its own string. Every other invite reason shares the generic
        // invalid-invite text.
        e is ZvonError.InviteInvalid ->
            state.copy(
                banner = UiText.Res(
                    if (e.reason == InviteInvalidReason.EXPIRED) {
                        R.string.onb_register_invite_expired
                    } else {
                        R.string.onb_register_invite_invalid
                    },
                ),
            )
        else -> state.copy(banner = e.generalText())
    }
}
