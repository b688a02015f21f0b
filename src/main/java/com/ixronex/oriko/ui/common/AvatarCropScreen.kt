/*
 * Lets the user frame a square avatar. The picked image is decoded off the main thread and drawn
 * on a Canvas at a base scale that makes its shorter side equal the frame. It then moves with zoom
 * and offset states driven by a transform gesture. side, the frame's diameter, is known only after
 * the Canvas is laid out. clampOffset keeps the frame covered during drags, and cropSquare maps
 * the same side, zoom and offset back to bitmap pixels, so all three must use the same scale
 * formula.
 */
package com.ixronex.oriko.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixronex.oriko.R
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Frame side as a fraction of the shorter view edge.
 */
private const val CROP_FRACTION = 0.9f
private const val MAX_ZOOM = 5f
/**
 * Edge of the output in pixels; every crop is resized to this square.
 */
private const val OUTPUT_SIDE = 512

/**
 * Full-screen square crop of [imageUri] under a circular frame: pinch to zoom, drag to move.
 * Done hands a [OUTPUT_SIDE] px JPEG of the framed square to [onCropped].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AvatarCropScreen(
    imageUri: Uri,
    onCancel: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    val context = LocalContext.current
    // Decodes once per imageUri on the IO dispatcher. A URI that can't be opened or data that
    // won't decode leaves bitmap null, so nothing is drawn and Done stays disabled.
    val bitmap by produceState<Bitmap?>(null, imageUri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }
    var zoom by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // viewSize is zero until the Canvas reports its size, so side starts at 0. Example: a
    // 1080x1920 view gives a side of 972.
    val side = minOf(viewSize.width, viewSize.height) * CROP_FRACTION

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.avatar_crop_title)) },
                navigationIcon = { TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) } },
                actions = {
                    TextButton(
                        onClick = { bitmap?.let { onCropped(cropSquare(it, side, zoom, offset)) } },
                        enabled = bitmap != null,
                    ) { Text(stringResource(R.string.dialog_done)) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(Color.Black)) {
            val image = bitmap ?: return@Box
            // The conversion is remembered per bitmap, so it does not repeat on every
            // recomposition.
            val imageBitmap = remember(image) { image.asImageBitmap() }
            Canvas(
                Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewSize = it }
                    .pointerInput(image, side) {
                        // Zoom is clamped first and the offset is then re-clamped at the new zoom,
                        // so zooming out also pulls the image back to cover the frame.
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            zoom = (zoom * gestureZoom).coerceIn(1f, MAX_ZOOM)
                            offset = clampOffset(offset + pan, image, side, zoom)
                        }
                    },
            ) {
                // The base scale maps the shorter image side onto side, and zoom multiplies it.
                // Example: a 3000x2000 image, a side of 972 and zoom 1 give a scale of 0.486,
                // drawn at 1458x972.
                val scale = side / minOf(image.width, image.height) * zoom
                val width = image.width * scale
                val height = image.height * scale
                // The image is centred on the canvas and shifted by offset, while the circle is
                // drawn at the canvas centre. So offset is how far the image centre sits from the
                // frame centre.
                drawImage(
                    imageBitmap,
                    dstOffset = IntOffset(
                        (center.x + offset.x - width / 2).toInt(),
                        (center.y + offset.y - height / 2).toInt(),
                    ),
                    dstSize = IntSize(width.toInt(), height.toInt()),
                )
                drawCircle(Color.White, radius = side / 2, style = Stroke(2.dp.toPx()))
            }
        }
    }
}

/** Keeps the frame inside the image: the image edge never moves past the frame's edge. */
private fun clampOffset(offset: Offset, image: Bitmap, side: Float, zoom: Float): Offset {
    val scale = side / minOf(image.width, image.height) * zoom
    // Zoom is at least 1, so the drawn short side is never smaller than side and both limits are
    // non-negative, a valid range for coerceIn. Example: 1458x972 over a 972 frame gives maxX 243
    // and maxY 0, so only horizontal drags move the image.
    val maxX = (image.width * scale - side) / 2
    val maxY = (image.height * scale - side) / 2
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Reverses the on-screen transform by dividing by scale. Example: scale 0.486 and offset.x 243
 * give cropSide 2000. left is (729 - 486 - 243) / 0.486 = 0, the image's left edge, and top is 0.
 */
private fun cropSquare(image: Bitmap, side: Float, zoom: Float, offset: Offset): ByteArray {
    val scale = side / minOf(image.width, image.height) * zoom
    // The coercions absorb rounding from toInt, so the rectangle always lies inside the bitmap as
    // createBitmap requires.
    val cropSide = (side / scale).toInt().coerceIn(1, minOf(image.width, image.height))
    val left = ((image.width * scale / 2 - side / 2 - offset.x) / scale).toInt().coerceIn(0, image.width - cropSide)
    val top = ((image.height * scale / 2 - side / 2 - offset.y) / scale).toInt().coerceIn(0, image.height - cropSide)
    val square = Bitmap.createBitmap(image, left, top, cropSide, cropSide)
    val scaled = Bitmap.createScaledBitmap(square, OUTPUT_SIDE, OUTPUT_SIDE, true)
    // Encodes to JPEG at quality 90 in memory and returns the bytes.
    return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}
