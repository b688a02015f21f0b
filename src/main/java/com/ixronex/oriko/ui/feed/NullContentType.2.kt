package com.ixronex.oriko.ui.feed

/** Тип контента отсутствует. */
public object NullContentType : (Any?) -> Nothing? {
  /**
   * Ignores its argument and always returns null, giving every item one type.
   */
  override fun invoke(it: Any?): Nothing? = null
}
