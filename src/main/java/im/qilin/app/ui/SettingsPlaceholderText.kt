/*
 * Shows a full-width, centred grey line in 13 sp saying that the titled feature is coming soon.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** 二级占位文字（功能即将推出）。 */
@Composable
internal fun ColumnScope.SettingsPlaceholderText(title: String) {
    // The title is joined straight onto the fixed suffix, with no separator.
    Text(
        "${title}功能即将推出",
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF667085),
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
}
