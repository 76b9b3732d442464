package dev.syvanex.zvonilka.core.ui.format

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Pure, Android-free formatting for the shapes that recur across the app: file sizes, media
 * durations and message dates.
 *
 * A file size is returned as its magnitude alongside its unit; callers localize the unit word
 * themselves, so word order stays with the caller's string resource.
 */
object Formats {
    private val RU: Locale = Locale.forLanguageTag("ru")

    /**
     * Every pattern uses the fixed locale, so month and weekday names do not follow the device
     * language.
     */
    private fun pattern(p: String): DateTimeFormatter = DateTimeFormatter.ofPattern(p, RU)

    private val CLOCK = pattern("HH:mm") // 14:30
    private val WEEKDAY = pattern("EEE") // вт
    private val DAY_MONTH = pattern("d MMMM") // 5 июня
    private val DAY_MONTH_YEAR = pattern("d MMMM yyyy") // 5 июня 2025
    private val SHORT_DAY_MONTH_YEAR = pattern("d MMM yyyy") // 25 нояб. 2025
    private val NUMERIC = pattern("dd.MM") // 25.11
    private val NUMERIC_YEAR = pattern("dd.MM.yy") // 25.11.25

    /**
     * A size at the unit chosen by [unit] — defaulting to the smallest that isn't absurd for
     * [bytes]. Bytes are written as a whole number; other units get one decimal, rounded, and
     * written with a comma. [ROUND][SizeStyle.ROUND] (default) switches to a whole number (rounded
     * half up) once the value reaches two digits; [PRECISE][SizeStyle.PRECISE] keeps the decimal
     * at any magnitude.
     */
    fun fileSize(
        bytes: Long,
        unit: SizeUnit = SizeUnit.of(bytes),
        style: SizeStyle = SizeStyle.ROUND,
    ): FileSize {
        // Bytes need no scaling or fraction, so the style is ignored here.
        if (unit == SizeUnit.B) return FileSize(bytes.toString(), unit)
        val value = bytes.toDouble() / unit.base
        // Rounding to tenths first lets the switch test see the displayed value: 9.96 KB gives
        // tenths 100, so ROUND shows "10" rather than "10,0".
        val tenths = (10.0 * value).roundToLong()
        val number = when {
            // Badges drop the fraction once it's two digits: "12", not "12,0".
            style == SizeStyle.ROUND && tenths >= 100L -> value.roundToLong().toString()
            else -> "${tenths / 10},${tenths % 10}"
        }
        return FileSize(number, unit)
    }

    /**
     * A media duration as an H:MM:SS or M:SS clock. From an hour on, both styles render H:MM:SS
     * with unpadded hours: 1:05:49.
     *
     *  • [DurationStyle.CLIP] — unpadded minutes under an hour: 0:42, 3:05, 12:30.
     *  • [DurationStyle.TIMER] — two-digit minutes under an hour: 00:42, 03:05, 12:30.
     *
     * Negative input is treated as zero.
     */
    fun duration(seconds: Long, style: DurationStyle = DurationStyle.CLIP): String {
        // Negative input is clamped so the division and remainder below never yield negative
        // fields.
        val s = seconds.coerceAtLeast(0)
        return when {
            // From an hour on both styles share this branch: 3949 seconds gives 1:05:49.
            s >= 3600 -> String.format(RU, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
            style == DurationStyle.TIMER -> String.format(RU, "%02d:%02d", s / 60, s % 60)
            else -> String.format(RU, "%d:%02d", s / 60, s % 60)
        }
    }

    /**
     * A message-date annotation (`13:45`, `Вчера`, `5 июня`), localized for [style].
     *
     *  • [DateStyle.DAY] is the day *alone* — today/yesterday from [words], otherwise the date — with its
     *    first letter capitalized.
     */
    fun dateTime(
        atMs: Long,
        nowMs: Long,
        style: DateStyle,
        words: DayWords,
        zone: ZoneId = ZoneId.systemDefault()
    ): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Counted in calendar days in the given zone, not 24-hour spans: 23:50 yesterday against
        // 00:10 today is one day.
        val days = ChronoUnit.DAYS.between(at.toLocalDate(), today)
        // The year is dropped only when it matches the current year, so old messages stay
        // unambiguous.
        val sameYear = at.year == today.year
        val time = CLOCK.format(at)
        val date = (if (sameYear) DAY_MONTH else DAY_MONTH_YEAR).format(at)
        val day = when {
            days == 0L -> words.today
            days == 1L -> words.yesterday
            else -> date
        }
        return when (style) {
            DateStyle.TIME -> time
            DateStyle.LIST -> when {
                // A future instant (days below zero) shows its time instead of a weekday or date.
                days <= 0L -> time
                days == 1L -> words.yesterday
                // Abbreviated weekdays may carry a trailing period; it is stripped so the list
                // reads "вт".
                days < 7L -> WEEKDAY.format(at).removeSuffix(".")
                else -> (if (sameYear) NUMERIC else NUMERIC_YEAR).format(at)
            }
            // Today and yesterday words may start lowercase, so the day alone is titlecased with
            // the same locale as the patterns.
            DateStyle.DAY -> day.replaceFirstChar { it.titlecase(RU) }
            DateStyle.RELATIVE -> "$day, $time"
            DateStyle.DATE_TIME -> "$date, $time"
            DateStyle.FULL_DATE_TIME -> "${DAY_MONTH_YEAR.format(at)}, $time"
            DateStyle.FULL_DATE -> DAY_MONTH_YEAR.format(at)
            DateStyle.SHORT_DATE_TIME -> "${SHORT_DAY_MONTH_YEAR.format(at)}, $time"
            DateStyle.NUMERIC_DATE -> (if (sameYear) NUMERIC else NUMERIC_YEAR).format(at)
        }
    }
}
