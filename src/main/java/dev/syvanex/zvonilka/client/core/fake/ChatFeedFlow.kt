/*
 * A lazy Flow that, on each collect, runs source through a ChatFeedCollector, so every World
 * emission becomes one message-list emission for chatId.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatFeedFlow(
    private val source: Flow<World>,
    private val client: FakeZvonClient,
    private val chatId: String,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        source.collect(ChatFeedCollector(collector, client, chatId))
    }
}
