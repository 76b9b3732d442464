package dev.syvanex.zvonilka.feature.settings.vm

/** A failed settings operation. */
enum class SettingsProblem {
    NETWORK,
    STORAGE_FULL,
    CORRUPTED,
    FORBIDDEN,
    NOT_FOUND,
    LAST_ADMIN,
    // Camera permission denied, or no camera app available.
    CAMERA_DENIED,
    NO_CAMERA_APP,
    FAILED,
}
