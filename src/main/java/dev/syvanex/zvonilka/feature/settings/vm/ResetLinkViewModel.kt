/*
 * Requests a reset link for one member when the view model is built and again on each create()
 * call. It publishes loading, nickname, link and problem through one state flow. Each run first
 * scans the admin member list for the nickname, then requests the link.
 */
package dev.syvanex.zvonilka.feature.settings.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.getErrorOrNull
import dev.syvanex.zvonilka.client.core.api.getValueOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Requests a reset link for one member and looks up that member's nickname. */
class ResetLinkViewModel(
    private val client: ZvonClient,
    private val userId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(ResetLinkState())
    val state: StateFlow<ResetLinkState> = _state.asStateFlow()

    init {
        create()
    }

    fun create() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, problem = null) }
            // If the member list fails or has no matching userId, this is null and the nickname
            // already shown is kept.
            val nickname = client.admin.users().getValueOrNull()
                ?.firstOrNull { it.userId == userId }?.nickname
            val result = client.admin.resetLink(userId)
            // On success the problem is null; on failure the link is null, so a retry replaces any
            // old link.
            _state.update { prev ->
                prev.copy(
                    loading = false,
                    nickname = nickname ?: prev.nickname,
                    problem = result.getErrorOrNull()?.toProblem(),
                    link = result.getValueOrNull(),
                )
            }
        }
    }
}
