/*
 * Drives a leftward swipe-to-reply for one pointer: movement is summed until it passes the touch
 * slop, then classed as vertical, which is ignored for the rest of the gesture, or clearly
 * horizontal. Horizontal drags move replyOffset and fire haptics once per threshold crossing
 * through the shared hasCrossedReplyThreshold flag. On release, onReply runs if the offset still
 * reaches the threshold, and the offset then animates back to zero.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

suspend fun AwaitPointerEventScope.replyDragGesture(
    replyOffset: Animatable<Float, AnimationVector1D>,
    replyThresholdPx: Float,
    onReply: () -> Unit,
    replyScope: CoroutineScope,
    touchSlopPx: Float,
    replyMaxOffsetPx: Float,
    haptics: HapticFeedback,
    hasCrossedReplyThreshold: MutableState<Boolean>,
) {
    var cumulativeX = 0f
    var cumulativeY = 0f
    var verticalDominant = false
    var horizontalDragDetected = false

    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    while (true) {
        // If the tracked pointer is missing from an event, the function returns at once, with no
        // onReply and no return animation.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) break
        // Another handler consumed this move, so any reply offset shown so far animates back to
        // zero and the gesture counts as vertical from then on.
        if (change.isConsumed) {
            if (horizontalDragDetected) {
                replyScope.launch { replyOffset.animateTo(0f, tween(150)) }
                horizontalDragDetected = false
            }
            verticalDominant = true
            event = awaitPointerEvent()
            continue
        }

        if (!verticalDominant) {
            val (dx, dy) = change.positionChange()
            cumulativeX += dx
            cumulativeY += dy

            if (!horizontalDragDetected) {
                if (abs(cumulativeX) < touchSlopPx && abs(cumulativeY) < touchSlopPx) {
                    event = awaitPointerEvent()
                    continue
                }

                // Преобладает вертикальное движение — это не reply-свайп,
                // дальше смещение не отслеживается.
                if (abs(cumulativeY) > abs(cumulativeX)) {
                    verticalDominant = true
                    event = awaitPointerEvent()
                    continue
                }

                // Horizontal needs 1.5 times the vertical distance: dx -30 with dy 15 qualifies
                // (30 > 22.5), while dx -30 with dy 25 keeps waiting for more movement.
                if (abs(cumulativeX) > abs(cumulativeY) * 1.5f) {
                    horizontalDragDetected = true
                } else {
                    event = awaitPointerEvent()
                    continue
                }
            }

            change.consume()

            // Only leftward movement counts, and the excess past the threshold is damped to a
            // quarter and capped: with threshold 100 and max 150, cumulativeX -180 gives -120 and
            // -400 gives -150.
            val offset = cumulativeX.coerceAtMost(0f)
            val clampedOffset = if (abs(offset) <= replyThresholdPx) offset else {
                val overflow = abs(offset) - replyThresholdPx
                -(replyThresholdPx + overflow * 0.25f).coerceAtMost(replyMaxOffsetPx)
            }
            replyScope.launch { replyOffset.snapTo(clampedOffset) }

            // Вибрация при пересечении порога
            val crossedNow = abs(clampedOffset) >= replyThresholdPx
            if (crossedNow && !hasCrossedReplyThreshold.value) {
                hasCrossedReplyThreshold.value = true
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            } else if (!crossedNow) {
                hasCrossedReplyThreshold.value = false
            }
        }
        event = awaitPointerEvent()
    }

    // The check uses the offset at release, so dragging back under the threshold before lifting
    // cancels the reply.
    if (abs(replyOffset.value) >= replyThresholdPx) onReply()
    replyScope.launch { replyOffset.animateTo(0f, tween(250)) }
    hasCrossedReplyThreshold.value = false
}
