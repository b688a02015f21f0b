/*
 * Opens the media viewer by writing the post's media URLs, together with the tapped index, into
 * shared state.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.PostDto

internal class MediaClick(
    private val post: PostDto,
    private val mediaViewerState: MutableState<Pair<List<String>, Int>?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Media is sorted by its order field before URLs are made absolute, so the index is read
        // against that sorted list; for example, with orders 2 and 0, index 0 points at the
        // order-0 item.
        mediaViewerState.value = post.media.sortedBy { media -> media.order }.map { media ->
            absoluteMediaUrl(media.url)
        } to index
    }
}
