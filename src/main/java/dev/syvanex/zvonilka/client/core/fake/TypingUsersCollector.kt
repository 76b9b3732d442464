/*
 * Turns each possibly-null chat summary into its typing list and emits an empty list when the
 * summary is null.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.FlowCollector

internal class TypingUsersCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<ChatSummary?> {
    override suspend fun emit(value: ChatSummary?) {
        downstream.emit(value?.typing ?: emptyList())
    }
}
