package dev.syvanex.zvonilka.core.ui.format

/** Localized words for “today” and “yesterday”. */
data class DayWords(val today: String, val yesterday: String)
