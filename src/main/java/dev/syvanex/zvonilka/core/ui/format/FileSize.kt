package dev.syvanex.zvonilka.core.ui.format

/** A byte count split into its rendered [number] and its [unit]. */
data class FileSize(val number: String, val unit: SizeUnit)
