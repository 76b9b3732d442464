package dev.syvanex.zvonilka.core.ui.format

/** How a file size is displayed. */
enum class SizeStyle {
    /** A magnitude badge ("Файл · 8 МБ"): a whole number once it reaches two digits. */
    ROUND,

    /** A precise summary ("3,2 МБ из 60,5 МБ"): keeps the decimal at any magnitude. */
    PRECISE
}
