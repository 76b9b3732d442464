package dev.syvanex.zvonilka.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import dev.syvanex.zvonilka.client.core.api.ZvonError

/**
 * Text for the UI that is a string resource, a plain string or a plural resource.
 * ZvonError carries no presentation, so feature layers map it to a UiText for the UI.
 */
sealed interface UiText {
    /**
     * The id is passed to stringResource, so it must name a string resource, not a plural.
     */
    data class Res(val id: Int) : UiText

    /**
     * The text is shown as is, with no lookup or formatting.
     */
    data class Plain(val text: String) : UiText

    // The Int is used for both the plural quantity and the %d argument in the template.
    data class Plural(val id: Int, val count: Int) : UiText
}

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
