package dev.syvanex.zvonilka.feature.media

/** Where the chosen media came from. */
internal enum class MediaSource { GALLERY, CAMERA_PHOTO, CAMERA_VIDEO }
