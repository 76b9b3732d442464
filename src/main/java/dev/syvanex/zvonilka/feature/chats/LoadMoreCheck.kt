package dev.syvanex.zvonilka.feature.chats

// True once the count has grown past [before].
private fun isBeyond(
    count: Int,
    before: Int,
) = count > before
