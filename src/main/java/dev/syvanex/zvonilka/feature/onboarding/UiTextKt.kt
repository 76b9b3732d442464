package dev.syvanex.zvonilka.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import dev.syvanex.zvonilka.client.core.api.ZvonError

/**
 * Resolving reads resources through composition, so this runs only inside a composable.
 */
@Composable
fun UiText.asString(): String =
    when (this) {
        is UiText.Res -> stringResource(id)

        is UiText.Plain -> text

        is UiText.Plural -> pluralStringResource(id, count, count)
    }

/**
 * Map a ZvonError to a general, user-friendly UiText. A validation error keeps its own
 * message; a network error and everything else become one friendly string each.
 */
fun ZvonError.generalText(): UiText =
    when (this) {
        is ZvonError.Validation -> UiText.Plain(message)

        // Network is matched as a single object, so every network failure shows the same text.
        ZvonError.Network -> UiText.Res(R.string.onb_error_network)

        else -> UiText.Res(R.string.onb_error_unknown)
    }
