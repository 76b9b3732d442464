/*
 * Holds six composable lambdas for the media preview's close, crop, apply, rotate and reset
 * controls as properties of one object, so each is created once and every caller gets the same
 * instance. Five draw a white rounded Material icon whose content description comes from a string
 * resource; the reset label is a text lambda with a RowScope receiver.
 */
package dev.syvanex.zvonilka.feature.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.Rotate90DegreesCcw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared, memoized composable lambdas used by the media preview screen. */
@Suppress("ktlint", "ktlint.standard.property-naming", "ktlint.standard.function-naming")
public object `ComposableSingletons$MediaPreviewScreenKt` {

    internal val closeIcon: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(id = R.string.media_close),
            tint = Color.White
        )

    }


    internal val cropIcon: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Crop,
            contentDescription = stringResource(id = R.string.media_crop),
            tint = Color.White
        )

    }


    /**
     * Same icon and description as closeIcon but kept as its own instance, so changing one leaves
     * the other unchanged.
     */
    internal val cropCloseIcon: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(id = R.string.media_close),
            tint = Color.White
        )

    }


    internal val cropApplyIcon: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = stringResource(id = R.string.media_crop_apply),
            tint = Color.White
        )

    }


    /**
     * The description goes through stringResource, so it follows the locale in effect at
     * composition.
     */
    internal val cropRotateIcon: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Rotate90DegreesCcw,
            contentDescription = stringResource(id = R.string.media_crop_rotate),
            tint = Color.White
        )

    }


    /**
     * The RowScope receiver lets this fill a row-scoped content slot; the body itself never uses
     * the scope.
     */
    internal val cropResetText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.media_crop_reset),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )

    }

}
