/*
 * Holds the text typed or pasted on an invite entry screen, pulls an invite token out of it and
 * asks the server to check that token. All UI state goes out through one StateFlow. onText edits
 * the text, submit runs the check, and a non-null token marks success until consumed clears it.
 */
package dev.syvanex.zvonilka.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.ClientConfig
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Token-or-link entry. Parsing lives in [DeepLinks]; the token is then checked with the server. */
class InviteViewModel(
    private val auth: AuthApi,
    private val config: ClientConfig = ClientConfig(),
    initial: String? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(InviteState(text = initial.orEmpty()))
    val state: StateFlow<InviteState> = _state.asStateFlow()

    fun onText(v: String) {
        // Any edit clears the old error, since it described the previous text.
        _state.update { it.copy(text = v, error = null) }
    }

    fun submit() {
        val s = _state.value
        // Ignores calls while a check runs or while an accepted token awaits consumed, so each
        // attempt reaches the server at most once.
        if (s.busy || s.token != null) return
        // A null result means the text held no usable token, so the server is never called.
        val token = DeepLinks.inviteToken(s.text, config)
        if (token == null) {
            _state.update { it.copy(error = UiText.Res(R.string.onb_invite_invalid)) }
            return
        }
        // Setting busy before launching makes a repeated submit stop at the guard above.
        _state.update { it.copy(error = null, busy = true) }
        viewModelScope.launch {
            // InviteInvalid shows the same message as a parse failure. Other errors get the
            // general text.
            when (val r = auth.checkInvite(token)) {
                is Outcome.Ok -> _state.update { it.copy(busy = false, token = token) }
                is Outcome.Err -> _state.update {
                    it.copy(
                        busy = false,
                        error = when (r.error) {
                            is ZvonError.InviteInvalid -> UiText.Res(R.string.onb_invite_invalid)
                            else -> r.error.generalText()
                        },
                    )
                }
            }
        }
    }

    /**
     * Call after acting on the token, because submit stays blocked until it is cleared.
     */
    fun consumed() {
        _state.update { it.copy(token = null) }
    }
}
