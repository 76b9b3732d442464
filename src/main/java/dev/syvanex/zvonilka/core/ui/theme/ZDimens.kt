/*
 * Collects fixed Compose sizes in dp for message bubbles, top bars, chat rows, avatars, buttons
 * and fields in one immutable data class.
 */
package dev.syvanex.zvonilka.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so ZDimens() gives the full standard set, and the generated copy can
 * change single values, e.g. copy(fab = 64.dp) keeps all other sizes.
 */
data class ZDimens(
    // Bubbles
    val bubbleMaxWidth: Dp = 290.dp,
    val bubblePaddingTop: Dp = 5.dp,
    val bubblePaddingEnd: Dp = 10.dp,
    val bubblePaddingBottom: Dp = 5.dp,
    val bubblePaddingStart: Dp = 12.dp,
    val bubbleMetaGap: Dp = 8.dp,
    val bubbleMediaInset: Dp = 2.dp,

    // Top bars, chat rows and avatars
    val topBarHeight: Dp = 56.dp,
    val chatRowHeight: Dp = 72.dp,
    val chatRowAvatar: Dp = 54.dp,
    val chatTopBarAvatar: Dp = 40.dp,
    val groupAuthorAvatar: Dp = 32.dp,
    val contactAvatar: Dp = 44.dp,

    // Components
    val listItemHeight: Dp = 48.dp,
    val buttonHeight: Dp = 48.dp,
    val buttonHeightLarge: Dp = 56.dp,
    val textFieldHeight: Dp = 52.dp,
    val composerFieldHeight: Dp = 48.dp,
    val fab: Dp = 56.dp,
    val callButton: Dp = 64.dp,
    val callButtonIncoming: Dp = 76.dp,
    val callButtonPanel: Dp = 56.dp,
    val screenPadding: Dp = 16.dp,
)
