/*
 * Draws a 48dp circular media loading indicator that also works as a cancel button. A dimmed disc
 * holds a faint full track ring and a white arc. For progress in 0..1 the arc grows clockwise from
 * twelve o'clock, while negative or NaN progress shows a short fixed arc turned by an endless
 * animation. Tapping anywhere in the box calls onCancel.
 */
package im.qilin.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MediaLoadRing(
    progress: Float,
    onCancel: () -> Unit
) {
    val spinTransition = rememberInfiniteTransition(label = "media-load")
    // Loops 0 to 360 linearly every 850 ms, so the spin speed is constant. Only the indeterminate
    // branch reads it.
    val spinAngle by spinTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 850, easing = LinearEasing)),
        label = "media-load-spin"
    )

    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center
    ) {
        // Later draw calls paint over earlier ones, so the order is disc, then track, then
        // progress arc.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCircle(color = Color(0x73000000))

            val strokeWidth = 2.5.dp.toPx()
            // The stroke is centered on the arc path, so the diameter gives up one stroke width to
            // keep the ring inside the canvas. With 48dp and 2.5dp, the diameter is 45.5dp and
            // each side keeps 1.25dp.
            val diameter = size.minDimension - strokeWidth
            // Centers the square arc bounds even when the canvas is not square.
            val top = (size.height - diameter) / 2f
            val left = (size.width - diameter) / 2f
            val arcSize = Size(diameter, diameter)

            drawArc(
                color = Color.White.copy(alpha = 0.28f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(left, top),
                size = arcSize,
                style = Stroke(width = strokeWidth)
            )

            // Negative (or NaN) progress means the total is unknown: spin a fixed-length arc.
            val indeterminate = !(progress >= 0f)
            // Progress 1.4 clamps to 1, a full ring. The indeterminate 0.22 gives a sweep of about
            // 79 degrees.
            val sweepFraction = if (indeterminate) 0.22f else progress.coerceIn(0f, 1f)
            // At exactly zero determinate progress, only the track is drawn.
            if (indeterminate || sweepFraction > 0f) {
                val sweepAngle = sweepFraction * 360f
                if (indeterminate) {
                    // Angles run clockwise from three o'clock, so -90 starts the arc at the top.
                    // The rotation about the center then carries it around.
                    rotate(spinAngle, pivot = center) {
                        drawArc(
                            color = Color.White,
                            startAngle = -90f,
                            sweepAngle = sweepAngle,
                            useCenter = false,
                            topLeft = Offset(left, top),
                            size = arcSize,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                        )
                    }
                } else {
                    drawArc(
                        color = Color.White,
                        startAngle = -90f,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        topLeft = Offset(left, top),
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
            }
        }
        // The Box's center alignment places the glyph over the canvas.
        Text(
            text = "×",
            color = Color.White,
            fontSize = 22.sp
        )
    }
}
