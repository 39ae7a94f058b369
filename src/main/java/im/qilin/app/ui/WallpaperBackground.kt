/*
 * Paints a full-size background: a diagonal four-color gradient, then a square tile rendered from
 * an SVG asset, recolored to one fixed RGB at low opacity, repeated across the area. The tile is
 * built once per tile size and cached with remember; if any step of loading or rendering fails,
 * only the gradient is drawn.
 */
package im.qilin.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG

@Composable
fun WallpaperBackground(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Tile side in pixels is 448dp but never under 256; at density 0.5, 448dp is 224 px, which is
    // raised to 256.
    val tileSize = with(density) { 448.dp.roundToPx().coerceAtLeast(256) }
    // Keyed on tileSize so a density change re-renders the tile; runCatching turns any exception
    // from opening or parsing the asset into a null tile.
    val bitmap = remember(tileSize) {
        runCatching {
            context.assets.open("wallpaper-pattern.svg").use { input ->
                val svg = SVG.getFromInputStream(input)
                val scaled = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(scaled)
                svg.setDocumentWidth(tileSize.toFloat())
                svg.setDocumentHeight(tileSize.toFloat())
                svg.renderToCanvas(canvas)
                val pixels = IntArray(tileSize * tileSize)
                scaled.getPixels(pixels, 0, tileSize, 0, 0, tileSize, tileSize)
                // Recolor the pattern: keep its shape as a scaled-down alpha over one fixed RGB.
                val alpha = 35.coerceIn(0, 255)
                for (i in pixels.indices) {
                    val source = pixels[i].ushr(24)
                    pixels[i] = if (source == 0) {
                        0
                    } else {
                        // The shape survives only as alpha scaled into 0..35: an opaque source of
                        // 255 gives 35, and a source of 128 gives 128*35/255 = 17 by integer
                        // division.
                        val targetAlpha = (source * alpha / 255).coerceIn(0, 255)
                        (targetAlpha shl 24) or 0x000F5A32
                    }
                }
                scaled.setPixels(pixels, 0, tileSize, 0, 0, tileSize, tileSize)
                scaled.asImageBitmap()
            }
        }.getOrNull()
    }
    Canvas(modifier.fillMaxSize()) {
        drawRect(
            Brush.linearGradient(
                listOf(
                    Color(0xFFAFC99C),
                    Color(0xFFA6C49E),
                    Color(0xFFA4C28E),
                    Color(0xFF98BB91),
                ),
                Offset.Zero,
                Offset(size.width, size.height),
            ),
        )
        val img = bitmap ?: return@Canvas
        val tileWidth = img.width.toFloat()
        val tileHeight = img.height.toFloat()
        var y = 0f
        // Tiles start at the top-left corner, so the last row and column may run past the edge.
        while (y < size.height) {
            var x = 0f
            while (x < size.width) {
                drawImage(img, Offset(x, y))
                x += tileWidth
            }
            y += tileHeight
        }
    }
}
