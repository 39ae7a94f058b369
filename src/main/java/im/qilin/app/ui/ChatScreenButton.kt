/*
 * Renders one action of a row as an outlined blue pill that takes an equal, weighted share of the
 * row's width.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One action button of a [SideActionRow]: an outlined blue pill sharing the row's width. */
@Composable
internal fun RowScope.ChatScreenButton(label: String, onClick: () -> Unit) {
    OutlinePill(text = label, color = WebColors.blue, onClick = onClick, modifier = Modifier.weight(1f))
}
