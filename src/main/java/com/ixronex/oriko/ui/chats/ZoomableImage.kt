/*
 * Draws one image with Coil's AsyncImage, scaled and shifted through graphicsLayer from two
 * remembered states, scale and offset. Two pointerInput handlers feed them: a tap detector for
 * double taps, and a gesture loop that applies pinch zoom and, while zoomed, pan. Every scale
 * change goes through setScale. setScale clamps the scale, recentres at 1x, and reports only when
 * the image crosses the 1x boundary.
 */
package com.ixronex.oriko.ui.chats

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * A full-screen image that zooms with a pinch (1x to 5x) and a double tap, and pans while zoomed.
 * [onZoomChanged] reports whether it is zoomed, so the pager can stop taking swipes meanwhile.
 */
@Composable
internal fun ZoomableImage(url: String, onZoomChanged: (Boolean) -> Unit) {
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }

    // Example: at 4x a pinch factor of 1.5 asks for 6x and is clamped to 5x. onZoomChanged fires
    // on the transition only, not on every frame of a pinch.
    fun setScale(value: Float) {
        val wasZoomed = scale.floatValue > 1f
        scale.floatValue = value.coerceIn(1f, 5f)
        if (scale.floatValue == 1f) offset.value = Offset.Zero
        if (wasZoomed != scale.floatValue > 1f) onZoomChanged(scale.floatValue > 1f)
    }

    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(url) {
                // Above 1x a double tap returns to 1x; at 1x it jumps to 2.5x.
                detectTapGestures(onDoubleTap = { setScale(if (scale.floatValue > 1f) 1f else 2.5f) })
            }
            .pointerInput(url) {
                // Single-finger drags are left to the pager unless the image is zoomed.
                awaitEachGesture {
                    // requireUnconsumed = false lets this loop start even when the tap detector
                    // has already consumed the down.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zooming = event.changes.size > 1
                        // At 1x a one-finger event is left unconsumed, so the pager can scroll.
                        // Two fingers, or an existing zoom, take the event here.
                        if (zooming || scale.floatValue > 1f) {
                            setScale(scale.floatValue * event.calculateZoom())
                            // Pan is applied only if the image is still zoomed after this event's
                            // zoom, because setScale has just zeroed the offset when the scale
                            // reaches 1x.
                            if (scale.floatValue > 1f) offset.value += event.calculatePan()
                            // Consuming the moved changes keeps the pager from also acting on this
                            // drag.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .graphicsLayer {
                // graphicsLayer scales around the layer centre by default, so zoom is about the
                // middle and the offset then shifts the image in pixels.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
    )
}
