/*
 * Holds the admin screen state for one user and exposes it as a read-only StateFlow. On creation
 * it watches the signed-in account's admin flag and stores it as allowed. It loads the user list
 * each time that flag becomes true. The toggle and delete actions all run through act, which
 * reloads after a success. Deletion takes two steps: askDelete opens the confirm dialog, and
 * confirmDelete closes it before calling the server.
 */
package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.getErrorOrNull
import dev.syvanex.zvonilka.protocol.AccountStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Управление одним пользователем из списка [userId]. */
class AdminUserViewModel(
    private val client: ZvonClient,
    private val userId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminUserState())
    val state: StateFlow<AdminUserState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // distinctUntilChanged stops repeated emissions of the same flag from starting extra
            // loads.
            client.directory.me.map { it.isAdmin }.distinctUntilChanged().collect { admin ->
                _state.update { it.copy(allowed = admin) }
                if (admin) load()
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            when (val result = client.admin.users()) {
                is Outcome.Ok -> {
                    // The whole list is fetched and searched by id. No match gives user null with
                    // NOT_FOUND, and a match clears any earlier problem.
                    val user = result.value.firstOrNull { it.userId == userId }
                    _state.update {
                        it.copy(user = user, problem = if (user == null) SettingsProblem.NOT_FOUND else null)
                    }
                }
                is Outcome.Err -> _state.update { it.copy(problem = result.error.toProblem()) }
            }
        }
    }

    fun toggleAdmin() {
        // Does nothing until a user has loaded; the requested flag is the inverse of the last
        // loaded isAdmin.
        val user = _state.value.user ?: return
        act { client.admin.setAdmin(userId, !user.isAdmin) }
    }

    fun toggleBlock() {
        val user = _state.value.user ?: return
        act {
            // A blocked user is unblocked, and any other status leads to block.
            if (user.status == AccountStatus.BLOCKED) {
                client.admin.unblock(userId)
            } else {
                client.admin.block(userId)
            }
        }
    }

    fun askDelete() = _state.update { it.copy(dialog = AdminDialog.CONFIRM_DELETE) }

    fun confirmDelete() {
        _state.update { it.copy(dialog = null) }
        act(onOk = { it.copy(deleted = true) }) { client.admin.delete(userId) }
    }

    fun dismissDialog() = _state.update { it.copy(dialog = null) }

    /** Выполняет [call], пока не занято; при успехе применяет [onOk] и перезагружает пользователя. */
    private fun act(onOk: (AdminUserState) -> AdminUserState = { it }, call: suspend () -> Outcome<Unit>) {
        // An action started while one is running is dropped, not queued.
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true, problem = null) }
            val error = call().getErrorOrNull()
            _state.update { s ->
                when {
                    error == null -> onOk(s.copy(busy = false))
                    // LastAdmin is shown as a dialog rather than a problem; other errors become
                    // the problem.
                    error == ZvonError.LastAdmin -> s.copy(busy = false, dialog = AdminDialog.LAST_ADMIN)
                    else -> s.copy(busy = false, problem = error.toProblem())
                }
            }
            // Reloading makes user reflect the server, such as the new isAdmin after toggleAdmin.
            if (error == null) load()
        }
    }
}
