/*
 * Defines the closed set of system notices, so an exhaustive when over SystemEvent must cover each
 * variant or add an else branch.
 */
package dev.syvanex.zvonilka.client.core.api

sealed interface SystemEvent {
    data class KeyChanged(val userId: String, val nickname: String) : SystemEvent

    data class GroupCreated(val byNickname: String, val name: String) : SystemEvent

    data class GroupRenamed(val byNickname: String, val name: String) : SystemEvent

    data class MembersAdded(val byNickname: String, val nicknames: List<String>) : SystemEvent

    data class MemberRemoved(val byNickname: String, val nickname: String) : SystemEvent

    data class MemberLeft(val nickname: String) : SystemEvent

    data class GroupPhotoChanged(val byNickname: String) : SystemEvent

    /**
     * Has no fields, so one shared instance stands for every occurrence.
     */
    data object YouWereRemoved : SystemEvent

    data class AdminGranted(val nickname: String) : SystemEvent
}
