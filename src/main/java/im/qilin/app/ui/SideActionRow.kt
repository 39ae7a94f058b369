/*
 * Full-width row for a side card's action buttons, with children centred vertically and 10 dp
 * apart.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Bottom row of a side card holding its action buttons side by side, each taking equal width. */
@Composable
internal fun SideActionRow(content: @Composable RowScope.() -> Unit) {
    // The row only spaces its children; each child takes as much width as its own modifier asks
    // for, for example Modifier.weight(1f) from RowScope.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
