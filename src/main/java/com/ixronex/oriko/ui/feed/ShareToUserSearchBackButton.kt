package com.ixronex.oriko.ui.feed

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Кнопка «назад» на экране поиска получателя. */
@Composable
public fun ShareToUserSearchBackButton(onBack: () -> Unit): Unit {
  // Each tap calls onBack; the icon comes from ShareBackIconContent.
  IconButton(onBack, content = ShareBackIconContent)
}
