/*
 * Draws the logo mark on a gradient tile, and finds case-insensitive matches of a trimmed query in
 * text as index ranges.
 */
package dev.syvanex.zvonilka.core.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import dev.syvanex.zvonilka.core.ui.R
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme

/** The logo mark ([R.drawable.zv_logo_mark]) on a rounded gradient tile. */
@Composable
fun LogoTile(size: Dp, modifier: Modifier = Modifier) {
    val c = ZvonilkaTheme.colors
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.27272728f))
            .background(Brush.linearGradient(listOf(c.logoStart, c.logoEnd))),
        contentAlignment = Alignment.Center,
    ) {
        // The null content description marks the image as decorative; it fills three quarters of
        // the tile.
        Image(painterResource(R.drawable.zv_logo_mark), null, Modifier.size(size * 0.75f))
    }
}

/** Every case-insensitive, non-overlapping occurrence of the trimmed [query] in [text]. */
fun highlightRanges(text: String, query: String): List<IntRange> {
    val token = query.trim()
    // An empty token would match at every index, so the loop would never end.
    if (token.isEmpty()) return emptyList()
    val ranges = mutableListOf<IntRange>()
    var start = text.indexOf(token, ignoreCase = true)
    while (start >= 0) {
        ranges += start until start + token.length
        // Searching on from the end of each match stops overlaps: "aaaa" with "aa" gives 0..1 and
        // 2..3.
        start = text.indexOf(token, start + token.length, ignoreCase = true)
    }
    return ranges
}
