package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixronex.oriko.network.dto.ConversationMediaItemDto

/**
 * Adapts a span function that takes scope, index and item into the grid's scope-and-index form by
 * looking up the item.
 */
private class MediaGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<ConversationMediaItemDto>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException before span runs.
        return span(scope, index, items[index])
    }
}
