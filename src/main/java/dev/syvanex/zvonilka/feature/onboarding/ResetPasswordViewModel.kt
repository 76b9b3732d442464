/*
 * Drives a password reset form, holding a ResetState in a StateFlow that the UI observes and that
 * every handler changes through update. Opening the screen checks the token in the background, and
 * only an invalid-link result raises a banner. Field edits clear the errors that belong to them.
 * submit validates locally first, then calls the server and maps its outcome to a saved login, a
 * field error or a banner.
 */
package dev.syvanex.zvonilka.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.Validator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Password reset screen: checks the reset [token] via [AuthApi.checkResetLink] right after opening and sets a new password. */
class ResetPasswordViewModel(
    private val auth: AuthApi,
    private val token: String,
) : ViewModel() {
    private val _state = MutableStateFlow(ResetState())
    val state: StateFlow<ResetState> = _state.asStateFlow()

    /**
     * Any error other than LinkInvalid is ignored here; it surfaces only when submitting.
     */
    init {
        viewModelScope.launch {
            val result = auth.checkResetLink(token)
            if (result is Outcome.Err && result.error == ZvonError.LinkInvalid) {
                _state.update { it.copy(banner = LINK_INVALID) }
            }
        }
    }

    /**
     * Both errors are cleared because whether the repeat matches depends on the password too.
     */
    fun onPassword(v: String) {
        _state.update {
            it.copy(
                password = v,
                errors = it.errors - FormField.NEW_PASSWORD - FormField.PASSWORD_REPEAT,
            )
        }
    }

    fun onRepeat(v: String) {
        _state.update { it.copy(repeat = v, errors = it.errors - FormField.PASSWORD_REPEAT) }
    }

    /** Validates locally with [Validator] before calling [AuthApi.resetPassword]; ignored while busy or after a successful reset. */
    fun submit() {
        val s = _state.value
        // busy is set before the request starts, so a repeated tap returns here until the result
        // arrives.
        if (s.busy || s.savedLogin != null) return
        val violations =
            listOfNotNull(
                Validator.password(s.password, FormField.NEW_PASSWORD),
                Validator.passwordRepeat(s.password, s.repeat),
            )
        if (violations.isNotEmpty()) {
            // The map is replaced, not merged, so stale errors vanish; associate keeps the last
            // message if two violations share a field.
            _state.update { st -> st.copy(errors = violations.associate { it.field to (UiText.Plain(it.message)) }) }
            return
        }
        _state.update { it.copy(errors = emptyMap(), banner = null, busy = true) }
        viewModelScope.launch {
            // Sends the password from the snapshot s, so edits typed during the request are not
            // sent.
            when (val result = auth.resetPassword(token, s.password)) {
                is Outcome.Ok -> _state.update { it.copy(busy = false, savedLogin = result.value) }
                is Outcome.Err ->
                    _state.update { st ->
                        val e = result.error
                        when {
                            e == ZvonError.LinkInvalid -> st.copy(banner = LINK_INVALID, busy = false)
                            // Server-side field errors are added to the map, keeping any already
                            // shown.
                            e is ZvonError.Validation ->
                                st.copy(
                                    errors = st.errors + (e.field to (UiText.Plain(e.message))),
                                    busy = false,
                                )

                            else -> st.copy(banner = e.generalText(), busy = false)
                        }
                    }
            }
        }
    }

    private companion object {
        val LINK_INVALID = UiText.Res(R.string.onb_reset_link_invalid)
    }
}
