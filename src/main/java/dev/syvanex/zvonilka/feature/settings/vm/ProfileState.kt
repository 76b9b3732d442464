package dev.syvanex.zvonilka.feature.settings.vm

import java.io.File

/**
 * The editable profile. [nicknameError] is the field-error slot for the nickname.
 */
data class ProfileState(
    val userId: String = "",
    val login: String = "",
    val avatarFile: File? = null,
    val nickname: String = "",
    val nicknameError: String? = null,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val avatarBusy: Boolean = false,
    val problem: SettingsProblem? = null,
)
