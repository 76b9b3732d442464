package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.getErrorOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The admin lists: users and invites, gated on the admin flag like [AdminUserViewModel]. */
internal class AdminViewModel(private val client: ZvonClient, startTab: AdminTab) : ViewModel() {
    private val _state = MutableStateFlow(AdminListState(tab = startTab))
    val state: StateFlow<AdminListState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            client.directory.me.map { it.isAdmin }.distinctUntilChanged().collect { admin ->
                _state.update { it.copy(allowed = admin) }
                if (admin) load()
            }
        }
    }

    fun select(tab: AdminTab) = _state.update { it.copy(tab = tab) }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, problem = null) }
            val users = client.admin.users()
            val invites = client.admin.invites()
            _state.update {
                it.copy(
                    loading = false,
                    users = (users as? Outcome.Ok)?.value ?: it.users,
                    invites = (invites as? Outcome.Ok)?.value ?: it.invites,
                    problem = (users.getErrorOrNull() ?: invites.getErrorOrNull())?.toProblem(),
                )
            }
        }
    }

    fun revokeInvite(inviteId: String) {
        viewModelScope.launch {
            val error = client.admin.revokeInvite(inviteId).getErrorOrNull()
            if (error != null) _state.update { it.copy(problem = error.toProblem()) } else load()
        }
    }
}
