package dev.syvanex.zvonilka.client.core.api

import java.io.File

/**
 * A contact, addressed by [userId]. Also used for the "me" row (see [DirectoryApi.me]).
 *
 * @property nickname The profile nickname.
 * @property avatarFile Decrypted avatar JPEG in `FileArea.AVATARS`, or null.
 * @property isAdmin Whether this user is an admin.
 * @property isDeleted Whether the account has been deleted.
 */
data class Contact(
    val userId: String,
    val nickname: String,
    val avatarFile: File?,
    val isAdmin: Boolean = false,
    val isDeleted: Boolean = false,
)
