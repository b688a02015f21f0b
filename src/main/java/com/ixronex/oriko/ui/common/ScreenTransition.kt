/*
 * Cross-fades screen content when target changes: the old content fades out while the new content
 * fades in, both over 220 ms.
 */
package com.ixronex.oriko.ui.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable

@Composable
fun <T> ScreenTransition(
    target: T,
    label: String = "screenTransition",
    content: @Composable (T) -> Unit
) {
    // content receives each displayed state rather than target, so during the fade it runs for the
    // outgoing and incoming values at once.
    AnimatedContent(
        targetState = target,
        transitionSpec = {
            fadeIn(animationSpec = tween(220)) togetherWith
                fadeOut(animationSpec = tween(220))
        },
        label = label
    ) { state ->
        content(state)
    }
}
