/*
 * Checks the Russian text helpers for file sizes, durations and dates with the application context
 * under AndroidJUnit4. Sizes use a decimal comma, and the default style shows whole megabytes
 * where PRECISE keeps one decimal. A size whose rounded value would reach 1024 is promoted to the
 * next unit. Durations clamp negatives to zero and the TIMER style pads minutes. Dates are judged
 * against an explicit now in the system zone, by calendar day.
 */
package dev.syvanex.zvonilka.core.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.syvanex.zvonilka.core.ui.format.DateStyle
import dev.syvanex.zvonilka.core.ui.format.DurationStyle
import dev.syvanex.zvonilka.core.ui.format.Formats
import dev.syvanex.zvonilka.core.ui.format.SizeStyle
import dev.syvanex.zvonilka.core.ui.format.dateTimeText
import dev.syvanex.zvonilka.core.ui.format.fileSizeText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(AndroidJUnit4::class)
class FormatsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sizesAndDurations() {
        assertEquals("500 Б", ctx.fileSizeText(500))
        assertEquals("1,5 КБ", ctx.fileSizeText(1536))
        // 13,000,000 / 1,048,576 ≈ 12.4, shown as 12 in the default style and as 12,4 in PRECISE.
        assertEquals("12 МБ", ctx.fileSizeText(13_000_000))
        assertEquals("12,4 МБ", ctx.fileSizeText(13_000_000, SizeStyle.PRECISE))
        // 1023.5 KB and up would read "1024 КБ", so it is promoted to megabytes.
        assertEquals("1023 КБ", ctx.fileSizeText(1_048_000))
        // 1,048,000 / 1024 ≈ 1023.4 stays as 1023 КБ, but 1,048,100 / 1024 ≈ 1023.5 would round to
        // 1024, so it is shown as 1,048,100 / 1,048,576 ≈ 0.9995, which reads 1,0 МБ.
        assertEquals("1,0 МБ", ctx.fileSizeText(1_048_100))
        assertEquals("0:42", Formats.duration(42))
        // 185 s is 3 min 5 s; TIMER pads the minutes to 03, while the default style gives 0:42 for
        // 42 s.
        assertEquals("03:05", Formats.duration(185, DurationStyle.TIMER))
        // 3949 s is 1 h 5 min 49 s, so an hour field is added in front.
        assertEquals("1:05:49", Formats.duration(3949, DurationStyle.TIMER))
        assertEquals("0:00", Formats.duration(-5))
    }

    @Test
    fun datesTodayYesterdayAndOlder() {
        fun ms(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
            LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // now is ten minutes past midnight, so a time a few minutes earlier is still today while
        // one twenty minutes earlier falls on the previous day.
        val now = ms(2025, 6, 5, 0, 10)
        fun text(at: Long, style: DateStyle) = ctx.dateTimeText(at, style, now)
        assertEquals("Сегодня", text(ms(2025, 6, 5, 0, 5), DateStyle.DAY))
        // Calendar days, not 24-hour spans: twenty minutes ago is yesterday.
        assertEquals("вчера, 23:50", text(ms(2025, 6, 4, 23, 50), DateStyle.RELATIVE))
        assertEquals("00:05", text(ms(2025, 6, 5, 0, 5), DateStyle.LIST))
        assertEquals("вчера", text(ms(2025, 6, 4, 9, 0), DateStyle.LIST))
        // A few days back the LIST style shows a short weekday name; further back it shows day and
        // month as dd.MM.
        assertEquals("пн", text(ms(2025, 6, 2, 9, 0), DateStyle.LIST))
        assertEquals("20.05", text(ms(2025, 5, 20, 9, 0), DateStyle.LIST))
        assertEquals("1 июня", text(ms(2025, 6, 1, 9, 0), DateStyle.DAY))
        // In a different year DATE_TIME spells out the month and adds the year before the time.
        assertEquals("31 декабря 2024, 18:00", text(ms(2024, 12, 31, 18, 0), DateStyle.DATE_TIME))
    }
}
