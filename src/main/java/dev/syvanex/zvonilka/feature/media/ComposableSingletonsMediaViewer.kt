package dev.syvanex.zvonilka.feature.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

/** Shared, memoized composable lambdas used by the media viewer. */
@Suppress("ktlint", "ktlint.standard.property-naming", "ktlint.standard.function-naming")
public object `ComposableSingletons$MediaViewerKt` {

    /**
     * AutoMirrored icon flips its direction automatically in right-to-left layouts.
     */
    internal val `lambda$-1241004058`: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(id = R.string.media_back),
            tint = Color.White
        )

    }


    internal val `lambda$573477996`: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = stringResource(id = R.string.media_more),
            tint = Color.White
        )

    }


    /**
     * Untinted text, so it uses the surrounding content colour, as in a menu item.
     */
    internal val `lambda$49056611`: @Composable() () -> Unit = @Composable {
        Text(text = stringResource(id = R.string.media_save))
    }


    internal val `lambda$-399876468`: @Composable() () -> Unit = @Composable {
        Text(text = stringResource(id = R.string.media_forward))
    }


    /**
     * Shown when loading the media fails, so the user can try again.
     */
    internal val `lambda$1221434375`: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = stringResource(id = R.string.media_retry),
            tint = Color.White
        )

    }

}
