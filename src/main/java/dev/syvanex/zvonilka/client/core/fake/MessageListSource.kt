/*
 * Pages a fixed in-memory message list by integer offset, serving up to loadSize items per load.
 */
package dev.syvanex.zvonilka.client.core.fake

import androidx.paging.PagingSource
import androidx.paging.PagingState
import dev.syvanex.zvonilka.client.core.api.Message

// Keys are offsets into the in-memory list.
internal class MessageListSource(
    private val items: List<Message>,
) : PagingSource<Int, Message>() {
    /**
     * With no refresh key, a refresh loads from offset 0.
     */
    override fun getRefreshKey(state: PagingState<Int, Message>): Int? = null

    override suspend fun load(
        params: PagingSource.LoadParams<Int>,
    ): PagingSource.LoadResult<Int, Message> {
        val start = (params.key ?: 0).coerceIn(0, items.size)
        val end = minOf(items.size, start + params.loadSize)

        return PagingSource.LoadResult.Page(
            data = items.subList(start, end),
            prevKey = if (start == 0) null else maxOf(0, start - params.loadSize),
            nextKey = if (end >= items.size) null else end,
        )
    }
}
