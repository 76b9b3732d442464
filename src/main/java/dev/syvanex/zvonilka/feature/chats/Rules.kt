package dev.syvanex.zvonilka.feature.chats

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.ReplyPreview
import dev.syvanex.zvonilka.core.ui.components.highlightRanges
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.Validator

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest

private const val HOUR_MS = 3_600_000L

/** Period for re-sending "you're typing" while the user keeps typing. */
const val TYPING_RESEND_MS = 3_000L

/** Inactivity window after which a peer's "typing…" indicator disappears. */
const val TYPING_TIMEOUT_MS = 5_000L

/** Composer input clamped to [Limits.MESSAGE_MAX_CHARS] chars. */
fun composerText(input: String): String = input.take(Limits.MESSAGE_MAX_CHARS)

/** Counter visibility in the composer. */
fun counterVisible(text: String): Boolean = Validator.showCounter(text.length)

/**
 * "X is typing…": each new list of names resets the visibility timer — the
 * indicator disappears after [timeoutMs] of quiet. An empty list is passed on at once.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun Flow<List<String>>.expireTyping(timeoutMs: Long = TYPING_TIMEOUT_MS): Flow<List<String>> =
    transformLatest { names ->
        emit(names)
        // Only a non-empty list arms the timer; transformLatest cancels a pending delay when the
        // next list arrives, so names that keep updating stay visible.
        if (names.isNotEmpty()) {
            delay(timeoutMs)
            // Reached only after timeoutMs with no newer list, e.g. a list at 0 ms and none after
            // clears the indicator at 5 000 ms.
            emit(emptyList())
        }
    }

/** Context menu for a message: the available entries depend on its content. */
fun messageMenu(
    message: Message,
    nowMs: Long,
    transfer: MediaTransferState?,
    isMember: Boolean,
): MessageMenu {
    val body = message.body
    val content = body is MessageBody.Text || body is MessageBody.Media
    // A media message whose transfer is not Ready must be downloaded before its content can be
    // copied; text never needs this.
    val needsDownload = body is MessageBody.Media && transfer !is MediaTransferState.Ready
    return MessageMenu(
        message = message,
        canReply = isMember && content,
        // Available to non-members too.
        copyText =
            when (body) {
                is MessageBody.Text -> body.text
                is MessageBody.Media -> body.caption?.takeIf { it.isNotBlank() }
                else -> null
            }?.takeIf { content && !needsDownload },
        canForward = isMember && content,
        forwardNeedsDownload = needsDownload,
        canEdit = isMember && message.canEdit(nowMs),
    )
}

/** Delete confirmation: "for everyone" only within the delete-for-all window. */
fun deleteRequest(
    message: Message,
    nowMs: Long,
): DeleteRequest = DeleteRequest(message, message.canDeleteForAll(nowMs))

/** Quote is gone: the source message was deleted. */
fun quoteDeleted(
    reply: ReplyPreview,
    original: Message?,
): Boolean = reply.deleted || original?.body is MessageBody.Deleted

/**
 * Index of the message for jumping from a quote; null when it isn't among
 * the loaded messages.
 */
fun messageIndex(
    loaded: List<Message?>,
    messageId: String,
): Int? = loaded.indexOfFirst { it?.id == messageId }.takeIf { it >= 0 }

/**
 * Contact list: non-deleted contacts sorted by nickname and grouped by the
 * upper-cased first letter ("#" for anything else), with the query matches
 * highlighted in each nickname.
 */
fun contactSections(
    contacts: List<Contact>,
    query: String,
): List<ContactSection> {
    // Trimmed so leading or trailing spaces in the query do not affect highlighting; grouping and
    // filtering ignore the query.
    val needle = query.trim()
    return contacts
        .filterNot { it.isDeleted }
        .sortedBy { it.nickname.lowercase() }
        .groupBy { it.nickname.firstOrNull()?.uppercaseChar()?.takeIf { ch -> ch.isLetter() }?.toString() ?: "#" }
        .map { (letter, group) -> ContactSection(letter, group.map { ContactHit(it, highlights = highlightRanges(it.nickname, needle)) }) }
}

/** Group management is open to members who are admins. */
fun GroupInfo?.canManageGroup(): Boolean = this != null && isMember && iAmAdmin

/** Actions on a group member; none for non-managers and for oneself. */
fun memberActions(
    info: GroupInfo?,
    member: GroupMember,
): MemberActions? =
    if (info == null || !info.canManageGroup() || member.isMe) {
        // Null hides the action set entirely instead of returning one with every flag false.
        null
    } else {
        MemberActions(
            member = member,
            canMakeAdmin = member.role != GroupRole.ADMIN,
            canRevokeAdmin = member.role == GroupRole.ADMIN,
            canRemove = true,
        )
    }

/** Leaving a group: the last admin with other members left is offered a successor. */
fun leavePrompt(info: GroupInfo): LeavePrompt {
    // Excludes the current user, so a group whose only member is me yields no successor prompt.
    val others = info.members.filterNot { it.isMe }
    val lastAdmin = info.iAmAdmin && others.isNotEmpty() && others.none { it.role == GroupRole.ADMIN }
    return LeavePrompt(lastAdmin = lastAdmin, successor = if (lastAdmin) others.first().nickname else null)
}

/** Forwarding: distinct target chats and a trimmed comment, null when blank. */
fun forwardRequest(
    messageIds: List<String>,
    selected: List<ChatId>,
    comment: String,
): ForwardRequest =
    ForwardRequest(
        messageIds = messageIds,
        to = selected.distinct(),
        comment = comment.trim().ifEmpty { null },
    )

/** Mute end time in milliseconds; [Long.MAX_VALUE] for forever, null to unmute. */
fun MuteOption.muteUntil(
    nowMs: Long,
): Long? =
    when (this) {
        // For example nowMs = 1 000 gives 3 601 000.
        MuteOption.HOUR -> nowMs + HOUR_MS
        // Eight hours is 28 800 000 ms added to nowMs.
        MuteOption.EIGHT_HOURS -> nowMs + 8 * HOUR_MS
        // Long.MAX_VALUE is never reached by nowMs, so the chat stays muted with no overflow from
        // adding to nowMs.
        MuteOption.FOREVER -> Long.MAX_VALUE
        MuteOption.OFF -> null
    }
