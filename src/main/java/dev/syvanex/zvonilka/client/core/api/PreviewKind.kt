package dev.syvanex.zvonilka.client.core.api

/**
 * What a preview shows: [TEXT] is a text body, [PHOTO]/[VIDEO] are media
 * rows, [DELETED] is a deleted message, [SYSTEM] is a system-event row
 * described by [MessagePreview.event].
 */
public enum class PreviewKind { TEXT, PHOTO, VIDEO, DELETED, SYSTEM }
