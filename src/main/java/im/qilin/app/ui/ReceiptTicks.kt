/*
 * Draws a message receipt tick on a Canvas: one rounded stroke path always, plus a second,
 * right-shifted path when read is true, both in the same tint and stroke style.
 */
package im.qilin.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import im.qilin.app.ui.theme.TickGreen

// 消息回执对勾：read 为 true 时画双勾，否则画单勾。坐标按
// 视图宽度（双勾 20、单勾 14）和高度 12 的网格缩放到实际尺寸。
@Composable
fun ReceiptTicks(
    read: Boolean,
    tint: Color = TickGreen,
    modifier: Modifier = Modifier
) {
    // Read maps a 20-unit grid onto 18dp (0.9dp per unit) and also shifts down 1dp; unread maps 14
    // units onto 14dp, so 1dp per unit.
    val sz = if (read) 18.dp else 14.dp
    Canvas(modifier.size(width = sz, height = 12.dp).then(if (read) Modifier.offset(y = 1.dp) else Modifier)) {
        // Round caps and joins soften the stroke ends and the elbow at the bottom of each tick;
        // the width is converted to pixels for the current density.
        val s = Stroke(width = 1.35.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        val vw = if (read) 20f else 14f
        fun sx(x: Float) = x / vw * size.width
        fun sy(y: Float) = y / 12f * size.height
        val first = Path().apply {
            moveTo(sx(1.8f), sy(6.2f))
            lineTo(sx(5.0f), sy(9.4f))
            lineTo(sx(12.2f), sy(2.2f))
        }
        drawPath(first, tint, style = s)
        if (read) {
            // Starts 5.6 units right of the first tick, and its long arm ends at 18.2, inside the
            // 20-unit grid.
            val second = Path().apply {
                moveTo(sx(7.4f), sy(6.2f))
                lineTo(sx(10.6f), sy(9.4f))
                lineTo(sx(18.2f), sy(2.2f))
            }
            drawPath(second, tint, style = s)
        }
    }
}
