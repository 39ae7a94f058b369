/*
 * Renders a Material drop-down from a list of PopItem entries, each as a row with a 20 dp tinted
 * icon and a label. The caller owns the open flag, which alone decides whether the menu shows.
 * onDismiss is the only way the menu asks to close, both on outside taps and after an item is
 * picked.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Drop-down menu anchored to the enclosing Box (the button that opened it). Picking an item
 * closes the menu first, then runs the item's action; danger items are drawn in red.
 */
@Composable
fun WebPopover(
    open: Boolean,
    onDismiss: () -> Unit,
    items: List<PopItem>,
) {
    // A white background and 12 dp corners replace the Material surface defaults.
    DropdownMenu(
        expanded = open,
        onDismissRequest = onDismiss,
        modifier = Modifier.background(Color.White),
        shape = RoundedCornerShape(12.dp),
    ) {
        items.forEach { item ->
            val tone = if (item.danger) WebColors.danger else WebColors.ink
            // onDismiss runs before item.onClick, so the caller's flag is already cleared when the
            // action starts.
            DropdownMenuItem(
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon has no content description because the label beside it names
                        // the item.
                        Icon(painterResource(item.iconRes), contentDescription = null, tint = tone, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(item.label, color = tone, fontSize = 15.sp)
                    }
                },
                onClick = {
                    onDismiss()
                    item.onClick()
                },
            )
        }
    }
}
