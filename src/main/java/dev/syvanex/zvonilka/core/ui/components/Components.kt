package dev.syvanex.zvonilka.core.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.syvanex.zvonilka.core.ui.R
import dev.syvanex.zvonilka.core.ui.theme.ZRadius
import dev.syvanex.zvonilka.core.ui.theme.ZvonilkaTheme

/**
 * AvatarIdentity.color picks one of these by id, so a given id keeps its colour.
 */
private val AvatarPalette = listOf(
    Color(0xFFE57373), Color(0xFFF0A04B), Color(0xFF7CB342), Color(0xFF26A69A),
    Color(0xFF42A5F5), Color(0xFF5C6BC0), Color(0xFFAB47BC), Color(0xFFEC407A),
)

/**
 * A round avatar: the picture when a painter is given ([avatar], or [fallbackPainter] as the chats
 * call it), otherwise the first letter of [name] on a colour chosen by [id].
 */
@Composable
fun Avatar(
    name: String,
    id: String,
    size: Dp,
    modifier: Modifier = Modifier,
    avatar: Painter? = null,
    fallbackPainter: Painter? = null,
) {
    // The given avatar wins over the fallback.
    val painter = avatar ?: fallbackPainter
    // The coloured circle lies under a picture too and shows through any transparent part.
    Box(
        modifier.size(size).clip(CircleShape).background(AvatarIdentity.color(id, AvatarPalette)),
        contentAlignment = Alignment.Center,
    ) {
        if (painter != null) {
            Image(painter, null, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // The letter is 40% of the avatar size; a 48.dp avatar gets 19.2.sp.
            Text(AvatarIdentity.letter(name), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A centred icon, title and message, with an optional action button. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = ZvonilkaTheme.colors
    Column(
        modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(64.dp), tint = c.onSurfaceVariant)
        Text(title, style = ZvonilkaTheme.type.chatTitle, color = c.onSurface, textAlign = TextAlign.Center)
        if (message != null) Text(message, style = ZvonilkaTheme.type.chatPreview, color = c.onSurfaceVariant, textAlign = TextAlign.Center)
        // The button shows only when both a label and an action are given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(8.dp))
            ZButton(actionLabel, onAction)
        }
    }
}

/** The screen's top bar: a navigation icon (a back arrow when [onBack] is given), the title and [actions]. */
@Composable
fun ZTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    navIcon: ZNavIcon = if (onBack != null) ZNavIcon.Back else ZNavIcon.None,
    onNavigate: () -> Unit = onBack ?: {},
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponentsKt.emptyActions,
) {
    val c = ZvonilkaTheme.colors
    Row(
        modifier.fillMaxWidth().height(ZvonilkaTheme.dimens.topBarHeight).background(c.surface).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each icon carries its string for the content description.
        val icon = when (navIcon) {
            ZNavIcon.Menu -> Icons.Rounded.Menu to R.string.zv_nav_menu
            ZNavIcon.Back -> Icons.AutoMirrored.Rounded.ArrowBack to R.string.zv_nav_back
            ZNavIcon.Close -> Icons.Rounded.Close to R.string.zv_nav_close
            ZNavIcon.None -> null
        }
        if (icon != null) {
            IconButton(onClick = onNavigate) { Icon(icon.first, stringResource(icon.second), tint = c.onSurface) }
        } else {
            // With no icon, the spacer keeps the title off the edge.
            Spacer(Modifier.width(12.dp))
        }
        // The title takes the remaining width, pushing actions to the end, and is cut to one line.
        Text(
            title, Modifier.weight(1f).padding(start = 4.dp), style = ZvonilkaTheme.type.screenTitle,
            color = c.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/** An extended floating action button with an icon and a label. */
@Composable
fun ZFab(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The content is white whatever the theme.
    ExtendedFloatingActionButton(
        text = { Text(label) },
        icon = { Icon(icon, null) },
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(ZRadius.fab),
        containerColor = ZvonilkaTheme.colors.primary,
        contentColor = Color.White,
    )
}

/** The filled primary button. */
@Composable
fun ZButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = ZvonilkaTheme.colors
    // Disabled buttons switch to the variant surface colours.
    Button(
        onClick = onClick,
        modifier = modifier.height(ZvonilkaTheme.dimens.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(ZRadius.button),
        colors = ButtonDefaults.buttonColors(
            containerColor = c.primary, contentColor = Color.White,
            disabledContainerColor = c.surfaceVariant, disabledContentColor = c.onSurfaceVariant,
        ),
    ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
}

/** A text button; [danger] paints it in the error colour. */
@Composable
fun ZTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, danger: Boolean = false) {
    val c = ZvonilkaTheme.colors
    TextButton(onClick = onClick, modifier = modifier) {
        // danger swaps primary for the theme's error colour.
        Text(text, color = if (danger) c.error else c.primary, fontWeight = FontWeight.Medium)
    }
}

/** A list section title. */
@Composable
fun ZSectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp),
        style = ZvonilkaTheme.type.sectionHeader,
        color = ZvonilkaTheme.colors.primary,
    )
}
