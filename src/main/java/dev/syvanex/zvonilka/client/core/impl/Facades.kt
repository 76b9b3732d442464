package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.crypto.IdentityKeys
import dev.syvanex.zvonilka.protocol.PublicKeysDto
import dev.syvanex.zvonilka.protocol.toBytes

/** The public halves of the identity keys as a PublicKeysDto. */
internal fun IdentityKeys.publicDto(): PublicKeysDto = PublicKeysDto(
    x25519 = public.x25519.toBytes(),
    ed25519 = public.ed25519.toBytes(),
)

/** Converts a media record into the platform-free MessageMedia; `thumbnail` is copied as raw bytes. */
internal fun MediaRecord.toMessageMedia(): MessageMedia = MessageMedia(
    kind = kind,
    mime = mime,
    width = width,
    height = height,
    durationMs = durationMs,
    sizeBytes = size,
    thumbnailJpeg = thumbnail.toByteArray(),
)

/** Typing indicator lifetime in milliseconds. */
internal const val TYPING_TTL_MS: Long = 5_000L

/** Maximum picture size in bytes. */
internal const val PICTURE_MAX_BYTES: Long = 1_048_576L  // 1 MiB
