/*
 * Shows the mute setting as a tappable row with a switch. The switch only mirrors isMuted, and
 * both the row and the switch call onToggle. The caller is expected to flip the stored value and
 * recompose with it.
 */
package im.qilin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Chat-info row "消息免打扰" with a switch; tapping the row or the switch calls [onToggle]. */
@Composable
internal fun MutePrefRow(isMuted: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("消息免打扰", color = WebColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The switch's new value is ignored and onToggle runs either way. The shown state changes
        // only when the caller passes a new isMuted.
        WebSwitch(checked = isMuted, onCheckedChange = { onToggle() })
    }
}
