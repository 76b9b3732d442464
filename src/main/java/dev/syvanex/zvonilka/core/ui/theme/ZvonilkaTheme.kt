/*
 * Builds the app theme by picking a light or dark colour set, copying it into a Material 3 colour
 * scheme, and publishing it with default sizes and text styles through static composition locals.
 * Code inside the ZvonilkaTheme composable reads these values through the ZvonilkaTheme object's
 * getters. Outside it, the locals fall back to the light colours, a default-constructed ZDimens
 * and DefaultZType. Because the locals are static, providing a different value recomposes the
 * whole content, not only the code that reads it.
 */
package dev.syvanex.zvonilka.core.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These getters must run inside composition, because each one reads the current value of a
 * composition local.
 */
object ZvonilkaTheme {
    val colors: ZColors
        @Composable get() = LocalZColors.current
    val dimens: ZDimens
        @Composable get() = LocalZDimens.current
    val type: ZType
        @Composable get() = LocalZType.current
}

val LocalZColors = staticCompositionLocalOf { LightZColors }
val LocalZDimens = staticCompositionLocalOf { ZDimens() }
val LocalZType = staticCompositionLocalOf { DefaultZType }

/**
 * Sizes are in sp, so they follow the user's font scale; only bubbleText sets a line height.
 */
val DefaultZType = ZType(
    bubbleText = TextStyle(fontSize = 16.sp, lineHeight = 21.sp),
    bubbleMeta = TextStyle(fontSize = 12.sp),
    bubbleAuthor = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    bubbleQuote = TextStyle(fontSize = 14.sp),
    bubbleQuoteAuthor = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
    chatTitle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    chatPreview = TextStyle(fontSize = 14.sp),
    chatTime = TextStyle(fontSize = 12.sp),
    caption = TextStyle(fontSize = 13.sp),
    fieldLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
    sectionHeader = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    screenTitle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    dialogTitle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    callName = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold),
    callLabel = TextStyle(fontSize = 16.sp),
)

/** Provides the app's colours, sizes and text styles, and a MaterialTheme built from the colours. */
@Composable
fun ZvonilkaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // One flag picks both the colour set and the base scheme, so the Material colours and the
    // custom colours stay in the same mode.
    val c = if (dark) DarkZColors else LightZColors
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    // Scheme roles that are not copied keep the base scheme's defaults, and both surface
    // containers reuse the surface colour.
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = c.primary, onPrimary = Color.White,
            background = c.background, onBackground = c.onSurface,
            surface = c.surface, onSurface = c.onSurface,
            surfaceVariant = c.surfaceVariant, onSurfaceVariant = c.onSurfaceVariant,
            surfaceContainerLow = c.surface, surfaceContainerHigh = c.surface,
            outline = c.outline, error = c.error,
        ),
    ) {
        CompositionLocalProvider(
            LocalZColors provides c,
            LocalZDimens provides ZDimens(),
            LocalZType provides DefaultZType,
            content = content,
        )
    }
}
