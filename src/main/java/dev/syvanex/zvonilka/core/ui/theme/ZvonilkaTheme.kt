package dev.syvanex.zvonilka.core.ui.theme

import androidx.compose.runtime.Composable

object ZvonilkaTheme {
    /**
     * Each getter reads a composition local, so it only works inside a composable and follows the
     * nearest provider.
     */
    val colors: ZColors
        @Composable get() = LocalZColors.current
    val dimens: ZDimens
        @Composable get() = LocalZDimens.current
    val type: ZType
        @Composable get() = LocalZType.current
}
