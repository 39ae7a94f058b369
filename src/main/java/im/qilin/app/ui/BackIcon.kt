/*
 * Draws the standard auto-mirrored back arrow at 22dp with a tint that defaults to the ink colour
 * and a spoken description of "返回".
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Back arrow used inside the back buttons of the top bars and the login page. */
@Composable
fun BackIcon(tint: Color = WebColors.ink) {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = tint,
        modifier = Modifier.size(22.dp),
    )
}
