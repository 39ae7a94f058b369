/*
 * Draws a full-width, pill-shaped delete button that appears only while at least one file id is in
 * selected. It reads the shared selected and deleting states. On click it only sets askDelete to
 * true, so confirming and running the delete are left to whatever observes that flag.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PaidStorageManageDeleteBar(
    private val selected: MutableState<Set<String>>,
    private val deleting: MutableState<Boolean>,
    private val askDelete: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (readSelected(selected).isNotEmpty()) {
            // While deleting, the label switches to the in-progress text; otherwise it shows the
            // selection count, so three selected ids give "删除 (3)".
            val s = if (readDeleting(deleting)) "删除中…" else "删除 (${readSelected(selected).size})"
            val modifier1 = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(999.dp))
                .background(WebColors.blue)
            // Clicks are disabled while deleting, so a second request cannot be raised during a
            // running delete.
            val enabled = !readDeleting(deleting)
            val onClick = remember { { writeAskDelete(askDelete, true) } }
            Text(
                s,
                modifier = modifier1
                    .clickable(enabled = enabled, onClick = onClick)
                    .padding(vertical = 12.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
