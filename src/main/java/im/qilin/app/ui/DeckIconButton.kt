/*
 * Wraps a Material IconButton around an icon loaded from a drawable resource id. The tint defaults
 * to the ink color, and callers may pass another color.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Top-bar action: the drawable [icon] tinted in ink inside a 44 dp touch target. */
@Composable
fun DeckIconButton(
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = WebColors.ink,
) {
    // The 44 dp size sets the touch target, and the glyph inside is drawn at half that, 22 dp.
    IconButton(onClick = onClick, modifier = Modifier.size(44.dp)) {
        Icon(painterResource(icon), contentDescription = contentDescription, tint = tint, modifier = Modifier.size(22.dp))
    }
}
