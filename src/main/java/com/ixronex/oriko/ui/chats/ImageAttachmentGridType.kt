package com.ixronex.oriko.ui.chats

private class ImageAttachmentGridType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Items are read but carry no content type.
    override fun invoke(index: Int): Any? {
        // Returns null for every index, so no item gets its own content type.
        return when (items[index]) {
            else -> null
        }
    }
}
