package dev.syvanex.zvonilka.core.ui.components

/** Leading navigation icon; [None] shows no icon. */
enum class ZNavIcon { Menu, Back, Close, None }
