/*
 * Small outlined action pill, 30 dp tall. It derives one active flag from enabled and busy, and
 * that flag drives the click handling and, together with busy, the ring and text colours.
 */
package im.qilin.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compact ringed pill for row actions (accept, reject, invite). While [busy] it shows [busyLabel];
 * taps count only when [enabled] and not busy, and a disabled pill uses the disabled grays.
 */
@Composable
fun SmallPill(
    label: String,
    ringColor: Color,
    textColor: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
    busyLabel: String = "",
) {
    // Example: enabled true and busy true give active false, so taps are ignored. The pill still
    // keeps ringColor and textColor because busy is true. Only a pill that is neither active nor
    // busy turns gray.
    val active = enabled && !busy
    // A 15 dp corner radius is half the 30 dp height, which makes fully round ends.
    val shape = RoundedCornerShape(15.dp)
    // clip comes before clickable, so the ripple stays inside the rounded shape.
    Box(
        Modifier
            .height(30.dp)
            .clip(shape)
            .border(1.dp, if (active || busy) ringColor else WebColors.disabledBorder, shape)
            .clickable(enabled = active, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (busy) busyLabel.ifBlank { label } else label,
            color = if (active || busy) textColor else WebColors.disabledInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
