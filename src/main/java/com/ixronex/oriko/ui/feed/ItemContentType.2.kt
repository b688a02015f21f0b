package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.dto.PostCommentDto

class ItemContentType(
    private val contentType: (PostCommentDto) -> Any?,
    private val items: List<PostCommentDto>,
) : (Int) -> Any? {
    /**
     * Returns the content type of the comment at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
