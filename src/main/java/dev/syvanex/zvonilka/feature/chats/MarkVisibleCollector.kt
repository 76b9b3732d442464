/*
 * Collects (first, last) index pairs and marks the message at first as visible in the view model;
 * for example, (3, 7) marks item 3.
 */
package dev.syvanex.zvonilka.feature.chats

import androidx.paging.compose.LazyPagingItems

import dev.syvanex.zvonilka.client.core.api.Message

import kotlinx.coroutines.flow.FlowCollector

internal class MarkVisibleCollector(
    private val items: LazyPagingItems<Message>,
    private val vm: ChatViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (first, last) = value
        // An empty or inverted range, such as (5, 5), marks nothing.
        if (first < last) {
            // peek reads without triggering a page load, and a null item is skipped.
            items.peek(first)?.let { vm.markVisible(it.id) }
        }
    }
}
