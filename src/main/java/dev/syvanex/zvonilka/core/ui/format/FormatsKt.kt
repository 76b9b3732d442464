@file:JvmName("FormatsKt")

package dev.syvanex.zvonilka.core.ui.format

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.syvanex.zvonilka.core.ui.R

/** [Formats.fileSize] with the unit localized — for composables that render a size inline. */
@Composable
fun fileSizeText(bytes: Long, style: SizeStyle = SizeStyle.ROUND, unit: SizeUnit = SizeUnit.of(bytes)): String {
    // The unit is resolved before style is applied, so an explicit unit overrides the automatic
    // choice.
    val f = Formats.fileSize(bytes, unit, style)
    // The number is passed as a format argument, so the resource decides where the unit word goes.
    return stringResource(f.unit.res, f.number)
}

/** Non-composable sibling of [fileSizeText], for off-Compose formatters. */
fun Context.fileSizeText(bytes: Long, style: SizeStyle = SizeStyle.ROUND, unit: SizeUnit = SizeUnit.of(bytes)): String = Formats.fileSize(bytes, unit, style).let { getString(it.unit.res, it.number) }

/** Today/yesterday resolved from Compose resources, for [Formats.dateTime]. */
@Composable
fun dayWords(): DayWords =
    DayWords(
        today = stringResource(R.string.zv_today),
        yesterday = stringResource(R.string.zv_yesterday)
    )

/** Non-composable sibling of [dayWords], for off-Compose formatters. */
fun Context.dayWords(): DayWords =
    DayWords(today = getString(R.string.zv_today), yesterday = getString(R.string.zv_yesterday))

/**
 * A message-date annotation for [style], localized. Composable for its day words; call it while
 * composing. Defaulting [nowMs] to now makes it read the current instant on recomposition.
 */
@Composable
fun dateTimeText(atMs: Long, style: DateStyle, nowMs: Long = System.currentTimeMillis()): String =
    Formats.dateTime(atMs, nowMs, style, dayWords())

/**
 * [dateTimeText] for non-composable formatters. The render is pure once both instants are
 * supplied.
 */
fun Context.dateTimeText(atMs: Long, style: DateStyle, nowMs: Long = System.currentTimeMillis()): String =
    Formats.dateTime(atMs, nowMs, style, dayWords())
