/*
 * Fetches the key code from the directory client once, when the view model is created, and
 * publishes the outcome as read-only state.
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
import kotlinx.coroutines.launch

class MyCodeViewModel(private val client: ZvonClient) : ViewModel() {
    private val _state = MutableStateFlow(MyCodeState())
    val state: StateFlow<MyCodeState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val result = client.directory.myKeyCode()
            // Replaces the whole state in one assignment. Until then, both code and problem stay
            // null, which the screen sees as still loading.
            _state.value = MyCodeState(
                code = result.getValueOrNull(),
                problem = result.getErrorOrNull()?.toProblem(),
            )
        }
    }
}
