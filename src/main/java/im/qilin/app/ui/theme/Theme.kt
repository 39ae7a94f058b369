/*
 * Wraps content in MaterialTheme with one fixed light scheme built from this package's palette
 * constants; roles not set here keep the lightColorScheme defaults, and no dark scheme is
 * selected.
 */
package im.qilin.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val QilinLight: ColorScheme = lightColorScheme(
    primary = TgBlue,
    onPrimary = Color.White,
    secondary = brandGreen,
    onSecondary = Color.White,
    background = Color.White,
    onBackground = textPrimary,
    surface = Color.White,
    onSurface = textPrimary,
    error = Danger,
)

@Composable
fun QilinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = QilinLight, content = content)
}
