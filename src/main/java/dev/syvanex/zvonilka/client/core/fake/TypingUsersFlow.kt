/*
 * A lazy Flow that, on each collect, pipes source through a TypingUsersCollector, so each summary
 * emission becomes one typing-user list.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.ChatSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TypingUsersFlow(
    private val source: Flow<ChatSummary?>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(TypingUsersCollector(collector))
    }
}
