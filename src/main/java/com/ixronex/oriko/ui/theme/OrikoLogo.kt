/*
 * Draws the logo on a Canvas: a ring split into two stroked arcs, plus a dot on a wider orbit at
 * 45 degrees. All geometry is stored as unit-less fractions and multiplied by one scale taken from
 * the canvas's smaller side, so the figure keeps its shape at any size.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Default for both color parameters of OrikoLogo.
 */
val OrikoAccent = Color(0xFFEE4401)


@Composable
fun OrikoLogo(
    modifier: Modifier = Modifier,
    color: Color = OrikoAccent,
    arcColor: Color = OrikoAccent,
) {
    // These values share units with ringExtent and extent, and each is multiplied by scale before
    // drawing.
    val outerStrokeR = 0.25683594f
    val dotR = 0.037597656f
    val strokeWidth = 0.05239258f
    val orbitR = 0.34726563f

    // Ring radius plus half its stroke width
    val ringExtent = 0.28303224f
    // Farthest reach of the drawing from the ring center, towards the dot
    val extent = max(cos(Math.PI.toFloat() / 4) * orbitR + dotR, ringExtent)
    val boxSize = 0.94f

    Canvas(modifier) {
        // The figure spans about 0.2830 + 0.2832 = 0.5662 units, so on a 100 px square the scale
        // is about 94 / 0.5662 ≈ 166 px per unit.
        val scale = min(size.width, size.height) * (boxSize / (ringExtent + extent))
        // Shift the ring center so the whole figure, dot included, is centered
        val shift = (extent - ringExtent) / 2f * scale
        val cx = size.width / 2f - shift
        val cy = size.height / 2f - shift

        val arcR = outerStrokeR * scale
        // Angles are degrees clockwise from 3 o'clock. This arc runs from 55.7 to 214.6 and the
        // next from 232.8 round to 36.9, leaving one gap around the dot's 45-degree direction.
        drawArc(
            color = color,
            startAngle = 55.7f,
            sweepAngle = 158.90001f,
            useCenter = false,
            topLeft = Offset(cx - arcR, cy - arcR),
            size = Size(arcR * 2f, arcR * 2f),
            style = Stroke(width = strokeWidth * scale, cap = StrokeCap.Round),
        )
        drawArc(
            color = arcColor,
            startAngle = 232.8f,
            sweepAngle = 164.09999f,
            useCenter = false,
            topLeft = Offset(cx - arcR, cy - arcR),
            size = Size(arcR * 2f, arcR * 2f),
            style = Stroke(width = strokeWidth * scale, cap = StrokeCap.Round),
        )

        // Canvas y grows downward, so 45 degrees puts the dot at the lower right of the ring.
        val angleRad = Math.toRadians(45.0).toFloat()
        val dotX = cx + orbitR * scale * cos(angleRad)
        val dotY = cy + orbitR * scale * sin(angleRad)
        drawCircle(
            color = color,
            radius = dotR * scale,
            center = Offset(dotX, dotY),
        )
    }
}
