/*
 * Draws one selectable chip: an optional icon and a label in a rounded, bordered, clickable row.
 * The border width and colour, the text colour and the font weight all switch on the on flag.
 */
package im.qilin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Choice chip of the VIP page (months, currency): ringed in blue when [on], gray otherwise. */
@Composable
fun VipChip(
    label: String,
    on: Boolean,
    icon: Int? = null,
    onClick: () -> Unit,
) {
    // One shape feeds both clip and border, so the ripple from clickable and the ring follow the
    // same rounded corners.
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters here. The first padding spaces chips apart outside the ring and the
    // touch area, and the last one pads the content inside them.
    Row(
        Modifier
            .padding(end = 8.dp, bottom = 8.dp)
            .clip(shape)
            .border(if (on) 2.dp else 1.dp, if (on) WebColors.blue else WebColors.inputBorder, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the label starts right at the inner padding, with no spacer.
        if (icon != null) {
            Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(
            label,
            color = if (on) WebColors.blue else WebColors.ink,
            fontSize = 14.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
