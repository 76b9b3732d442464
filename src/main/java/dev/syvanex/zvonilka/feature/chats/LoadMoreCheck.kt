package dev.syvanex.zvonilka.feature.chats

// True once the count has grown past [before].
internal fun isBeyond(
    count: Int,
    before: Int,
) = count > before
