/*
 * Groups one text style per role (chat bubbles, chat lists, forms, titles and call screens) so
 * that a theme can supply the whole set as one value through a composition local.
 */
package dev.syvanex.zvonilka.core.ui.theme

import androidx.compose.ui.text.TextStyle

data class ZType(
    val bubbleText: TextStyle,
    val bubbleMeta: TextStyle,
    val bubbleAuthor: TextStyle,
    val bubbleQuote: TextStyle,
    val bubbleQuoteAuthor: TextStyle,
    val chatTitle: TextStyle,
    val chatPreview: TextStyle,
    val chatTime: TextStyle,
    val caption: TextStyle,
    val fieldLabel: TextStyle,
    val sectionHeader: TextStyle,
    val screenTitle: TextStyle,
    val dialogTitle: TextStyle,
    val callName: TextStyle,
    val callLabel: TextStyle
)
