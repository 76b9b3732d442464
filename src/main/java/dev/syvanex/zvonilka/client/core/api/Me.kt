package dev.syvanex.zvonilka.client.core.api

import java.io.File

/** Свой профиль и уровень доступа. */
data class Me(
    val userId: String,
    val login: String,
    val nickname: String,
    /** Мой аватар на диске; null — без аватарки. */
    val avatarFile: File?,
    val isAdmin: Boolean,
    val deviceId: String,
)
