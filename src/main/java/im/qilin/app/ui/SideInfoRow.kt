/*
 * Side-card row showing a value above its label, after a tinted icon. The layout switches on
 * multiline: top-aligned with unlimited lines, or centred on one ellipsized line.
 */
package im.qilin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Read-only side-card row: tinted [icon], the [value] over its small [label]. The value wraps
 * only when [multiline]; the row is tappable only when [onClick] is given (e.g. copy).
 */
@Composable
fun SideInfoRow(
    icon: Int,
    tint: Color,
    value: String,
    label: String,
    multiline: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // With onClick null no clickable is added, so the row has no ripple or click semantics.
    // padding comes after clickable, so the 10 dp padding is part of the touch area.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = if (multiline) Alignment.Top else Alignment.CenterVertically,
    ) {
        SideIco(icon, tint)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts the width left after the icon and the 12 dp spacer, so a long
        // value is cut rather than pushing the row wider.
        Column(Modifier.weight(1f)) {
            // Int.MAX_VALUE lifts the line limit when multiline; otherwise a long value ends in an
            // ellipsis after one line.
            Text(
                value,
                color = WebColors.ink,
                fontSize = 15.sp,
                lineHeight = 20.sp,
                maxLines = if (multiline) Int.MAX_VALUE else 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The label has no line limit and wraps if it is long.
            Text(label, color = WebColors.hint, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
