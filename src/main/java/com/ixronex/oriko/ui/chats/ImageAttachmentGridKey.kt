package com.ixronex.oriko.ui.chats

private class ImageAttachmentGridKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Looks up the item for an index-only key; index must be within items.
        return key(index, items[index])
    }
}
