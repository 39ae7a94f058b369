/*
 * Navigation row of the side cards: tinted icon, one-line label and a trailing chevron, with the
 * whole row tappable. It is followed by an optional hairline divider.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tappable side-card row: tinted [icon], [label] and a chevron. A divider follows unless
 * [divider] is false (the last row of a card).
 */
@Composable
fun SideNavRow(
    icon: Int,
    tint: Color,
    label: String,
    divider: Boolean = true,
    action: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // padding comes after clickable, so the 12 dp above and below the content is part of the
        // touch area and the ripple.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = action)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SideIco(icon, tint)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the label the width left over, keeping the chevron at the end; a
            // long label is held to one line.
            Text(label, modifier = Modifier.weight(1f), color = WebColors.ink, fontSize = 15.sp, maxLines = 1)
            // The auto-mirrored arrow flips in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = WebColors.hint,
                modifier = Modifier.size(20.dp),
            )
        }
        if (divider) {
            // The 42 dp start inset equals the 30 dp icon plus the 12 dp spacer, so the 1 dp line
            // starts under the label rather than under the icon.
            Box(
                Modifier
                    .padding(start = 42.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(WebColors.rowLine)
            )
        }
    }
}
