package dev.syvanex.zvonilka.core.ui.format

/** The shapes a date/time can be formatted in. */
enum class DateStyle {
    /**
     * Each constant names a separate output shape; callers pick one per display site.
     */
    TIME,
    LIST,
    DAY,
    RELATIVE,
    DATE_TIME,
    FULL_DATE_TIME,
    FULL_DATE,
    SHORT_DATE_TIME,
    NUMERIC_DATE,
}
