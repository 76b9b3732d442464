package dev.syvanex.zvonilka.client.core.api

/** Where a file lives. Callers use names relative to an area. */
enum class FileArea {
    /** Decrypted user-visible content. */
    MEDIA,

    /** Encrypted cache. */
    CIPHER,

    /** Decrypted avatar cache. */
    AVATARS,

    /** Scratch space for temporary files. */
    TEMP,
}
