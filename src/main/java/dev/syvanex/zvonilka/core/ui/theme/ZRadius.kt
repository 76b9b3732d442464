/*
 * Fixed corner radii for rounded shapes, one per kind of UI element; some kinds share a value,
 * such as dialog and sheet at 28 dp.
 */
package dev.syvanex.zvonilka.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ZRadius {
    val small: Dp = 8.dp
    val medium: Dp = 12.dp
    val large: Dp = 16.dp
    val bubble: Dp = 18.dp
    val bubbleTail: Dp = 4.dp
    val fab: Dp = 16.dp
    val button: Dp = 24.dp
    val dialog: Dp = 28.dp
    val sheet: Dp = 28.dp
    val quote: Dp = 6.dp
    val pill: Dp = 10.dp
}
