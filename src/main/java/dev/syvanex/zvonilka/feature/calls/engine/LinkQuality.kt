package dev.syvanex.zvonilka.feature.calls.engine

/** Грубая шкала качества канала из трёх ступеней. */
enum class LinkQuality { UNKNOWN, GOOD, POOR }
