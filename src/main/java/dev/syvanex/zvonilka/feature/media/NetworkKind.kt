package dev.syvanex.zvonilka.feature.media

/** How the device reaches the network. */
enum class NetworkKind { WIFI, MOBILE, NONE }
