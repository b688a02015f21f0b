package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostCommentDto

class ItemKey(
    private val key: (PostCommentDto) -> Any?,
    private val items: List<PostCommentDto>,
) : (Int) -> Any? {
    /**
     * Returns the key of the comment at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
