package dev.syvanex.zvonilka.feature.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.AuthApi
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Login screen state. Errors are mapped onto the state:
 *   * [ZvonError.InvalidCredentials] → the invalid-credentials flag.
 *   * [ZvonError.AccountBlocked] → the "blocked" message; any other failure → a general error text.
 *   * [ZvonError.LoginLocked] → a countdown in whole minutes until the reported instant.
 * On success we navigate to [LoginNext.RESTORE_CHOICE] when a restore is needed,
 * else [LoginNext.CHATS].
 */
class LoginViewModel(
    private val auth: AuthApi,
    private val clock: Clock = Clock.SYSTEM,
    initialLogin: String = "",
) : ViewModel() {

    private val _state = MutableStateFlow(LoginState(login = initialLogin))
    val state: StateFlow<LoginState> = _state.asStateFlow()
    private var lockTimer: Job? = null

    /**
     * Editing a field clears the previous failure so a stale error isn't shown against new input.
     */
    fun onLogin(v: String) = _state.update { it.copy(login = v, invalidCredentials = false, banner = null) }

    fun onPassword(v: String) = _state.update { it.copy(password = v, invalidCredentials = false, banner = null) }

    fun submit() {
        val s = _state.value
        if (!s.canSubmit) return
        // Captured state is sent, so typing during the request doesn't change what was submitted.
        _state.update { it.copy(busy = true, invalidCredentials = false, banner = null) }
        viewModelScope.launch {
            when (val outcome = auth.login(s.login, s.password)) {
                is Outcome.Ok -> {
                    _state.update { it.copy(busy = false, next = if (outcome.value.needsRestore) LoginNext.RESTORE_CHOICE else LoginNext.CHATS) }
                }
                is Outcome.Err -> {
                    // Busy is cleared before mapping the error, so every failure path
                    // re-enables the form.
                    _state.update { it.copy(busy = false) }
                    when (val e = outcome.error) {
                        ZvonError.InvalidCredentials -> _state.update { it.copy(invalidCredentials = true) }
                        is ZvonError.LoginLocked -> startLockTimer(e.untilMs)
                        ZvonError.AccountBlocked -> _state.update { it.copy(banner = UiText.Res(R.string.onb_login_blocked)) }
                        else -> _state.update { it.copy(banner = e.generalText()) }
                    }
                }
            }
        }
    }

    /** Counts [untilMs] down in whole minutes on a self-correcting timer (no drift). */
    private fun startLockTimer(untilMs: Long) {
        // Only one countdown runs at a time; a newer lock instant replaces the older one.
        lockTimer?.cancel()
        lockTimer = viewModelScope.launch {
            while (true) {
                val remaining = untilMs - clock.nowMs()
                if (remaining <= 0) break
                // Rounds up, so any partial minute counts as a whole one: 60 001 ms shows 2, 60
                // 000 ms shows 1.
                val minutes = ((remaining + MINUTE - 1) / MINUTE).toInt()
                _state.update { it.copy(lockMinutesLeft = minutes) }
                // Sleeps only to the next whole-minute boundary: with 150 000 ms left it shows 3,
                // waits 30 000 ms, then shows 2 with 120 000 ms left.
                delay(remaining % MINUTE)             // next whole-minute boundary
                // On an exact boundary the remainder is 0, so this waits a full minute instead of
                // looping without suspending.
                if (remaining % MINUTE == 0L) delay(MINUTE)
            }
            // Clearing the minutes when the instant has passed lets the screen drop the lock
            // message.
            _state.update { it.copy(lockMinutesLeft = null) }
        }
    }

    private companion object {
        const val MINUTE = 60_000L
    }
}
