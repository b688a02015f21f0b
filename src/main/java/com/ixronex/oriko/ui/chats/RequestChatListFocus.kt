/*
 * Moves keyboard focus to the given requester once, when this composable first appears.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun RequestChatListFocus(focusRequester: FocusRequester) {
    // Because the key is Unit, the effect runs only on entering composition and never again on
    // recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
