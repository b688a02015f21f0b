package com.ixronex.oriko.ui.requests

// Default per-item value for lazy list items: always null.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * The argument is never read, so even a null item yields null.
     */
    override operator fun invoke(item: Any?): Any? = null
}
