/*
 * Declares every screen destination as a serializable type: data objects for screens that take no
 * arguments, and data classes whose properties carry the values a screen needs. Data classes and
 * data objects compare by value, so two routes with equal fields are equal.
 */
package dev.syvanex.zvonilka.core.ui.nav

import kotlinx.serialization.Serializable

/**
 * Type-safe navigation destinations.
 */
object Routes {
    @Serializable data object Welcome
    @Serializable data object Login
    @Serializable data class Register(val invite: String)
    @Serializable data class NewPassword(val resetToken: String)
    @Serializable data object ChangePassword
    /**
     * invite defaults to null, so this route can be built with no argument.
     */
    @Serializable data class InvitePaste(val invite: String? = null)

    @Serializable data object Chats
    @Serializable data object Settings
    /**
     * focusComposer defaults to false, so a caller must pass true explicitly to set it.
     */
    @Serializable data class Chat(val chatId: String, val focusComposer: Boolean = false)
    @Serializable data class ContactProfile(val userId: String)
    @Serializable data object Invite
    @Serializable data object EditProfile
    @Serializable data object NewGroup
    /**
     * The member id list is a route field, so it is serialized with the destination.
     */
    @Serializable data class NewGroupDetails(val memberIds: List<String>)
    @Serializable data class GroupInfo(val groupId: String)
    @Serializable data class Call(val callId: String)
    /**
     * video has no default and must always be given.
     */
    @Serializable data class IncomingCall(val callId: String, val video: Boolean)
    /**
     * fromSettings defaults to false when omitted.
     */
    @Serializable data class CallsSetup(val fromSettings: Boolean = false)
    @Serializable data object Contacts
    @Serializable data object CallLog
    @Serializable data object MySafetyNumber
    @Serializable data object Backup
    @Serializable data object Restore
    @Serializable data object RestoreChoice

    @Serializable data object AdminUsers
    @Serializable data object AdminInvites
    @Serializable data class AdminUser(val userId: String)
    @Serializable data class AdminResetLink(val userId: String)
    @Serializable data class MediaViewer(val messageId: String)
    @Serializable data class MediaPreview(val chatId: String)
    /**
     * Carries a list of message ids, so one route can hold several messages.
     */
    @Serializable data class Forward(val messageIds: List<String>)
    @Serializable data object Update

    @Serializable data object About
}
