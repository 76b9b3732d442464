package dev.syvanex.zvonilka.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class MediaKind { PHOTO, VIDEO }
