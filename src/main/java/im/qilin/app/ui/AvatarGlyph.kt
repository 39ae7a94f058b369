/*
 * Draws a one-character avatar: it takes the label's first code point, builds a bold, centered
 * Paint that is cached per color and pixel size, and draws the text on the native canvas, centered
 * vertically using font metrics.
 */
package im.qilin.app.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit

/**
 * Draws the first character of [label] (or "?" if it is blank), centered
 * in the available space.
 */
@Composable
fun AvatarGlyph(
  label: String,
  fontSize: TextUnit,
  textColor: Color = Color.White,
  modifier: Modifier = Modifier
) {
  // Taking the first code point's char count keeps a surrogate pair (two chars) whole; an empty
  // label gives an empty string, which becomes "?".
  val text = label.trim().let { it.take(if (it.isEmpty()) 1 else Character.charCount(it.codePointAt(0))) }.ifBlank { "?" }
  val textSizePx = with(LocalDensity.current) { fontSize.toPx() }
  // Keyed on color and pixel size, so the Paint is rebuilt only when one of these changes.
  val paint = remember(textColor, textSizePx) {
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = textColor.toArgb()
      textSize = textSizePx
      typeface = Typeface.DEFAULT_BOLD
      textAlign = Paint.Align.CENTER
      // Bold typeface, thickened further with fake bold.
      isFakeBoldText = true
    }
  }
  Canvas(modifier = modifier.fillMaxSize()) {
    val x = size.width / 2f
    val metrics = paint.fontMetrics
    // Ascent is negative; with ascent -30 and descent 10, the baseline sits 10px below center, so
    // the glyph's box is centered.
    val y = size.height / 2f - (metrics.ascent + metrics.descent) / 2f
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
  }
}
