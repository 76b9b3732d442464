/*
 * Holds the state for naming a new group whose members are already chosen and picking its avatar,
 * then creates the group. The UI writes through setName and setAvatar and reads the StateFlows.
 * create checks the name locally, blocks repeat submissions with busy, and sends the name,
 * memberIds and avatar to client.groups. A validation error, whether local or returned by the
 * server, goes to nameError. Any other error goes to notice until noticeShown clears it.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.Validator
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Group name + optional avatar for a new group whose members are already chosen; creation goes
 * through [GroupsApi].
 */
internal class NewGroupDetailsViewModel(
    private val client: ZvonClient,
    private val memberIds: List<String>,
) : ViewModel() {
    val me: StateFlow<Me?> = client.directory.me.stateIn(viewModelScope, Eager, null)

    /**
     * Keeps the order of memberIds and drops any id with no matching contact, so ids [a, b] with
     * only b among contacts yields [b].
     */
    val members =
        client.directory.contacts
            .map { all -> memberIds.mapNotNull { id -> all.firstOrNull { it.userId == id } } }
            .stateIn(viewModelScope, Eager, emptyList())

    private val _name = MutableStateFlow("")
    val name = _name.asStateFlow()
    private val _nameError = MutableStateFlow<String?>(null)
    val nameError = _nameError.asStateFlow()

    /** The picked local avatar file, or null. */
    private val _avatar = MutableStateFlow<File?>(null)
    val avatar = _avatar.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _notice = MutableStateFlow<ZvonError?>(null)
    val notice = _notice.asStateFlow()

    /**
     * Editing the name clears any earlier error shown for it.
     */
    fun setName(value: String) {
        _name.value = value
        _nameError.value = null
    }

    fun setAvatar(file: File?) {
        _avatar.value = file
    }

    fun noticeShown() {
        _notice.value = null
    }

    fun create(onDone: (ChatId) -> Unit) {
        // This check runs before the busy guard, so an invalid name still sets nameError while a
        // request is in flight.
        Validator.groupName(_name.value)?.let {
            _nameError.value = it.message
            return
        }
        // busy is set before launch, so a second call made before the coroutine runs returns here.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            val outcome =
                client.groups.create(
                    _name.value,
                    memberIds,
                    _avatar.value,
                )
            when (outcome) {
                is Outcome.Ok -> onDone(ChatId.group(outcome.value))

                is Outcome.Err -> {
                    val err = outcome.error
                    if (err is ZvonError.Validation) {
                        _nameError.value = err.message
                    } else {
                        _notice.value = outcome.error
                    }
                }
            }
            // Reached after either branch; on success, onDone has already run before busy is
            // cleared.
            _busy.value = false
        }
    }
}
