package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Перезагружает ленту с начала и прокручивает список к первому элементу.
internal class FeedListLoadAndScrollTop(private val controller: FeedController, private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // load suspends until it finishes, so the scroll targets the reloaded list. If load
        // throws, no scroll happens.
        controller.load(true)
        // load may resume off the main thread; the list is measured only there.
        withContext(Dispatchers.Main.immediate) { listState.scrollToItem(0) }
    }
}
