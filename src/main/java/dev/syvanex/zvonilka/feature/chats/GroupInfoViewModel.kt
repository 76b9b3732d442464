package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.ZvonError
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State for "About this group": the group, whether I manage it, the actions
 * legal for each member per the role rules ([memberActions]), the "add members" candidates (contacts
 * not already in the group), and one-shot outcome notices.
 */
class GroupInfoViewModel(
    private val client: ZvonClient,
    val groupId: String,
) : ViewModel() {
    /**
     * Starts collecting at once and holds null until the group first arrives, so readers of
     * info.value must handle a group that is not loaded yet.
     */
    val info: StateFlow<GroupInfo?> =
        client.groups
            .info(groupId)
            .stateIn(viewModelScope, Eager, null)

    /**
     * Reads false until the first group value has been mapped.
     */
    val canManage: StateFlow<Boolean> =
        info.map { it.canManageGroup() }.stateIn(viewModelScope, Eager, false)

    /** Contacts who could be added: every non-deleted contact not already a member. */
    val candidates: StateFlow<List<Contact>> =
        combine(client.directory.contacts, info) { contacts, group ->
            contacts.filter { contact ->
                !contact.isDeleted && group?.members?.none { it.userId == contact.userId } != false
            }
        }.stateIn(viewModelScope, Eager, emptyList())

    private val _leave = MutableStateFlow<LeavePrompt?>(null)
    val leave: StateFlow<LeavePrompt?> = _leave.asStateFlow()

    private val _notice = MutableStateFlow<ZvonError?>(null)
    val notice: StateFlow<ZvonError?> = _notice.asStateFlow()

    /** The legal actions for [member] under my role in this group. */
    fun actionsFor(member: GroupMember): MemberActions? = memberActions(info.value, member)

    /** Opens the leave dialog with the prompt for the current group, if it is loaded. */
    fun requestLeave() {
        // Stays null while the group is not loaded, so the dialog does not open.
        _leave.value = info.value?.let { leavePrompt(it) }
    }

    fun dismissLeave() {
        _leave.value = null
    }

    /** Confirms leaving; on success runs [onDone]. */
    fun confirmLeave(onDone: () -> Unit) {
        // The last admin hands the group to the prompt's successor before leaving.
        val successor = _leave.value?.successor
            ?.let { name -> info.value?.members?.firstOrNull { !it.isMe && it.nickname == name } }
        // The dialog closes before the request runs, whether or not leaving succeeds.
        _leave.value = null
        viewModelScope.launch {
            if (successor != null && !report(_notice, client.groups.setAdmin(groupId, successor.userId, true))) return@launch
            // onDone runs only when report returns true; otherwise the result goes to notice.
            if (report(_notice, client.groups.leave(groupId))) onDone()
        }
    }

    fun rename(name: String) = launchReport { client.groups.rename(groupId, name) }

    fun setAvatar(file: File?) = launchReport { client.groups.setAvatar(groupId, file) }

    fun addMembers(userIds: List<String>) = launchReport { client.groups.addMembers(groupId, userIds) }

    fun remove(userId: String) = launchReport { client.groups.removeMember(groupId, userId) }

    fun setAdmin(
        userId: String,
        admin: Boolean,
    ) = launchReport { client.groups.setAdmin(groupId, userId, admin) }

    /**
     * Call this after showing a notice so it is not shown again. Notice holds a single value, so a
     * newer one replaces an unshown older one.
     */
    fun noticeShown() {
        _notice.value = null
    }

    /**
     * Every mutation reports its outcome through the same notice slot, so concurrent calls can
     * overwrite each other's notices.
     */
    private fun launchReport(block: suspend () -> Outcome<*>) {
        viewModelScope.launch { report(_notice, block()) }
    }
}
