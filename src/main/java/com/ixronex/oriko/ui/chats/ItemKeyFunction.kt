package com.ixronex.oriko.ui.chats

/**
 * Key function for the indexed chat LazyColumn items: applies the key lambda to the index and its item.
 */
internal class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws, so items must match the displayed list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
