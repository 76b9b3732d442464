package dev.syvanex.zvonilka.feature.media

/** How the device reaches the network. */
internal enum class NetworkKind { WIFI, MOBILE, NONE }
