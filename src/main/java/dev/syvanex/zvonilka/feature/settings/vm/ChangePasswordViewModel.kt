/*
 * Holds the change-password form in one state flow and submits it to the auth client. Each field
 * edit stores its value and clears that field's error along with the shared problem. Save
 * validates locally first and calls the server only when both checks pass, then maps the outcome
 * back into state.
 */
package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.getErrorOrNull
import dev.syvanex.zvonilka.protocol.FormField
import dev.syvanex.zvonilka.protocol.Validator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** VM for the change-password sheet. */
class ChangePasswordViewModel(private val client: ZvonClient) : ViewModel() {
    private val _state = MutableStateFlow(ChangePasswordState())
    val state: StateFlow<ChangePasswordState> = _state.asStateFlow()

    fun onOld(value: String) = _state.update {
        it.copy(old = value, oldWrong = false, problem = null)
    }

    fun onNew(value: String) = _state.update { it.copy(new = value, newError = null, problem = null) }

    fun onRepeat(value: String) =
        _state.update { it.copy(repeat = value, repeatError = null, problem = null) }

    fun save() {
        val s = _state.value
        // A save already in flight is ignored, so a repeated tap does not send a second request.
        if (s.saving) return
        val newError = Validator.password(s.new, FormField.NEW_PASSWORD)?.message
        // The repeat check runs only when the new password passes, so at most one of the two
        // errors is set per attempt.
        val repeatError = if (newError == null) Validator.passwordRepeat(s.new, s.repeat)?.message else null
        if (newError != null || repeatError != null) {
            _state.update { it.copy(newError = newError, repeatError = repeatError) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(saving = true, problem = null) }
            // Sends the snapshot taken before launch, so edits made while saving are not included.
            val error = client.auth.changePassword(s.old, s.new).getErrorOrNull()
            _state.update {
                when {
                    error == null -> it.copy(saving = false, done = true)
                    error == ZvonError.InvalidCredentials -> it.copy(saving = false, oldWrong = true)
                    error is ZvonError.Validation -> it.copy(saving = false, newError = error.message)
                    else -> it.copy(saving = false, problem = error.toProblem())
                }
            }
        }
    }
}
