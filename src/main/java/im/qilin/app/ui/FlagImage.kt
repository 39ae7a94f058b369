/*
 * Draws a flag emoji either as text, when the platform Paint reports a glyph for it, or as a small
 * tile that spells out the region letters.
 */
package im.qilin.app.ui

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.EmojiCatalog

/** The flag glyph of a flag emoji (its base form). */
val EmojiCatalog.Emoji.flag: String get() = native(1)

/**
 * One flag cell of the emoji grid. Where the device font has no glyph for the flag, the two
 * region letters are drawn on a grey tile instead.
 */
@Composable
fun FlagImage(flag: String, modifier: Modifier = Modifier) {
    // hasGlyph is asked once per flag string, not on every recomposition.
    val drawable = remember(flag) { Paint().hasGlyph(flag) }
    if (drawable) {
        Text(flag, fontSize = 26.sp, modifier = modifier)
        return
    }
    // Regional indicator symbols map one to one onto A–Z.
    val letters = remember(flag) {
        // Code points outside the regional indicator block are dropped. For example, 0x1F1E8 -
        // 0x1F1E6 + 65 = 67, which is the letter C. A string with no indicators is shown as it is.
        flag.codePoints().toArray()
            .filter { it in 0x1F1E6..0x1F1FF }
            .joinToString("") { (it - 0x1F1E6 + 'A'.code).toChar().toString() }
            .ifBlank { flag }
    }
    Box(
        modifier.size(width = 30.dp, height = 22.dp)
            .background(Color(0xFFE9EDF1), RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(letters, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF5F6B7A))
    }
}
