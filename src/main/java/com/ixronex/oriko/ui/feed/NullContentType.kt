package com.ixronex.oriko.ui.feed

/**
 * The Nothing? return type lets it stand wherever a nullable content type is expected.
 */
private object NullContentType : (Any?) -> Nothing? {
    /** Default content type: none for every item. */
    override fun invoke(value: Any?): Nothing? = null
}
