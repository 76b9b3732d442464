/*
 * Requests an invite link from the directory as soon as the view model is built and exposes it as
 * Loading, Ready or Failed. Calling create again retries or mints another link.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.InviteLink
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.valueOrNull

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** InviteViewModel mints the invite link and exposes it as state. */
class InviteViewModel(
    private val client: ZvonClient,
) : ViewModel() {
    sealed interface State {
        data object Loading : State

        data class Ready(
            val link: InviteLink,
        ) : State

        data object Failed : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)

    val state = _state.asStateFlow()

    init {
        create()
    }

    /** Mints a fresh invite. */
    fun create() {
        // Reset to Loading first, so the UI drops the previous link or failure while the new
        // request runs.
        _state.value = State.Loading
        viewModelScope.launch {
            val link = client.directory.createInvite().valueOrNull
            // A result without a value becomes Failed, and no error detail is kept.
            _state.value = link?.let { State.Ready(it) } ?: State.Failed
        }
    }
}
