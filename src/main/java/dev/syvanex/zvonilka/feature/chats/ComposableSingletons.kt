/*
 * Holds fixed composable lambdas for the chats list screen: two empty-state views and two section
 * headers. Because they are properties of an object, each lambda is created once and callers get
 * the same instance on every recomposition. Strings are read through stringResource inside each
 * lambda, so they are resolved when it runs, not when the object is created.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.ui.res.stringResource
import dev.syvanex.zvonilka.core.ui.components.EmptyState
import dev.syvanex.zvonilka.core.ui.components.ZSectionHeader

internal object ListScreenSlots {

    /**
     * Empty state with the search-off icon, for a search with no results.
     */
    val searchEmptyState: @Composable () -> Unit = {
        EmptyState(
            icon = Icons.Rounded.SearchOff,
            title = stringResource(R.string.chats_search_empty_title),
            message = stringResource(R.string.chats_search_empty_subtitle),
        )
    }

    val chatsEmptyState: @Composable () -> Unit = {
        EmptyState(
            icon = Icons.Rounded.Forum,
            title = stringResource(R.string.chats_empty_title),
            message = stringResource(R.string.chats_empty_subtitle),
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed straight in as a lazy list item's content.
     */
    val chatsSectionHeader: @Composable LazyItemScope.() -> Unit = {
        ZSectionHeader(title = stringResource(R.string.chats_section_chats))
    }

    val contactsSectionHeader: @Composable LazyItemScope.() -> Unit = {
        ZSectionHeader(title = stringResource(R.string.chats_section_contacts))
    }
}
