/*
 * Holds a CallsSetupState built from PushApi's fallback flag and an injected check that turns that
 * flag into an EnergyReport. The state is computed at construction and again on each refresh.
 * setFallback writes the flag in viewModelScope, then refreshes after push.setFallback returns.
 */
package dev.syvanex.zvonilka.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.PushApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Состояние настройки звонков: [EnergyReport] и флаг резервной доставки.
 * [refresh] пересчитывает его заново.
 */
class CallsSetupViewModel(
    private val push: PushApi,
    private val check: (fallbackEnabled: Boolean) -> EnergyReport,
) : ViewModel() {
    /**
     * snapshot runs during construction, so push and check are called as soon as the ViewModel is
     * created.
     */
    private val _state = MutableStateFlow(snapshot())
    val state: StateFlow<CallsSetupState> = _state.asStateFlow()

    fun refresh() {
        _state.update { snapshot() }
    }

    /** Записывает флаг резервной доставки в [PushApi] и обновляет состояние. */
    fun setFallback(enabled: Boolean) {
        viewModelScope.launch {
            push.setFallback(enabled)
            refresh()
        }
    }

    private fun snapshot(): CallsSetupState {
        // The flag is read once and passed to both check and the state, so the report and the flag
        // always match.
        val fallback = push.fallbackEnabled.value
        return CallsSetupState(check(fallback), fallback)
    }
}
