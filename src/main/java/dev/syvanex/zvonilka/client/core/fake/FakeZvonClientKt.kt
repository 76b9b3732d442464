/*
 * Turns a full chat message into its compact preview: each body variant sets the preview text and
 * kind, and the author nickname, direction, status, send time and, for system messages only, the
 * event are copied across.
 */
@file:JvmName("FakeZvonClientKt")

package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessagePreview
import dev.syvanex.zvonilka.client.core.api.PreviewKind
import dev.syvanex.zvonilka.protocol.MediaKind

fun Message.toPreview(): MessagePreview {
    val (text, kind) = when (val b = body) {
        is MessageBody.Text -> b.text to PreviewKind.TEXT
        is MessageBody.Media -> (b.caption ?: "") to
            if (b.media.kind == MediaKind.PHOTO) PreviewKind.PHOTO else PreviewKind.VIDEO
        is MessageBody.System -> "" to PreviewKind.SYSTEM
        MessageBody.Deleted -> "" to PreviewKind.DELETED
    }
    return MessagePreview(
        authorNickname = author?.nickname,
        text = text,
        kind = kind,
        outgoing = outgoing,
        status = status,
        atMs = sentAtMs,
        event = (body as? MessageBody.System)?.event,
    )
}
